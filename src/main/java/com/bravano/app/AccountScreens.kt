package com.bravano.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(vm: AppModel) {
    var signup by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // Unlike the other fields, the password uses plain remember, so it is never written to saved
    // state and is cleared on rotation or process recreation.
    var password by remember { mutableStateOf("") }
    var becomeOwner by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(26.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Image(painter = painterResource(R.drawable.brand_logo), contentDescription = null, modifier = Modifier.size(80.dp).align(Alignment.CenterHorizontally))
        Text(if (signup) "Kenalan dulu, yuk." else "Hai, ketemu lagi.", style = MaterialTheme.typography.headlineLarge)
        Text("Satu akun untuk jelajah, simpan tempat, dan berbagi cerita.", color = muted)
        val ctx = LocalContext.current
        OutlinedButton(onClick = { vm.beginGoogle(ctx) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Lanjutkan dengan Google") }
        if (signup) Field(name, { name = it }, "Nama kamu")
        Field(email, { email = it }, "Email")
        Field(password, { password = it }, "Password", secret = true)
        if (signup) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(becomeOwner, { becomeOwner = it })
                Text("Saya ingin mendaftarkan tempat", style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Submitting needs a non-blank email, a password of at least 8 characters, and a non-blank
        // name in signup mode only. It is also disabled while a request is in flight.
        MainButton(if (vm.busy) "Sebentar, ya…" else if (signup) "Buat akun" else "Masuk", !vm.busy && email.isNotBlank() && password.length >= 8 && (!signup || name.isNotBlank())) {
            // In sign-in mode, an empty name is sent instead of whatever was typed earlier.
            vm.login(email, password, if (signup) name else "", becomeOwner)
        }
        TextButton({ signup = !signup }, Modifier.align(Alignment.CenterHorizontally)) { Text(if (signup) "Sudah punya akun? Masuk" else "Baru di sini? Buat akun") }
    }
}

@Composable
fun EditProfileScreen(vm: AppModel, onDone: () -> Unit) {
    // Fields start from the current user, or empty when there is none. Edits survive recreation.
    var name by rememberSaveable { mutableStateOf(vm.user?.display_name.orEmpty()) }
    var place by rememberSaveable { mutableStateOf(vm.user?.location.orEmpty()) }
    var about by rememberSaveable { mutableStateOf(vm.user?.bio.orEmpty()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TopTitle("Ubah profil", onBack = onDone)
        Field(name, { name = it }, "Nama tampil")
        Field(place, { place = it }, "Kamu tinggal di?")
        // Editing the bio clears a previous save error, since it is the field the length rule
        // depends on.
        Field(about, { about = it; error = null }, "Ceritakan singkat tentang kamu…", lines = 4)
        if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error)
        // Saving is blocked once the bio passes 500 characters. For example, 501 characters
        // disables the button, and 500 still allows saving.
        MainButton(if (saving) "Menyimpan…" else "Simpan", !saving && about.length <= 500) {
            // Without a session object, the tap does nothing.
            val s = vm.s ?: return@MainButton
            saving = true; error = null
            BgScope.launch {
                // onDone runs only after the update succeeds. Any exception shows one generic
                // message, and finally always re-enables the button.
                try { vm.user = s.accountsApi.apiAccountsMeUpdate(MeRequest(name, place, about)); onDone() }
                catch (e: Exception) { error = "Simpan dulu belum beres." } finally { saving = false }
            }
        }
    }
}

@Composable
fun ChangePasswordScreen(vm: AppModel, onDone: () -> Unit) {
    var old by rememberSaveable { mutableStateOf("") }
    var new1 by rememberSaveable { mutableStateOf("") }
    var new2 by rememberSaveable { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TopTitle("Ganti password", onBack = onDone)
        Field(old, { old = it }, "Password lama", secret = true)
        Field(new1, { new1 = it }, "Password baru", secret = true, help = "Minimal 8 karakter")
        Field(new2, { new2 = it }, "Ulangi password baru", secret = true)
        // The literal "berhasil" doubles as the success marker, shown in green. Any other message
        // uses the error color.
        if (msg != null) Text(msg!!, color = if (msg == "berhasil") Color(0xFF1B8A5A) else MaterialTheme.colorScheme.error)
        // Saving is gated only on the two new entries matching.
        MainButton(if (saving) "Menyimpan…" else "Simpan", !saving && new1 == new2) {
            val s = vm.s ?: return@MainButton
            saving = true; msg = null
            BgScope.launch {
                // A ClientException is turned into the server's AuthError text when it parses,
                // otherwise a fixed fallback message.
                try { s.authApi.apiAuthChangePassword(ChangePasswordRequest(old, new1)); msg = "berhasil" }
                catch (e: ClientException) { msg = parse<AuthError>(e)?.displayText() ?: "Belum bisa ganti password." }
                finally { saving = false }
            }
        }
        Text("Setelah ganti, semua perangkat keluar agar aman.", color = muted)
    }
}
