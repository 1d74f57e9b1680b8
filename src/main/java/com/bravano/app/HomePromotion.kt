/*
 * Renders two home-screen pieces from JSON panels: a search hero card with an optional background
 * photo, and a promotion dialog that resolves where a tapped link should go. The hero falls back
 * to fixed copy when its title or body is blank, and dims its photo only once that photo has
 * loaded. The promotion appears only when it is enabled, has a revision and an image, has not been
 * closed for that revision, and its image painter has reached Success. Tapping the image resolves
 * the link through promotionUri, then sends paths on the API host to vm.open or other links to
 * openLink.
 */
package com.bravano.app

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import java.net.URI
import org.json.JSONObject

@Composable
fun HomeSearchHero(panel: JSONObject, location: (@Composable () -> Unit)? = null, onSearch: () -> Unit) {
    val image = text(panel, "image")
    // Keyed on the image URL, so a new URL resets the flag to false and the old photo's scrim is
    // not kept.
    var imageLoaded by remember(image) { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(Green),
        contentAlignment = Alignment.TopStart,
    ) {
        if (image.isNotBlank()) {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context).data(image).crossfade(true).build()
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                onSuccess = { imageLoaded = true },
                onError = { imageLoaded = false },
                contentScale = ContentScale.Crop,
            )
        }
        // The scrim is drawn only over a loaded photo, so a missing or failed image leaves the
        // plain green background.
        if (imageLoaded) {
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.46f)))
        }
        Column(
            Modifier.padding(23.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null slot draws nothing, so the title becomes the first child.
            location?.invoke()
            Text(
                text(panel, "title").ifBlank { "Dekat sini,\nbanyak yang seru." },
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                text(panel, "body").ifBlank { "Mau ke mana hari ini? Yuk, cari yang cocok." },
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            Tap(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White),
                onSearch,
            ) {
                Text(
                    "Cari tempat sekitar",
                    Modifier.padding(horizontal = 19.dp, vertical = 17.dp),
                    color = Green,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
fun OpeningPromotion(vm: AppModel) {
    val promo = obj(obj(vm.home, "presentation"), "promo")
    // Holds the last closed revision and survives recomposition and saved-state restoration. If
    // "r1" was closed and the panel now sends "r2", the dialog shows again.
    var dismissedRevision by rememberSaveable { mutableStateOf("") }
    val revision = text(promo, "revision")
    if (!promo.optBoolean("enabled") || revision.isBlank() || text(promo, "image").isBlank() ||
        dismissedRevision == revision
    ) {
        return
    }
    val context = LocalContext.current
    // An explicit decode size of 1200 pixels means the request need not wait for a layout size.
    // The Success check below stops the Image from being composed until loading finishes.
    val imageRequest = ImageRequest.Builder(context).data(text(promo, "image")).size(1200).build()
    val painter = rememberAsyncImagePainter(imageRequest)
    // Promosi hanya tampil setelah gambarnya berhasil dimuat.
    if (painter.state !is AsyncImagePainter.State.Success) return
    // For example, an 800dp-tall screen caps the image at 576dp.
    val maxPromoHeight = LocalConfiguration.current.screenHeightDp * 0.72f

    fun close() {
        // The next recomposition then returns early, which removes the dialog.
        dismissedRevision = revision
    }

    fun openPromotion() {
        // Closing first means the dialog goes away even when the link resolves to null and nothing
        // opens.
        close()
        val uri = promotionUri(vm.api.base, text(promo, "link")) ?: return
        // Only the host is compared, so the scheme and port of a link can differ from the base.
        val apiHost = Uri.parse(vm.api.base).host
        val segments = uri.pathSegments
        // For example, the path /tempat/42 on the API host gives segments ["tempat", "42"] and
        // opens place 42. Paths with one or three segments go to openLink.
        if (uri.host == apiHost && segments.size == 2) {
            when (segments[0]) {
                "cerita" -> vm.open("story", segments[1])
                "tempat" -> vm.open("place", segments[1])
                "kabar" -> vm.open("news", segments[1])
                else -> openLink(context, uri.toString())
            }
        } else {
            openLink(context, uri.toString())
        }
    }
    // Back presses and outside taps also record the revision through close.
    Dialog(onDismissRequest = ::close) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            IconButton(
                ::close,
                Modifier.testTag("close-promotion").background(Color.White, CircleShape),
            ) { Icon(ImageVector.vectorResource(R.drawable.ic_close), "Tutup promosi") }
            Spacer(Modifier.height(8.dp))
            val title = text(promo, "title").ifBlank { "Promo sekitar" }
            // The height cap, wrapContentHeight and Fit scaling keep the whole image visible. The
            // title doubles as its content description, and the click is disabled when the link is
            // blank.
            Image(
                painter,
                title,
                Modifier.fillMaxWidth().heightIn(max = maxPromoHeight.dp).wrapContentHeight()
                    .clickable(enabled = text(promo, "link").isNotBlank(), onClick = ::openPromotion),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

// Tautan boleh absolut atau relatif terhadap base; hanya http(s) dengan host dan tanpa userinfo yang diterima.
internal fun promotionUri(base: String, link: String): Uri? {
    // Relative links take the base's scheme and host. A malformed base or link throws inside
    // runCatching and yields null.
    val resolved = runCatching { URI(base).resolve(link) }.getOrNull() ?: return null
    // The scheme match is case-sensitive, so a link written with "HTTPS" is rejected.
    val absolute = resolved.scheme in listOf("https", "http")
    // toASCIIString percent-encodes any non-ASCII characters before the string is parsed into an
    // Android Uri.
    return resolved.takeIf { absolute && !it.host.isNullOrBlank() && resolved.userInfo == null }
        ?.let { Uri.parse(it.toASCIIString()) }
}
