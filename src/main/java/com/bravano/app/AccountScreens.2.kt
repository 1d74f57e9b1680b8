package com.bravano.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddBusiness
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable fun NotificationsScreen(vm: AppModel) {
    // Ids compare as strings, so the order is lexicographic: "9" sorts ahead of "10". The list is
    // re-sorted only when vm.items changes.
    val items = remember(vm.items) { vm.items.sortedByDescending { it.optString("id") } }
    EntityListScreen(vm, items, "Belum ada notifikasi.", "Pengumuman terbaru akan muncul di sini.", Icons.Outlined.Notifications) { NotificationCard(vm, it) }
}

/* ===================== Profil & akun ===================== */

@Composable fun ProfileScreen(vm: AppModel) {
    val me = vm.user
    val context = LocalContext.current
    var logout by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Signed-out users see only this prompt. LoadingOrError below sits outside the branch and
        // renders either way.
        if (me == null) item { EmptyState("Jadi bagian dari sekitar", "Simpan tempat favorit dan bagikan cerita lewat akunmu.", Icons.Outlined.PersonOutline, "Masuk / daftar") { vm.open("login") } }
        else {
            item {
                Box(Modifier.fillMaxWidth().height(170.dp), contentAlignment = Alignment.TopStart) {
                    Photo(text(me, "cover_url"), Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(26.dp)), Icons.Outlined.Landscape)
                    // The box is 170dp tall and the avatar 92dp is pinned to the bottom, so it
                    // starts at 78dp and overlaps the 130dp cover by 52dp.
                    Photo(text(me, "avatar_url"), Modifier.align(Alignment.BottomCenter).size(92.dp).border(5.dp, Color.White, CircleShape).clip(CircleShape), Icons.Outlined.PersonOutline)
                }
            }
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text(me, "name"), style = MaterialTheme.typography.headlineSmall)
                    // The "@" prefix is added only when a username exists, so a blank one leaves
                    // no stray symbol.
                    if (text(me, "username").isNotBlank()) Text("@" + text(me, "username"), color = green)
                    Text(text(me, "location").ifBlank { "Warga sekitar" }, color = muted)
                    Text(text(me, "bio").ifBlank { "Ada banyak cerita yang menunggu dibagikan." }, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    OutlinedButton(onClick = { vm.open("edit-profile", title = "Edit profil") }) { Icon(Icons.Outlined.Edit, null); Text("Edit profil") }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Chip index i is the profileTab value. The empty-state messages below are
                    // indexed by the same value, so both lists must keep this order.
                    listOf("Postingan", "Favorit", "Tersimpan").forEachIndexed { i, t ->
                        FilterChip(selected = vm.profileTab == i, onClick = { vm.selectProfileFeed(i) }, label = { Text(t) })
                    }
                }
            }
            // Tab 1 (favourites) shows one card per record. Every other tab shows a three-column
            // media grid. Short last rows are padded with blank tiles whose tap opens saved media
            // on tab 2 and the gallery otherwise.
            if (vm.profileTab == 1) items(vm.items) { p ->
                val destination = entityFromRecord(p)
                CommonCard({ vm.detail(destination) }) { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Photo(thumb(destination), Modifier.size(76.dp).clip(RoundedCornerShape(18.dp)), placeholderIcon(destination.kind)); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(text(destination, "name"), style = MaterialTheme.typography.titleMedium, maxLines = 2); Text(when (destination.kind) { "place" -> "Favorit tempat"; "event" -> "Favorit kegiatan"; else -> "Favorit gallery" }, color = muted) } } }
            } else items(vm.items.chunked(3)) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { repeat(3) { i -> val item = row.getOrNull(i); Photo(if (item != null) mediaThumb(item) else "", Modifier.weight(1f).height(104.dp).clip(RoundedCornerShape(16.dp))) { if (item != null) vm.detailMedia(item) else if (vm.profileTab == 2) vm.window("saved-media", null, "Simpanan gallery") else vm.open("media", null, "Gallery") } } }
            }
            // The message is picked by profileTab, which must stay within 0..2. It appears only
            // after loading has finished with no error and no items.
            if (vm.items.isEmpty() && !vm.loading && vm.error == null) item { Text(listOf("Belum ada postingan.", "Belum ada tempat favorit.", "Belum ada cerita tersimpan.")[vm.profileTab], color = muted) }
            // Hidden while loading, so this button cannot start a second page request while one is
            // in flight.
            if (vm.hasMore && !vm.loading) item { TextButton(onClick = { vm.refresh(true) }) { Text("Muat lebih banyak") } }
            // Only role "user" gets the upgrade hint. Owner, admin and super_admin get the
            // owned-places link instead, and any other role sees neither.
            if (text(me, "role") == "user") item { ProfileLink("Daftarkan tempat", "Ubah jenis akun menjadi Owner di Edit profil", Icons.Outlined.AddBusiness) { vm.open("edit-profile", title = "Edit profil") } }
            if (text(me, "role") in listOf("owner", "admin", "super_admin")) item { ProfileLink("Tempat milikku", "Kenalkan tempat dan usahamu", Icons.Outlined.Storefront) { vm.open("owner", title = "Tempat milikku") } }
            item { ProfileLink("Kabar tersimpan", "Baca lagi kapan saja", Icons.Outlined.BookmarkBorder) { vm.open("saved-news", title = "Kabar tersimpan") } }
            item { ProfileLink("Keluar", "Akhiri sesi di perangkat ini", Icons.Outlined.Logout) { logout = true } }
        }
        item { LoadingOrError(vm) }
    }
    // The dialog sits outside the LazyColumn. The flag is cleared before vm.logout() so the dialog
    // closes even if signing out changes the screen.
    if (logout) AlertDialog(
        onDismissRequest = { logout = false },
        confirmButton = { TextButton(onClick = { logout = false; vm.logout() }) { Text("Ya, keluar") } },
        dismissButton = { TextButton(onClick = { logout = false }) { Text("Batal") } },
        title = { Text("Keluar dari akun?") },
        text = { Text("Kamu masih sering bisa menjelajahi area publik tanpa akun.") },
    )
}

@Composable fun ProfileLink(title: String, caption: String, icon: ImageVector, click: () -> Unit) = CommonCard(click) { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, tint = green); Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleMedium); Text(caption, color = muted, style = MaterialTheme.typography.bodySmall) }; Icon(Icons.Outlined.ChevronRight, null, tint = muted) } }
