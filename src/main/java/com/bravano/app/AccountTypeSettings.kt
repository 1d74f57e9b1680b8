/*
 * Draws a settings card where a signed-in account whose role text is "user" or "owner" can pick
 * between those two types and save the choice. The pick lives in local saveable state keyed on the
 * stored role, and saving passes it to vm.changeAccountType. While vm.busy is true, the controls
 * are disabled. Owners also get a link to manage their places.
 */
package com.bravano.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun AccountTypeSettings(vm: AppModel) {
    val user = vm.user
    // A missing user or role becomes an empty string, which fails the role check below, so nothing
    // is drawn.
    val current = user?.text("role").orEmpty()
    // Only plain users and owners can switch their account type here.
    if (current !in listOf("user", "owner")) return
    // Keying on current restarts the pick from the new stored role after a change succeeds,
    // instead of keeping the old pick; the saved state also survives configuration changes.
    var selected by rememberSaveable(current) { mutableStateOf(current) }

    Surface(shape = RoundedCornerShape(20.dp), color = Mint) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Jenis akun", style = MaterialTheme.typography.titleMedium)
            Column(modifier = Modifier.selectableGroup()) {
                // Each pair maps a stored role value to its displayed label; only the value is
                // compared and saved.
                listOf("user" to "Pengunjung", "owner" to "Pemilik tempat / Owner").forEach { (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(selected = selected == value, enabled = !vm.busy, role = Role.RadioButton) { selected = value }.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (value == "owner") Icons.Outlined.Storefront else Icons.Outlined.PersonOutline, null, tint = Green)
                        Column(Modifier.weight(1f)) {
                            Text(label, style = MaterialTheme.typography.titleSmall)
                            Text(if (value == "owner") "Daftarkan tempat dan kelola produkmu." else "Jelajah, simpan favorit, dan bagikan cerita.", color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // onClick is null because the row's selectable modifier already handles
                        // the tap, giving one click target with radio-button semantics.
                        RadioButton(selected = selected == value, onClick = null, enabled = !vm.busy)
                    }
                }
            }
            // Shown only while an owner has picked "user" but not yet saved.
            if (current == "owner" && selected == "user") {
                Text(
                    "Tempat dan produkmu tetap tersimpan. Pilih Owner kembali untuk mengelolanya.",
                    color = Ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The second argument is false while busy or when the pick equals the stored role, for
            // example current "owner" with "owner" selected.
            MainButton(if (vm.busy) "Menyimpan…" else "Simpan jenis akun", !vm.busy && selected != current) { vm.changeAccountType(selected) }
            // This check uses the stored role, not the unsaved pick.
            if (current == "owner") {
                TextButton(onClick = { vm.open("owner", title = "Tempat milikku") }, enabled = !vm.busy) { Text("Kelola tempat dan produkmu") }
            }
        }
    }
}
