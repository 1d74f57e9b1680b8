/*
 * Builds the browsing screens (home, news explore, place lists, story feed) and their shared
 * loading, error and card pieces, all drawing on one AppModel. Each screen reads JSON lists and
 * flags from the model (items, home, loading, error, hasMore) and hands every tap back to the
 * model through vm.open, vm.selectTab or vm.refresh. The list screens share one pattern: rows from
 * vm.items, then LoadingOrError, then a load-more button shown only while hasMore is true and
 * nothing is loading, then an empty message shown only when nothing loaded without error. The
 * top-level composable lambdas at the end hold fixed banner, empty-state and button content as
 * values.
 */
package com.bravano.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import org.json.JSONObject

/**
 * Shows the loading and error states of the model; the two checks are independent, so if loading
 * is true while error is non-null both the placeholders and the error card appear together.
 */
@Composable
fun LoadingOrError(vm: AppModel) {
    // While loading, draws a progress bar and two 80 dp grey placeholder blocks in place of
    // content that has not arrived yet.
    if (vm.loading) Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        LinearProgressIndicator(
            Modifier.fillMaxWidth().clip(CircleShape),
            color = Green,
            trackColor = Mint
        )
        repeat(2) {
            Box(
                Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(20.dp)).background(Mist)
            )
        }
    }
    // A non-null error becomes an empty-state card whose retry button calls vm.refresh() with no
    // argument, the same call the search button uses.
    vm.error?.let {
        EmptyState("Belum terhubung", it, Icons.Outlined.CloudOff, "Coba lagi") { vm.refresh() }
    }
}

@Composable
fun HomeScreen(vm: AppModel) {
    // Which feed the "Lagi ramai" strip shows: 0 for news, 1 for stories. It is kept with
    // remember, so it survives recomposition but is lost when HomeScreen leaves the composition.
    var mode by remember { mutableIntStateOf(0) }
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(23.dp)
    ) {
        // The hero receives the home_hero object from vm.presentation, a slot that renders
        // LocationWeather, and a tap that opens the places screen.
        item { HomeSearchHero(obj(vm.presentation, "home_hero"), { LocationWeather(vm) }) { vm.open("places", title = "Cari di sekitar") } }
        item { Section("Kategori", action = "Lihat semua kategori") { vm.open("categories", title = "Semua kategori") } }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // Chips alternate background by position: index 0 is Mint, 1 is Mist, 2 is Mint
                // again. Each chip opens the places screen with the category id and name.
                itemsIndexed(vm.categories) { index, c ->
                    Tap(Modifier.clip(RoundedCornerShape(18.dp)).background(if (index % 2 == 0) Mint else Mist), { vm.open("places", text(c, "id"), text(c, "name")) }) {
                        Text(text(c, "name"), Modifier.padding(horizontal = 14.dp, vertical = 10.dp), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
        // The banner carousel item is added only when the banners list has entries, so an empty
        // list leaves no gap in the column.
        if (list(vm.home, "banners").isNotEmpty()) item { BannerCarousel(list(vm.home, "banners")) }
        item { Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Mint), { vm.open("sapa", title = "SAPA Sekitar") }) { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) { Icon(Icons.Outlined.Forum, null, tint = Green); Column { Text("SAPA Sekitar adalah ruang ngobrol komunitas.", fontWeight = FontWeight.Bold); Text("Ajukan pertanyaan dan bantu warga menjawab.", color = Muted, style = MaterialTheme.typography.bodySmall) } } } }
        // "Lihat semua" follows the current chip: selectTab(1) while news is chosen, selectTab(2)
        // while stories are chosen.
        item { Section("Lagi ramai di sekitar", action = "Lihat semua") { vm.selectTab(if (mode == 0) 1 else 2) } }
        item {
            // 0 shows news, 1 shows stories
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(mode == 0, { mode = 0 }, { Text("Kabar") })
                FilterChip(mode == 1, { mode = 1 }, { Text("Cerita") })
            }
        }
        item {
            // The content lambda reads its own parameter which, not mode, so while the transition
            // runs the outgoing feed keeps rendering its own list and the incoming one renders the
            // new choice.
            AnimatedContent(mode, label = "kabar cerita") { which ->
                val news = list(vm.home, if (which == 0) "news" else "stories")
                if (news.isEmpty()) Text("Cerita dan kabar terbaru akan muncul di sini.", color = Muted, style = MaterialTheme.typography.bodyMedium)
                else LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // News and stories open with different keys: news passes slug and title,
                    // stories pass id and use the body text as the screen title.
                    items(news) { n -> CompactNews(n, which == 1, vm.api) { vm.open(if (which == 0) "news" else "story", text(n, if (which == 0) "slug" else "id"), text(n, if (which == 0) "title" else "body")) } }
                }
            }
        }
        item { Section("Kepoin tempat lokal", "Dari kebutuhan harian sampai tempat singgah.", "Semua") { vm.open("places", title = "Jelajah tempat") } }
        // Places are added as separate LazyColumn items rather than a nested list, so each card is
        // laid out lazily as it scrolls in.
        val places = list(vm.home, "places")
        items(places) { p ->
            Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)), { vm.open("place", text(p, "slug"), text(p, "name")) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Photo(text(p, "cover_url"), Modifier.size(96.dp), api = vm.api)
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(text(p, "name"), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(text(p, "address"), color = Muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        item { LoadingOrError(vm) }
        // The "no places" line is shown only when loading has finished without an error and the
        // places list is empty, so it never sits next to the placeholders or the error card.
        if (!vm.loading && vm.error == null && list(vm.home, "places").isEmpty()) item { Text("Belum ada tempat untuk ditampilkan.", color = Muted, style = MaterialTheme.typography.bodyMedium) }
        // Bottom spacer adds 24 dp beyond the content padding after the last item.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * A full-width 142 dp banner image whose tap passes the banner's link to openLink with the current
 * Context.
 */
@Composable
fun BannerCard(b: JSONObject) {
    val context = LocalContext.current
    Tap(Modifier.fillMaxWidth().height(142.dp).clip(RoundedCornerShape(22.dp)), { openLink(context, text(b, "link")) }) { Photo(text(b, "image_url"), Modifier.fillMaxSize(), description = text(b, "title")) }
}

@Composable
fun CompactNews(n: JSONObject, story: Boolean, api: Api, onClick: () -> Unit) {
    Tap(Modifier.width(310.dp).height(110.dp).clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)), onClick) {
        Row(
            Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top
        ) {
            // Stories use their first photo, or null when there are none, with the stories icon
            // for that case. News uses cover_url.
            Photo(
                if (story) strings(n, "photos").firstOrNull() else text(n, "cover_url"),
                Modifier.width(100.dp).fillMaxHeight(),
                icon = if (story) Icons.Outlined.AutoStories else Icons.Outlined.Newspaper,
                api = api
            )
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The label is fixed text chosen by the story flag, not taken from the item.
                Text(if (story) "CERITA WARGA" else "KABAR SEKITAR", color = Green, style = MaterialTheme.typography.labelSmall)
                // Stories have no title field used here, so their body text stands in, cut to two
                // lines with an ellipsis.
                Text(
                    if (story) text(n, "body") else text(n, "title"),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Stories show the author's name from the nested author object; news shows a fixed
                // read-more line instead.
                Text(
                    if (story) text(obj(n, "author"), "name") else "Baca selengkapnya →",
                    color = Muted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
fun ExploreScreen(vm: AppModel) {
    // Lists vm.items as news rows, with the explore banner from vm.presentation at the top.
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { ExploreBanner(obj(vm.presentation, "explore")) }
        // Every row opens the news screen by slug, with the title as the screen title.
        items(vm.items) { n -> NewsRow(n) { vm.open("news", text(n, "slug"), text(n, "title")) } }
        if (vm.items.isEmpty() && !vm.loading && vm.error == null) item { Text("Belum ada kabar untuk dijelajahi.", color = Muted, style = MaterialTheme.typography.bodyMedium) }
        // Loader and load-more button share one item, so the button always renders directly below
        // the placeholders or error card. vm.refresh(true) is the call for the next page, unlike
        // the plain refresh used for retry.
        item {
            LoadingOrError(vm)
            if (vm.hasMore && !vm.loading) TextButton({ vm.refresh(true) }) { Text("Muat berikutnya") }
        }
    }
}

@Composable
fun NewsRow(n: JSONObject, onClick: () -> Unit) {
    Tap(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)),
        onClick
    ) {
        Row(
            Modifier.height((145 * max(1f, LocalDensity.current.fontScale)).dp),
            verticalAlignment = Alignment.Top
        ) {
            Photo(
                text(n, "cover_url"),
                Modifier.width(110.dp).fillMaxHeight().heightIn(min = 122.dp),
                icon = Icons.Outlined.Newspaper
            )
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text(
                    text(obj(n, "category"), "name").ifBlank { "KABAR SEKITAR" },
                    color = Green,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text(n, "title"),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text(n, "published_at").take(10),
                    color = Muted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
fun PlaceListScreen(vm: AppModel) {
    // The draft search text is keyed on vm.screen, so moving to another screen resets it to the
    // model's current query, while typing alone never changes vm.query.
    var input by remember(vm.screen) { mutableStateOf(vm.query) }
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
        if (vm.screen.kind == "places") item {
            Field(input, { input = it }, "Cari nama, alamat, atau kategori")
            Spacer(Modifier.height(8.dp))
            // The query is committed to the model only on this press, and must be set before
            // refresh() so the reload uses the new text.
            MainButton("Cari tempat") {
                vm.query = input
                vm.refresh()
            }
        }
        // Only the owner list gets the add button, which opens the new-place form.
        if (vm.screen.kind == "owner") item { MainButton("+ Tambah tempat") { vm.open("new-place", title = "Kenalkan tempatmu") } }
        items(vm.items) { p ->
            // The owner's own list is where the owner picks a place to edit.
            Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)), { vm.open(if (vm.screen.kind == "owner") "edit-place" else "place", text(p, "slug"), text(p, "name")) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Photo(text(p, "cover_url"), Modifier.size(96.dp), api = vm.api)
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(text(p, "name"), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(text(p, "address"), color = Muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        item {
            LoadingOrError(vm)
            // Same load-more rule as the other lists, here as a MainButton instead of a
            // TextButton.
            if (vm.hasMore && !vm.loading) MainButton("Muat berikutnya") { vm.refresh(true) }
        }
        // This empty message sits after the loader item, so it appears at the bottom of the list.
        if (vm.items.isEmpty() && !vm.loading && vm.error == null) item { Text("Belum ada tempat yang cocok.", color = Muted, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
fun StoryFeed(vm: AppModel) {
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        item {
            Section(
                when (vm.screen.kind) {
                    "mine" -> "Ceritaku"
                    "saved" -> "Cerita tersimpan"
                    else -> "Cerita Pringsewu"
                },
                "Sudut kecil, cerita yang berarti."
            )
        }
        // The compose screen opens only when vm.needLogin() returns false; otherwise the tap does
        // nothing further here.
        item { MainButton("+ Bagikan ceritamu") { if (!vm.needLogin()) vm.open("compose", title = "Buat cerita") } }
        items(vm.items) { s ->
            Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).border(1.dp, Line, RoundedCornerShape(22.dp)), { vm.open("story", text(s, "id"), text(obj(s, "author"), "name")) }) {
                Column {
                    // Uses the first photo when there is one; with none, firstOrNull gives null
                    // and the stories icon is passed as the fallback.
                    Photo(strings(s, "photos").firstOrNull(), Modifier.fillMaxWidth().height(220.dp), icon = Icons.Outlined.AutoStories, api = vm.api)
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(text(obj(s, "author"), "name"), color = Green, style = MaterialTheme.typography.labelSmall)
                        // Body text is capped at six lines with an ellipsis, so long stories keep
                        // cards of bounded height.
                        Text(text(s, "body"), style = MaterialTheme.typography.bodyLarge, maxLines = 6, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        item {
            LoadingOrError(vm)
            if (vm.hasMore && !vm.loading) MainButton("Cerita lainnya") { vm.refresh(true) }
        }
        if (vm.items.isEmpty() && !vm.loading && vm.error == null) item { Text("Belum ada cerita.", color = Muted, style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * A green sparkle icon with 12 dp padding, stored as a value so it can be passed as content to the
 * white Surface below.
 */
internal val autoAwesomeIconLambda: @Composable () -> Unit = {
                            Icon(
                                Icons.Outlined.AutoAwesome,
                                null,
                                Modifier.padding(12.dp),
                                tint = Green
                            )
                        }

/**
 * Declared with a BoxScope receiver so it can be passed directly as the content of a Box-based
 * container; it draws the "ask SAPA" prompt row.
 */
internal val tapRowContentLambda: @Composable BoxScope.() -> Unit = {
                    Row(
                        Modifier.padding(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(13.dp)
                    ) {
                        // White rounded tile holding the sparkle icon.
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = Color.White,
                            content = autoAwesomeIconLambda
                        )
                        // weight(1f) gives the text column all width left after the icon tile and
                        // arrow, which pushes the arrow to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Bingung mau ke mana?",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                "Tanya SAPA, teman jelajahmu.",
                                color = Muted,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Icon(Icons.Outlined.ArrowForward, null, tint = Green)
                    }
                }

/**
 * Fixed title content for a news heading slot.
 */
internal val titleKabarSekitarLambda: @Composable () -> Unit = { Text("Kabar Sekitar") }

/**
 * Fixed title content for a stories heading slot.
 */
internal val titleCeritaWargaLambda: @Composable () -> Unit = { Text("Cerita warga") }

/**
 * LazyItemScope receiver lets this be used as an item body; EmptyState is called with only title
 * and message here.
 */
internal val emptyJelajahLambda: @Composable LazyItemScope.() -> Unit = {
                EmptyState(
                    "Jelajah dimulai di sini",
                    "Tempat yang sudah tayang akan muncul otomatis."
                )
            }

/**
 * Centred muted subtitle; fillMaxWidth is needed so the centre alignment spans the whole row.
 */
internal val subtitleDariSekitarLambda: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Dari sekitar, untuk kita semua.",
                            Modifier.fillMaxWidth(),
                            color = Muted,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

/**
 * Empty-state item for a news list, with the newspaper icon passed as the third argument.
 */
internal val emptyBelumKabarLambda: @Composable LazyItemScope.() -> Unit = {
                    EmptyState(
                        "Belum ada kabar",
                        "Kabar terbaru akan tampil setelah diterbitkan.",
                        Icons.Outlined.Newspaper
                    )
                }

/**
 * RowScope receiver matches button content, so this can be passed as a button's label.
 */
internal val loadMoreTextLambda: @Composable RowScope.() -> Unit = { Text("Muat berikutnya") }

/**
 * Button label content for removing an entry from favourites.
 */
internal val removeFavoriteTextLambda: @Composable RowScope.() -> Unit = { Text("Hapus dari favorit") }

/**
 * Empty-state item for a place search with no matches.
 */
internal val emptyBelumTempatLambda: @Composable LazyItemScope.() -> Unit = {
                EmptyState(
                    "Belum ada tempat",
                    "Coba kata lain atau jelajahi kategori yang berbeda."
                )
            }

/**
 * Empty-state item for a story list with no stories, using the stories icon.
 */
internal val emptyJadiCeritaLambda: @Composable LazyItemScope.() -> Unit = {
                EmptyState(
                    "Jadi yang mulai cerita",
                    "Bagikan foto dan pengalamanmu di sekitar Pringsewu.",
                    Icons.Outlined.AutoStories
                )
            }
