package com.bravano.app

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

@Composable fun NotificationsScreen(vm: AppModel) {
    // Ids compare as strings, so the order is lexicographic: "9" sorts ahead of "10". The list is
    // re-sorted only when vm.items changes.
    val items = remember(vm.items) { vm.items.sortedByDescending { it.optString("id") } }
    EntityListScreen(vm, items, "Belum ada notifikasi.", "Pengumuman terbaru akan muncul di sini.", Icons.Outlined.Notifications) { NotificationCard(vm, it) }
}
