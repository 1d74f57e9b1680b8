/*
 * Builds the Compose screens for signing in, showing and editing the profile, posting a story,
 * adding a place and chatting with SAPA, all driven by one shared AppModel. Each screen keeps only
 * its form input in local state and reads the model's fields (user, busy, loading, error, items,
 * chat, suggestions) directly, so it recomposes when they change. User actions go one way: a
 * handler reads the local state and calls one model method such as login, saveProfile, postStory
 * or ask. Navigation goes through vm.open with a route name and an optional id and title. Most
 * action buttons are disabled while vm.busy is true.
 */
package com.bravano.app

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddBusiness
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Holds both sign-in and sign-up in one form; the signup flag switches the headline, the extra
 * name and owner inputs, the button label and what login receives.
 */
@Composable
fun LoginScreen(vm: AppModel) {
    var signup by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // The password uses remember rather than rememberSaveable, so it is cleared when the activity
    // is recreated, while the other inputs survive.
    var password by remember { mutableStateOf("") }
    var becomeOwner by rememberSaveable { mutableStateOf(false) }
    // imePadding adds bottom space equal to the keyboard height, so the scrolling column can bring
    // the lower fields and the button above the keyboard.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(26.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Image(painter = painterResource(R.drawable.brand_logo), contentDescription = null, modifier = Modifier.size(80.dp).align(Alignment.CenterHorizontally))
        Text(if (signup) "Kenalan dulu, yuk." else "Hai, ketemu lagi.", style = MaterialTheme.typography.headlineLarge)
        Text("Satu akun untuk jelajah, simpan tempat, dan berbagi cerita.", color = Muted)
        // The context is read here during composition because LocalContext.current cannot be read
        // inside the onClick lambda.
        val ctx = LocalContext.current
        OutlinedButton(onClick = { vm.beginGoogle(ctx) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Lanjutkan dengan Google") }
        if (signup) Field(name, { name = it }, "Nama kamu")
        Field(email, { email = it }, "Email")
        Field(password, { password = it }, "Password", secret = true)
        if (signup) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The owner checkbox is only shown in sign-up mode, but its value stays in saved
                // state when the mode is switched.
                Checkbox(becomeOwner, { becomeOwner = it })
                Text("Saya ingin mendaftarkan tempat", style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Enabled only when idle, the email is non-blank, the password has at least 8 characters
        // and, in sign-up mode, a name is given; for example, a 7-character password keeps the
        // button disabled.
        MainButton(if (vm.busy) "Sebentar, ya…" else if (signup) "Buat akun" else "Masuk", !vm.busy && email.isNotBlank() && password.length >= 8 && (!signup || name.isNotBlank())) {
            // In sign-in mode an empty string is sent for the name, even if one was typed before
            // switching modes.
            vm.login(email, password, if (signup) name else "", becomeOwner)
        }
        // Toggling the mode keeps everything typed so far, because all inputs live outside this
        // branch.
        TextButton({ signup = !signup }, Modifier.align(Alignment.CenterHorizontally)) { Text(if (signup) "Sudah punya akun? Masuk" else "Baru di sini? Buat akun") }
    }
}

/* ===================== Profil & akun ===================== */

@Composable fun ProfileScreen(vm: AppModel) {
    // A null user shows only a sign-in prompt, plus the shared loading or error item at the end of
    // the list.
    val me = vm.user
    var logout by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (me == null) item { EmptyState("Jadi bagian dari sekitar", "Simpan tempat favorit dan bagikan cerita lewat akunmu.", Icons.Outlined.PersonOutline, "Masuk / daftar") { vm.open("login") } }
        else {
            item {
                // The 170dp box holds a 130dp cover at the top and a 92dp avatar at the bottom
                // centre, so the avatar spans 78dp to 170dp and overlaps the cover by 52dp.
                Box(Modifier.fillMaxWidth().height(170.dp), contentAlignment = Alignment.TopStart) {
                    Photo(text(me, "cover_url"), Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(26.dp)), Icons.Outlined.Landscape)
                    Photo(text(me, "avatar_url"), Modifier.align(Alignment.BottomCenter).size(92.dp).border(5.dp, Color.White, CircleShape).clip(CircleShape), Icons.Outlined.PersonOutline)
                }
            }
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text(me, "name"), style = MaterialTheme.typography.headlineSmall)
                    // The handle line is hidden when the username is blank, so no bare "@"
                    // appears.
                    if (text(me, "username").isNotBlank()) Text("@" + text(me, "username"), color = Green)
                    // Blank location and bio fall back to fixed placeholder texts rather than
                    // leaving empty lines.
                    Text(text(me, "location").ifBlank { "Warga sekitar" }, color = Muted)
                    Text(text(me, "bio").ifBlank { "Ada banyak cerita yang menunggu dibagikan." }, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    OutlinedButton(onClick = { vm.open("edit-profile", title = "Edit profil") }) { Icon(Icons.Outlined.Edit, null); Text("Edit profil") }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The chip index is the tab number, and the order matters: the empty-state
                    // message list below is indexed by the same number.
                    listOf("Postingan", "Favorit", "Tersimpan").forEachIndexed { i, t ->
                        FilterChip(selected = vm.profileTab == i, onClick = { vm.selectProfileFeed(i) }, label = { Text(t) })
                    }
                }
            }
            // Tab 1 (favourites) shows one card per favourite place. Every other tab shows a
            // three-column story grid. Short last rows are padded with blank tiles whose tap opens
            // the saved stories on tab 2 and the user's own stories otherwise.
            if (vm.profileTab == 1) items(vm.items) { p ->
                Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)), { vm.open("place", text(p, "slug"), text(p, "name")) }) { Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Photo(text(p, "cover_url"), Modifier.size(76.dp).clip(RoundedCornerShape(18.dp)), categoryIcon(text(obj(p, "category"), "name")), api = vm.api); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(text(p, "name"), style = MaterialTheme.typography.titleMedium, maxLines = 2); Text("Favorit tempat", color = Muted); TextButton({ vm.removeFavorite(text(p, "slug")) }, content = removeFavoriteTextLambda) } } }
            } else items(vm.items.chunked(3)) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { repeat(3) { i -> val item = row.getOrNull(i); Tap(Modifier.weight(1f).height(104.dp).clip(RoundedCornerShape(16.dp)), { if (item != null) vm.open("story", text(item, "id"), text(obj(item, "author"), "name")) else if (vm.profileTab == 2) vm.open("saved", title = "Cerita tersimpan") else vm.open("mine", title = "Ceritaku") }) { Photo(if (item != null) strings(item, "photos").firstOrNull() else "", Modifier.fillMaxSize(), api = vm.api) } } }
            }
            // The empty message is picked by tab index (0 posts, 1 favourites, 2 saved). It
            // appears only when nothing is loading and there is no error, so it does not flash
            // during a fetch or sit beside an error.
            if (vm.items.isEmpty() && !vm.loading && vm.error == null) item { Text(listOf("Belum ada postingan.", "Belum ada tempat favorit.", "Belum ada cerita tersimpan.")[vm.profileTab], color = Muted) }
            // Shown only when the model reports more results and no load is running, so this
            // button cannot start a second fetch while one is in progress.
            if (vm.hasMore && !vm.loading) item { TextButton(onClick = { vm.refresh(true) }) { Text("Muat lebih banyak") } }
            // Role "user" gets a hint to switch the account type, and owner, admin and super_admin
            // get the owner list. Any other or missing role shows neither link.
            if (text(me, "role") == "user") item { ProfileLink("Daftarkan tempat", "Ubah jenis akun menjadi Owner di Edit profil", Icons.Outlined.AddBusiness) { vm.open("edit-profile", title = "Edit profil") } }
            if (text(me, "role") in listOf("owner", "admin", "super_admin")) item { ProfileLink("Tempat milikku", "Kenalkan tempat dan usahamu", Icons.Outlined.Storefront) { vm.open("owner", title = "Tempat milikku") } }
            item { ProfileLink("Kabar tersimpan", "Baca lagi kapan saja", Icons.Outlined.BookmarkBorder) { vm.open("saved-news", title = "Kabar tersimpan") } }
            item { ProfileLink("Keluar", "Akhiri sesi di perangkat ini", Icons.Outlined.Logout) { logout = true } }
        }
        item { LoadingOrError(vm) }
    }
    // Both buttons close the dialog first; only the confirm button then calls logout, and tapping
    // outside behaves like Batal.
    if (logout) AlertDialog(
        onDismissRequest = { logout = false },
        confirmButton = { TextButton(onClick = { logout = false; vm.logout() }) { Text("Ya, keluar") } },
        dismissButton = { TextButton(onClick = { logout = false }) { Text("Batal") } },
        title = { Text("Keluar dari akun?") },
        text = { Text("Kamu masih sering bisa menjelajahi area publik tanpa akun.") },
    )
}

/**
 * A full-width bordered row with a green icon, a title over a muted caption and a trailing
 * chevron; the whole row is the tap target.
 */
@Composable fun ProfileLink(title: String, caption: String, icon: ImageVector, click: () -> Unit) = Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)), click) { Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, tint = Green); Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleMedium); Text(caption, color = Muted, style = MaterialTheme.typography.bodySmall) }; Icon(Icons.Outlined.ChevronRight, null, tint = Muted) } }

@Composable
fun EditProfileScreen(vm: AppModel) {
    // The initial values are taken from vm.user once, at first composition, so later changes to
    // the user do not overwrite edits; a null user starts the fields empty.
    val name = rememberSaveable { mutableStateOf(vm.user?.text("name").orEmpty()) }
    val bio = rememberSaveable { mutableStateOf(vm.user?.text("bio").orEmpty()) }
    val location = rememberSaveable { mutableStateOf(vm.user?.text("location").orEmpty()) }
    // Picked images use remember rather than rememberSaveable, so after recreation they reset to
    // none while the text fields keep their edits.
    val photo = remember { mutableStateOf<Uri?>(null) }
    // The picker hands back a list, and only its first Uri is kept for the avatar; the cover
    // picker below does the same.
    val photoPicker = rememberCropPicker { photo.value = it.first() }
    val cover = remember { mutableStateOf<Uri?>(null) }
    val coverPicker = rememberCropPicker { cover.value = it.first() }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        AccountTypeSettings(vm)
        // A newly picked image is shown before the saved one.
        Photo(
            cover.value?.toString() ?: vm.user?.text("cover_url"),
            Modifier.fillMaxWidth().height(136.dp).clip(RoundedCornerShape(18.dp)),
            Icons.Outlined.Landscape
        )
        OutlinedButton(onClick = coverPicker) { Text("Ganti sampul") }
        Photo(
            photo.value?.toString() ?: vm.user?.text("avatar_url"),
            Modifier.size(104.dp).clip(CircleShape).align(Alignment.CenterHorizontally),
            Icons.Outlined.PersonOutline
        )
        OutlinedButton(onClick = photoPicker, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Ganti foto profil") }
        Field(name.value, { name.value = it }, "Nama")
        Field(bio.value, { bio.value = it }, "Bio", singleLine = false)
        Field(location.value, { location.value = it }, "Lokasi")
        // Only the name is required; bio and location may be saved blank.
        MainButton(if (vm.busy) "Menyimpan…" else "Simpan profil", enabled = !vm.busy && name.value.isNotBlank()) { saveProfileClick(vm, name, bio, location, photo, cover) }
    }
}

/**
 * The read and write helpers below are plain accessors over the state holders and add no logic:
 * reading through them is the same as reading value directly.
 */
private fun readName(nameState: MutableState<String>): String {
    return nameState.value
}

private fun writeName(nameState: MutableState<String>, s: String) {
    nameState.value = s
}

private fun readBio(bioState: MutableState<String>): String {
    return bioState.value
}

private fun writeBio(bioState: MutableState<String>, s: String) {
    bioState.value = s
}

private fun readLocation(locationState: MutableState<String>): String {
    return locationState.value
}

private fun writeLocation(locationState: MutableState<String>, s: String) {
    locationState.value = s
}

private fun readPhoto(photoState: MutableState<Uri?>): Uri? {
    return photoState.value
}

private fun writePhoto(photoState: MutableState<Uri?>, uri: Uri?) {
    photoState.value = uri
}

private fun readCover(coverState: MutableState<Uri?>): Uri? {
    return coverState.value
}

private fun writeCover(coverState: MutableState<Uri?>, uri: Uri?) {
    coverState.value = uri
}

// Click handler of the profile save button.
private fun saveProfileClick(
    vm: AppModel,
    nameState: MutableState<String>,
    bioState: MutableState<String>,
    locationState: MutableState<String>,
    photoState: MutableState<Uri?>,
    coverState: MutableState<Uri?>,
) {
    // An image that was not picked is passed as null, while the text fields always send their
    // current value, blank or not.
    vm.saveProfile(
        readName(nameState),
        readBio(bioState),
        readLocation(locationState),
        readPhoto(photoState),
        readCover(coverState),
    )
}

@Composable
fun ComposeStoryScreen(vm: AppModel) {
    // Body and tags survive recreation through rememberSaveable; the picked photos below do not.
    val bodyState = rememberSaveable { mutableStateOf("") }
    val tagsState = rememberSaveable { mutableStateOf("") }
    // Generated once per screen and kept across recreation by rememberSaveable, so every tap of
    // the publish button on this screen sends the same key to postStory.
    val submissionKey = rememberSaveable { UUID.randomUUID().toString() }
    // Foto terpilih, sudah di-crop.
    val photosState = remember { mutableStateOf<List<Uri>>(emptyList()) }

    // Each pick replaces the whole list instead of appending, so picking 2 photos after 3 leaves
    // 2; the picker is limited to 5 at a time.
    val pickMultiStory = rememberCropPicker(maxSelection = 5) { photosState.value = it }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text("Sudutmu, ceritamu.", style = MaterialTheme.typography.headlineLarge)
        Text("Bagikan momen yang bikin kamu suka Pringsewu.", color = Muted)

        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(getStoryPhotos(photosState)) { uri ->
                Box(Modifier.size(118.dp).clip(RoundedCornerShape(16.dp)).background(Brush.linearGradient(listOf(Green, Mint, Mist))), contentAlignment = Alignment.TopEnd) {
                    AsyncImage(model = uri, contentDescription = "Foto cerita", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    // Removing subtracts the Uri from the list, which drops only its first
                    // occurrence and leaves the order of the rest unchanged.
                    IconButton(onClick = { setStoryPhotos(photosState, getStoryPhotos(photosState) - uri) }) { Icon(Icons.Outlined.Close, "Hapus foto", tint = Color.White) }
                }
            }
        }
        OutlinedButton(onClick = { pickMultiStory() }, enabled = !vm.busy) {
            Icon(Icons.Outlined.AddPhotoAlternate, null, tint = Green)
            Spacer(Modifier.width(12.dp))
            Text("Tambah foto (maks. 5)")
        }
        // An edit that would exceed 500 characters is dropped whole, not cut short: pasting text
        // that would give 520 characters leaves the body as it was.
        Field(getStoryBody(bodyState), { if (it.length <= 500) setStoryBody(bodyState, it) }, "Tulis ceritamu", singleLine = false)
        // The counter shows the current length against the same 500 limit the field enforces, for
        // example 120/500.
        Text("${getStoryBody(bodyState).length}/500", color = Muted, style = MaterialTheme.typography.labelSmall)
        Field(getStoryTags(tagsState), { setStoryTags(tagsState, it) }, "Hashtag, misalnya #ngopi #pringsewu")
        // Publishing needs a non-blank body and at least one photo; tags are optional.
        val canPublish = !vm.busy && getStoryBody(bodyState).isNotBlank() && getStoryPhotos(photosState).isNotEmpty()
        MainButton(if (vm.busy) "Memproses & mengirim…" else "Bagikan cerita", enabled = canPublish) {
            postStoryFromState(vm, submissionKey, bodyState, tagsState, photosState)
        }
    }
}

/**
 * The story accessors below only read or replace the state value, with no checks of their own.
 */
private fun getStoryBody(bodyState: MutableState<String>): String = bodyState.value

private fun setStoryBody(bodyState: MutableState<String>, s: String) {
    bodyState.value = s
}

private fun getStoryTags(tagsState: MutableState<String>): String = tagsState.value

private fun setStoryTags(tagsState: MutableState<String>, s: String) {
    tagsState.value = s
}

private fun getStoryPhotos(photosState: MutableState<List<Uri>>): List<Uri> = photosState.value

private fun setStoryPhotos(photosState: MutableState<List<Uri>>, list: List<Uri>) {
    photosState.value = list
}

private fun postStoryFromState(
    vm: AppModel,
    key: String,
    bodyState: MutableState<String>,
    tagsState: MutableState<String>,
    photosState: MutableState<List<Uri>>,
) {
    // The body, tags and photos are passed exactly as held, so tags go out as the raw typed
    // string, not split into single hashtags.
    vm.postStory(getStoryBody(bodyState), getStoryTags(tagsState), getStoryPhotos(photosState), key)
}

/**
 * Places the shared FullPlaceForm in a scrolling column with keyboard padding, so long forms stay
 * reachable while typing.
 */
@Composable
fun NewPlaceScreen(vm: AppModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FullPlaceForm(vm)
    }
}

// The SAPA chat screen: a list of starter prompts, chat entries and suggestions,
// above a row with the text field and the send button.
@Composable
fun SapaScreen(vm: AppModel) {
    // The draft question survives recreation because it is kept with rememberSaveable.
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // FilterQuality.None scales the pixel-art mascot with nearest-neighbour sampling,
            // which keeps its pixel edges hard instead of blurred.
            item { Image(ImageBitmap.imageResource(R.drawable.sapa_pixel), contentDescription = null, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None, modifier = Modifier.size(92.dp)) }
            // The starter prompts appear only while the chat is empty, and a tap sends the prompt
            // text straight to ask without going through the input field.
            if (vm.chat.isEmpty()) {
                items(listOf("Spill tempat ngopi dong", "Cari kuliner di Pringsewu", "Ada tempat buat healing?")) { p ->
                    Text(p, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Mist).clickable { vm.ask(p) }.padding(14.dp), fontSize = 12.sp, lineHeight = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
            // Each entry is a pair whose first value picks the style: true draws a right-aligned
            // green bubble at most 300dp wide, and false draws plain text followed by a small
            // mascot image.
            items(vm.chat) { msg ->
                if (msg.first) Text(msg.second, color = Color.White, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.End).widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp)).background(Green).padding(14.dp))
                else Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(msg.second, fontSize = 12.sp, lineHeight = 17.sp, color = Ink); Image(ImageBitmap.imageResource(R.drawable.sapa_pixel), contentDescription = null, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None, modifier = Modifier.size(38.dp)) }
            }
            // Each suggestion opens its place.
            items(vm.suggestions) { PlaceCard(it) { vm.open("place", text(it, "slug"), text(it, "name")) } }
            // The spinner is the last list item, so it appears below the latest entry while a
            // reply is pending.
            if (vm.busy) item { CircularProgressIndicator(color = Green) }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(text, { text = it }, "Tanya SAPA\u2026", Modifier.weight(1f))
            // The text is copied before the field is cleared, and ask receives it untrimmed. The
            // length check uses the trimmed text: "  hi " enables the button because "hi" has 2
            // characters, while " a " does not.
            FilledIconButton(onClick = { val q = text; text = ""; vm.ask(q) }, enabled = !vm.busy && text.trim().length >= 2) { Text("S", fontWeight = FontWeight.Bold) }
        }
    }
}
