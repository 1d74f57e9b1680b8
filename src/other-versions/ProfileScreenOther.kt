/*
 * Renders a profile list whose single item is a sign-out button, disabled while vm.busy is true.
 * The button only sets a remembered flag that shows a confirmation dialog, and only confirming
 * calls vm.logout(). A separate composable draws a rounded, bordered row with an icon, a title, a
 * muted caption and a chevron, and passes taps to its callback.
 */
package com.bravano.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun ProfileScreen(vm: AppModel, openFavorites: () -> Unit, openEditProfile: () -> Unit, openSetLocation: () -> Unit, openHelp: () -> Unit, openProfileMore: () -> Unit) {
    // Held with remember, so it survives recomposition but resets if the screen leaves
    // composition.
    var logout by remember { mutableStateOf(false) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(18.dp), contentPadding = PaddingValues(18.dp)) {
        item {
            TextButton(onClick = { logout = true }, enabled = !vm.busy) { Text("تسجيل الخروج") }
        }
    }
    // Confirming closes the dialog before signing out
    if (logout) {
        AlertDialog(
            onDismissRequest = { logout = false },
            confirmButton = { TextButton(onClick = { logout = false; vm.logout() }) { Text("تسجيل الخروج") } }
        )
    }
}

@Composable
fun ProfileLink(title: String, caption: String, icon: ImageVector, click: () -> Unit) {
    // clip and border use the same shape, so the outline follows the clipped corners.
    Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)), click) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(icon, null, tint = Green)
            // weight(1f) gives the text the width left between the icons, which pushes the chevron
            // to the end.
            Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleMedium); Text(caption, color = Muted, style = MaterialTheme.typography.bodyMedium) }
            Icon(Icons.Outlined.ChevronRight, null, tint = Muted)
        }
    }
}
