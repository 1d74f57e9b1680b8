package com.bravano.app

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.UUID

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
    // The arguments are positional, in the order name, bio, location, photo, cover.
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
    val bodyState = rememberSaveable { mutableStateOf("") }
    val tagsState = rememberSaveable { mutableStateOf("") }
    // The key is made once and restored by rememberSaveable, so every publish attempt from this
    // screen, including after recreation, sends the same key.
    val itemKey = rememberSaveable { UUID.randomUUID().toString() }
    // Foto terpilih, sudah di-crop.
    val photosState = remember { mutableStateOf<List<Uri>>(emptyList()) }

    // Each pick replaces the whole list rather than adding to it, so the cap of 5 applies to the
    // full set of photos.
    val pickMultiStory = rememberCropPicker(maxSelection = 5) { photosState.value = it }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text("Sudutmu, ceritamu.", style = MaterialTheme.typography.headlineLarge)
        Text("Bagikan momen yang bikin kamu suka Pringsewu.", color = muted)

        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(photoList(photosState)) { uri ->
                Box(Modifier.size(118.dp).clip(RoundedCornerShape(16.dp)).background(Brush.linearGradient(listOf(sage, peopleRed, sun))), contentAlignment = Alignment.TopEnd) {
                    AsyncImage(model = uri, contentDescription = "Foto cerita", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    // List minus removes only the first matching Uri, so if the same photo was
                    // picked twice, one copy stays.
                    IconButton(onClick = { setPhotos(photosState, photoList(photosState) - uri) }) { Icon(Symbols.Close, "Hapus foto", tint = Color.White) }
                }
            }
        }
        // Picking is turned off while the model is busy, so the photo list cannot change during a
        // send.
        OutlinedButton(onClick = { pickMultiStory() }, enabled = !vm.busy) {
            Icon(Symbols.AddPhotoAlternate, null, tint = sage)
            Spacer(Modifier.width(12.dp))
            Text("Tambah foto (maks. 5)")
        }
        // Any edit that would go past 500 characters is dropped whole, so an oversized paste
        // leaves the text unchanged instead of cutting it short.
        Field(readBody(bodyState), { if (it.length <= 500) writeBody(bodyState, it) }, "Tulis ceritamu", singleLine = false)
        Text("${readBody(bodyState).length}/500", color = muted, style = MaterialTheme.typography.labelSmall)
        Field(readTags(tagsState), { writeTags(tagsState, it) }, "Hashtag, misalnya #ngopi #pringsewu")
        // Tags are optional. Publishing needs a non-blank body, at least one photo and no work in
        // progress.
        val canPublish = !vm.busy && readBody(bodyState).isNotBlank() && photoList(photosState).isNotEmpty()
        MainButton(if (vm.busy) "Memproses & mengirim…" else "Bagikan cerita", enabled = canPublish) {
            publishStory(vm, itemKey, bodyState, tagsState, photosState)
        }
    }
}
