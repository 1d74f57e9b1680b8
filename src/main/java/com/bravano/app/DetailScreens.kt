package com.bravano.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONObject

@Composable
fun PlaceScreen(vm: AppModel) {
    val d = vm.detail
    val context = LocalContext.current
    var rating by rememberSaveable { mutableIntStateOf(5) }
    var review by rememberSaveable { mutableStateOf("") }
    var reporting by remember { mutableStateOf(false) }
    // A detail without "id" has not loaded yet.
    if (!d.has("id")) return LoadingOrError(vm)
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { PhotoRow((listOf(d.text("cover_url").ifBlank { d.text("photo_url") }) + d.strings("gallery_urls")).filter { it.isNotBlank() }.distinct(), vm.api) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(d.obj("category").text("name").uppercase(), color = Green, style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d.text("name"), Modifier.weight(1f, false), style = MaterialTheme.typography.headlineSmall)
                    if (d.optBoolean("verified")) Icon(Icons.Outlined.Verified, "Terverifikasi", Modifier.padding(start = 6.dp).size(20.dp), tint = Green)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Star, null, Modifier.size(16.dp), tint = Color(0xFFD6A553))
                    Text(" " + if (d.optDouble("rating", 0.0) > 0) "${d.text("rating")} · ${d.optInt("reviews_count")} ulasan" else "Baru", style = MaterialTheme.typography.labelLarge)
                }
                Text(d.text("address"), color = Muted, style = MaterialTheme.typography.bodyMedium)
                Text(listOf(d.text("village"), d.text("district")).filter { it.isNotBlank() }.joinToString(", "), color = Muted, style = MaterialTheme.typography.bodyMedium)
                if (d.text("opening_hours").isNotBlank()) Pill("Buka: ${d.text("opening_hours")}")
                if (d.text("description").isNotBlank()) Text(d.text("description"), style = MaterialTheme.typography.bodyLarge)
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton({ vm.favorite(d.text("slug")) }, enabled = !vm.busy) { Icon(Icons.Outlined.FavoriteBorder, null, Modifier.size(20.dp)); Text(" Favorit") }
                if (d.text("whatsapp").isNotBlank()) TextButton({ openLink(context, "https://wa.me/" + d.text("whatsapp").filter(Char::isDigit)) }) { Icon(Icons.AutoMirrored.Outlined.Chat, null, Modifier.size(20.dp)); Text(" WhatsApp") }
                if (d.text("phone").isNotBlank()) TextButton({ openLink(context, "tel:" + d.text("phone")) }) { Icon(Icons.Outlined.Call, null, Modifier.size(20.dp)); Text(" Telepon") }
                d.list("business_links").forEach { link -> TextButton({ openLink(context, link.text("url")) }) { Text(link.text("label").ifBlank { link.text("url") }) } }
                TextButton({ reporting = true }) { Icon(Icons.Outlined.Flag, null, Modifier.size(20.dp)); Text(" Laporkan") }
            }
        }
        if (d.list("products").isNotEmpty()) item { Section("Etalase", "Produk dan layanan dari tempat ini") }
        items(d.list("products")) { p ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).border(1.dp, Line, RoundedCornerShape(18.dp)), verticalAlignment = Alignment.CenterVertically) {
                Photo(p.text("photo_url"), Modifier.size(78.dp), Icons.Outlined.Star, p.text("name"), vm.api)
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(p.text("name"), style = MaterialTheme.typography.titleMedium)
                    Text("Rp ${p.text("price")}", color = Green, style = MaterialTheme.typography.labelLarge)
                    if (p.text("description").isNotBlank()) Text(p.text("description"), color = Muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        item { Section("Ulasan", "Kata warga tentang tempat ini") }
        items(vm.comments) { r ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Person(r.obj("user"), r.text("created_at"), vm.api) { Pill("★ ${r.optInt("rating")}") }
                Text(r.text("comment"), style = MaterialTheme.typography.bodyLarge)
            }
        }
        if (vm.comments.isEmpty()) item { Text("Belum ada ulasan. Jadilah yang pertama!", color = Muted, style = MaterialTheme.typography.bodyMedium) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tulis ulasan", style = MaterialTheme.typography.titleMedium)
                Row {
                    (1..5).forEach { star ->
                        IconButton({ rating = star }) { Icon(if (star <= rating) Icons.Outlined.Star else Icons.Outlined.StarBorder, "$star bintang", tint = Color(0xFFD6A553)) }
                    }
                }
                Field(review, { if (it.length <= 1000) review = it }, "Ceritakan pengalamanmu…", singleLine = false)
                MainButton(if (vm.busy) "Mengirim…" else "Kirim ulasan", !vm.busy && review.isNotBlank()) { vm.review(rating, review) }
            }
        }
    }
    if (reporting) ReportDialog(vm) { reporting = false }
}

@Composable
fun StoryScreen(vm: AppModel) {
    val d = vm.detail
    var body by rememberSaveable { mutableStateOf("") }
    // One key per draft, so sending the same draft twice posts it once; it changes once sent.
    var key by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var reporting by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    if (!d.has("id")) return LoadingOrError(vm)
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Person(d.obj("author"), d.text("created_at"), vm.api) }
        item { PhotoRow(d.strings("photos"), vm.api) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(d.text("body"), style = MaterialTheme.typography.bodyLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { d.strings("tags").forEach { Pill("#$it") } }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton({ vm.reaction("like") }, enabled = !vm.busy) {
                    Icon(if (d.optBoolean("is_liked")) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, null, Modifier.size(20.dp))
                    Text(" ${d.optInt("likes_count")} Suka")
                }
                TextButton({ vm.reaction("save") }, enabled = !vm.busy) {
                    Icon(if (d.optBoolean("is_saved")) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder, null, Modifier.size(20.dp))
                    Text(if (d.optBoolean("is_saved")) " Disimpan" else " Simpan")
                }
                TextButton({ reporting = true }) { Icon(Icons.Outlined.Flag, null, Modifier.size(20.dp)); Text(" Laporkan") }
                // The server marks the author's own story with can_delete.
                if (d.optBoolean("can_delete")) TextButton({ deleting = true }) { Icon(Icons.Outlined.DeleteOutline, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error); Text(" Hapus", color = MaterialTheme.colorScheme.error) }
            }
        }
        item { Section("Komentar", "${vm.comments.size} tanggapan warga") }
        items(vm.comments) { c ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Person(c.obj("user"), c.text("created_at"), vm.api)
                Text(c.text("body"), style = MaterialTheme.typography.bodyLarge)
            }
        }
        if (vm.comments.isEmpty()) item { Text("Belum ada komentar. Sapa duluan, yuk!", color = Muted, style = MaterialTheme.typography.bodyMedium) }
        item {
            if (vm.user == null) MainButton("Masuk untuk berkomentar") { vm.open("login") }
            else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(body, { if (it.length <= 500) body = it }, "Tulis komentar…", singleLine = false)
                MainButton(if (vm.busy) "Mengirim…" else "Kirim", !vm.busy && body.isNotBlank()) {
                    vm.comment(body, key) { body = ""; key = UUID.randomUUID().toString() }
                }
            }
        }
    }
    if (reporting) ReportDialog(vm) { reporting = false }
    if (deleting) AlertDialog(
        { deleting = false },
        confirmButton = { TextButton({ deleting = false; vm.deleteStory() }, enabled = !vm.busy) { Text("Hapus") } },
        dismissButton = { TextButton({ deleting = false }) { Text("Batal") } },
        title = { Text("Hapus cerita ini?") },
        text = { Text("Foto, suka, dan komentarnya ikut terhapus.") },
    )
}

/** Photos side by side; a tap opens them full screen from that one. */
@Composable
private fun PhotoRow(urls: List<String>, api: Api) {
    var viewing by remember { mutableStateOf<Int?>(null) }
    if (urls.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        itemsIndexed(urls) { i, url ->
            Tap(Modifier.fillParentMaxWidth(if (urls.size == 1) 1f else .85f).height(230.dp).clip(RoundedCornerShape(20.dp)), { viewing = i }) {
                Photo(url, Modifier.fillMaxSize(), description = "Foto ${i + 1}", api = api)
            }
        }
    }
    viewing?.let { PhotoViewerDialog(urls, it, api) { viewing = null } }
}

@Composable
private fun Person(who: JSONObject, date: String, api: Api, trailing: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Photo(who.text("avatar_url"), Modifier.size(38.dp).clip(CircleShape), Icons.Outlined.PersonOutline, api = api)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(who.text("name").ifBlank { "Anggota" }, style = MaterialTheme.typography.titleMedium)
            Text(shortDate(date), color = Muted, style = MaterialTheme.typography.labelSmall)
        }
        trailing()
    }
}

@Composable
private fun ReportDialog(vm: AppModel, close: () -> Unit) {
    var reason by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        close,
        confirmButton = { TextButton({ vm.report(reason); close() }, enabled = !vm.busy && reason.isNotBlank()) { Text("Kirim laporan") } },
        dismissButton = { TextButton(close) { Text("Batal") } },
        title = { Text("Laporkan") },
        text = { Field(reason, { if (it.length <= 500) reason = it }, "Apa yang perlu diperiksa admin?", singleLine = false) },
    )
}
