/*
 * Builds the app's Compose presentation pieces: a self-advancing banner pager with dot indicators,
 * a four-column category grid, an explore banner card, and a launch gate that shows a splash, then
 * onboarding slides, then the real content. Screen text and images are read from JSONObject panels
 * through text and obj, and blank values fall back to built-in Indonesian strings or the brand
 * logo. LaunchFlow stores onboarding completion in the "onboarding" SharedPreferences under
 * "done", so the slides are skipped on later launches. Splash and onboarding flags live in
 * rememberSaveable state, so they survive configuration changes.
 */
package com.bravano.app

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun BannerCarousel(banners: List<JSONObject>, intervalMillis: Long = 4800) {
    // The page count is a lambda reading banners.size, so the pager follows a list that grows or
    // shrinks.
    val pager = rememberPagerState(pageCount = { banners.size })
    // This is a key of the auto-advance effect below. Starting a drag cancels the loop, and ending
    // it restarts the loop with a full fresh delay.
    val dragging by pager.interactionSource.collectIsDraggedAsState()
    HorizontalPager(state = pager, pageSpacing = 10.dp) { page -> BannerCard(banners[page]) }
    val scope = rememberCoroutineScope()
    // Dots appear only when there is more than one banner.
    if (banners.size > 1) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Each dot is a 28dp tap target holding a 6dp or 8dp circle. Its selection follows
            // settledPage, so the highlight moves only after a swipe or tap animation settles.
            banners.indices.forEach { index ->
                Box(Modifier.size(28.dp)
                    .testTag("banner-dot-$index")
                    .semantics(mergeDescendants = false) { contentDescription = "Banner ${index + 1}" }
                    .selectable(selected = pager.settledPage == index) { scope.launch { pager.animateScrollToPage(index) } },
                    contentAlignment = Alignment.Center) {
                    val selected = pager.settledPage == index
                    Box(Modifier.size(if (selected) 8.dp else 6.dp).clip(CircleShape).background(if (selected) Green else Line))
                }
            }
        }
    }
    // Auto-advance the banners while the user isn't dragging them.
    LaunchedEffect(pager, banners.size, dragging) {
        // With zero or one banner there is nothing to rotate, and during a drag the user controls
        // the pager.
        if (banners.size < 2 || dragging) return@LaunchedEffect
        delay(intervalMillis)
        while (true) {
            // Wraps around: with 3 banners, page 2 advances to (2+1)%3 = 0. If another scroll,
            // such as a dot tap, is still animating, this tick is skipped and the loop waits
            // another interval.
            if (!pager.isScrollInProgress) pager.animateScrollToPage((pager.currentPage + 1) % banners.size)
            delay(intervalMillis)
        }
    }
}

@Composable
fun AllCategories(vm: AppModel) {
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Categories are laid out four per row, and short rows are padded with equal-weight
        // spacers so cells keep the same width. With 10 categories the rows hold 4, 4 and 2, and
        // the last row gets 2 spacers.
        items(vm.categories.chunked(4)) { row -> Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) { row.forEach { c -> Box(Modifier.weight(1f)) { CategoryTile(c, vm.categories.indexOf(c)) { vm.open("places", text(c, "id"), text(c, "name")) } } }; repeat(4-row.size){Spacer(Modifier.weight(1f))} } }
        // The loading or error indicator is appended as the final list item, after the grid.
        item { LoadingOrError(vm) }
    }
}

@Composable
fun ExploreBanner(content: JSONObject) = Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Mint).padding(16.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
) {
    Column(Modifier.weight(1f)) {
        // A blank title falls back to a fixed heading, while a blank body is omitted entirely.
        Text(content.text("title").ifBlank { "Kabar Sekitar" }, style = MaterialTheme.typography.headlineSmall)
        if (content.text("body").isNotBlank()) Text(content.text("body"), color = Ink)
    }
    val image = content.text("image")
    // Shows a fixed 86x64 photo when an image is given, otherwise the 48dp brand logo.
    if (image.isNotBlank()) Photo(image, Modifier.size(width = 86.dp, height = 64.dp).clip(RoundedCornerShape(12.dp)))
    else Image(painterResource(R.drawable.brand_logo), null, modifier = Modifier.size(48.dp))
}

@Composable
fun LaunchFlow(vm: AppModel, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)
    var showSplash by rememberSaveable { mutableStateOf(true) }
    // Preferences are read only for the initial value. Afterwards both the preference and this
    // state are set together when onboarding finishes.
    var completedOnboarding by rememberSaveable { mutableStateOf(prefs.getBoolean("done", false)) }
    val panel = vm.presentation
    // Branch order matters: the splash always shows first, even for users who already finished
    // onboarding.
    when {
        showSplash -> {
            // The effect runs only while the splash branch is composed. After one second it clears
            // the flag, and the branch leaves composition.
            LaunchedEffect(Unit) { delay(1_000); showSplash = false }
            Column(Modifier.fillMaxSize().background(Color.White).padding(30.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                PanelImage(panel.obj("splash"), Modifier.size(108.dp))
                Text(panel.obj("splash").text("title").ifBlank { "Sekitar Pringsewu" }, style = MaterialTheme.typography.titleLarge)
                Text(panel.obj("splash").text("body"), color = Muted)
            }
        }
        !completedOnboarding -> {
            // keys, defaults and the page count share the same indices, so page n reads keys[n]
            // and falls back to defaults[n].
            val keys = listOf("welcome_1", "welcome_2", "welcome_3")
            val defaults = listOf(
                "Jelajahi Pringsewu" to "Temukan kuliner dan tempat di sekitarmu.",
                "Kabar dari sekitar" to "Baca berita lokal dan simpan tempat favoritmu.",
                "Bagikan ceritamu" to "Unggah foto dan pengalaman bersama warga.",
            )
            val pager = rememberPagerState(pageCount = { keys.size })
            val scope = rememberCoroutineScope()
            Column(Modifier.fillMaxSize().background(Color.White).systemBarsPadding().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Skipping marks onboarding done just like finishing does. apply writes
                // asynchronously while the state change switches the UI immediately.
                TextButton(onClick = { prefs.edit().putBoolean("done", true).apply(); completedOnboarding = true }, modifier = Modifier.align(Alignment.End)) { Text("Lewati") }
                HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                    val slide = panel.obj(keys[page])
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        PanelImage(slide, Modifier.fillMaxWidth().aspectRatio(1.35f).clip(RoundedCornerShape(28.dp)).background(Mint))
                        Text(slide.text("title").ifBlank { defaults[page].first }, style = MaterialTheme.typography.headlineSmall)
                        Text(slide.text("body").ifBlank { defaults[page].second }, color = Ink)
                    }
                }
                // The counter uses currentPage, so it updates while a swipe is still in motion.
                Text("${pager.currentPage + 1} / ${keys.size}", Modifier.align(Alignment.CenterHorizontally))
                // On the last page the button label and action change to completing onboarding.
                // Otherwise the button animates to the next slide.
                MainButton(if (pager.currentPage == keys.lastIndex) "Mulai jelajah" else "Lanjut") {
                    if (pager.currentPage == keys.lastIndex) { prefs.edit().putBoolean("done", true).apply(); completedOnboarding = true }
                    else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                }
            }
        }
        else -> content()
    }
}

/**
 * Shows the panel's image, with fallbackLogo set, when one is given. Otherwise it centres an 86dp
 * brand logo inside the caller's modifier, so both cases take the same size and shape.
 */
@Composable
private fun PanelImage(panel: JSONObject, modifier: Modifier) {
    val image = panel.text("image")
    if (image.isNotBlank()) Photo(image, modifier, fallbackLogo = true)
    else Box(modifier, contentAlignment = Alignment.Center) { Image(painterResource(R.drawable.brand_logo), null, Modifier.size(86.dp)) }
}
