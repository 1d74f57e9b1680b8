package com.bravano.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun EditProfileScreen(vm: AppModel) {
    // Saveable state is seeded from vm.user only once, so typed edits survive recreation and are
    // not overwritten by a later profile reload.
    val name = rememberSaveable { mutableStateOf(vm.user?.text("name").orEmpty()) }
    val bio = rememberSaveable { mutableStateOf(vm.user?.text("bio").orEmpty()) }
    val location = rememberSaveable { mutableStateOf(vm.user?.text("location").orEmpty()) }
    // Plain remember, so a picked image is not kept across activity recreation.
    val photo = remember { mutableStateOf<Uri?>(null) }
    // Only the first returned image is used.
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
        // Disabled while busy, which blocks a second save, and while the name is blank.
        MainButton(if (vm.busy) "Menyimpan…" else "Simpan profil", enabled = !vm.busy && name.value.isNotBlank()) { vm.update({
            PhotoCruncher.jpegBytesOrNull(vm.context, photo.value)?.let { db.uploadAsset("avatars", "${vm.userId}/avatar.jpg", it) }
            // The avatar path is fixed per user, so its public URL is built without the upload
            // result. It is written to the profile only when a new photo was picked.
            val avatarUrl = db.publicUrl("avatars", "${vm.userId}/avatar.jpg")
            // The cover passes wider size limits than the avatar call, which uses the defaults.
            val coverBytes = PhotoCruncher.jpegBytesOrNull(vm.context, cover.value, PhotoCruncher.MAX_PX, PhotoCruncher.WIDE_MAX_PX)
            val coverUrl = coverBytes?.let { db.uploadAsset("covers", "${vm.userId}/cover.jpg", it) }
            val fields = Json().obj("name" to name.value.trim(), "bio" to bio.value.trim(), "location" to location.value.trim())
            // A picked cover whose upload gave no URL is saved as an empty cover_url.
            if (cover.value != null) fields.put("cover_url", coverUrl ?: "")
            if (photo.value != null) fields.put("avatar_url", avatarUrl)
            db.updateProfile(vm.userId, fields)
            // Reloaded before leaving, so vm.user shows the saved fields.
            vm.loadProfile()
            vm.screen = if (vm.viewActive == ActiveView.Business) Screen.Business else Screen.Profile
            vm.showToast("Berubah.")
        }) }
    }
}
