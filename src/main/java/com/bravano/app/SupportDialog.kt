/*
 * Shows a Material 3 support dialog whose only button and every dismiss request call the caller's
 * onClose. Its scrollable body reads the donation entry from the model's home data to show a
 * zoomable QRIS image or a fallback notice. Below that, a tappable card opens the developer page
 * through openLink, and an infinite transition gives the card's code icon a small vertical bob.
 */
package com.bravano.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SupportDialog(
    vm: AppModel,
    onClose: () -> Unit,
) {
    // The context is read here, in composable scope, because the clickable lambda runs on tap
    // outside composition, where composition locals cannot be read.
    val context = LocalContext.current
    // The dialog stays on screen as long as this call is composed. Both dismissal and the button
    // only call onClose, so the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text("Tutup")
            }
        },
        icon = {
            Surface(
                modifier = Modifier.size(42.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.error,
            ) {
                // Centers the 23 dp heart in the 42 dp tile, leaving 9.5 dp on each side.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Outlined.Favorite,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(23.dp),
                    )
                }
            }
        },
        title = {
            Text(
                "Dukung Sekitar Pringsewu",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Dukunganmu bantu cerita dan tempat lokal makin dikenal.",
                    color = Muted,
                )
                // A blank or whitespace-only URL shows the placeholder text instead. The donation
                // object is looked up again for the image call.
                if (text(obj(vm.home, "donation"), "qris_url").isNotBlank()) {
                    // aspectRatio(1f) makes the image as tall as the body is wide, so the QR code
                    // stays square, and allowZoom lets it be enlarged.
                    Photo(
                        text(obj(vm.home, "donation"), "qris_url"),
                        Modifier.fillMaxWidth().aspectRatio(1f),
                        description = "QRIS donasi",
                        allowZoom = true,
                    )
                } else {
                    Text("QRIS sedang disiapkan.", color = Muted)
                }
                // The icon only bobs when system animations are enabled.
                val animate = ValueAnimator.areAnimatorsEnabled()
                val transition = rememberInfiniteTransition(label = "Kontak developer")
                // The value runs from 0 to -4 over 1500 ms and back, so one full bob takes 3000
                // ms. With animations off, the target equals the start, so it stays 0 while the
                // transition still runs.
                val bob by transition.animateFloat(
                    initialValue = 0f,
                    targetValue = if (animate) -4f else 0f,
                    animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
                    label = "Ikon developer",
                )
                // The whole card, not just the trailing icon, is the tap target. Each tap calls
                // openLink with the captured context.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { openLink(context, "https://developer.example/") },
                    shape = RoundedCornerShape(18.dp),
                    color = Mint,
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A negative bob moves the icon up, at most 4 dp. Offset does not change
                        // layout, so the texts beside it stay still.
                        Icon(
                            Icons.Outlined.Code,
                            contentDescription = null,
                            modifier = Modifier.offset(y = bob.dp).size(28.dp),
                            tint = Green,
                        )
                        // weight(1f) gives the text column the width left after the 28 dp and 18
                        // dp icons, two 10 dp gaps and 14 dp padding on each side. Long text then
                        // wraps instead of pushing the trailing icon out.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Kenalan dengan developer",
                                color = Muted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Text(
                                "Rian Pratama, S.Kom.",
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "developer.example",
                                color = Green,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Only this icon has a content description, so accessibility services
                        // announce the card's action through it while the code icon stays silent.
                        Icon(
                            Icons.Outlined.OpenInNew,
                            contentDescription = "Buka kontak developer",
                            modifier = Modifier.size(18.dp),
                            tint = Green,
                        )
                    }
                }
            }
        },
        containerColor = Color.White,
    )
}
