/*
 * Defines the app's look in Jetpack Compose: a green-on-white palette and a Poppins type scale,
 * which SekitarTheme installs through MaterialTheme, plus small reusable widgets and two cards
 * that draw place and category JSON objects. The widgets and cards take their text styles from
 * MaterialTheme.typography, so they only match the scale below when they sit inside SekitarTheme.
 * Tap gives the cards a press-shrink effect, and Photo loads their images. The cards read fields
 * through the text and obj helpers and choose fallbacks when a field is blank or missing.
 */
package com.bravano.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowOutward
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Mosque
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import org.json.JSONObject

/**
 * Shared palette, named by role from how it is used here: Green is primary and accent, Ink is main
 * text, Muted is secondary text, Mist fills unfocused fields, Mint backs containers and image
 * placeholders, and Line draws outlines and borders.
 */
val Green = Color(0xFF129D56)
val Ink = Color(0xFF19382B)
val Muted = Color(0xFF76877E)
val Mist = Color(0xFFF3F7F4)
val Mint = Color(0xFFEAF6EE)
val Line = Color(0xFFE8EEE9)

/**
 * Three weights are bundled. A style asking for any other weight, such as Medium, is matched by
 * Compose to the nearest of these files.
 */
val Poppins =
  FontFamily(
    Font(R.font.poppins_regular, FontWeight.Normal),
    Font(R.font.poppins_semibold, FontWeight.SemiBold),
    Font(R.font.poppins_bold, FontWeight.Bold)
  )

/**
 * Both primary and secondary use Green on white, and both containers use Mint on Green. All listed
 * typography styles use Poppins, and any style not set here keeps the Material default.
 */
@Composable
fun SekitarTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme =
      lightColorScheme(
        primary = Green,
        onPrimary = Color.White,
        primaryContainer = Mint,
        onPrimaryContainer = Green,
        secondary = Green,
        onSecondary = Color.White,
        secondaryContainer = Mint,
        onSecondaryContainer = Green,
        background = Color.White,
        onBackground = Ink,
        surface = Color.White,
        onSurface = Ink,
        surfaceVariant = Mist,
        onSurfaceVariant = Muted,
        outline = Line
      ),
    typography =
      Typography(
        headlineLarge =
          TextStyle(
            fontFamily = Poppins,
            fontWeight = FontWeight.Bold,
            fontSize = 29.sp,
            lineHeight = 38.sp
          ),
        headlineSmall = TextStyle(fontFamily = Poppins, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 30.sp),
        titleLarge = TextStyle(fontFamily = Poppins, fontWeight = FontWeight.SemiBold, fontSize = 19.sp),
        titleMedium = TextStyle(fontFamily = Poppins, fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
        bodyLarge = TextStyle(fontFamily = Poppins, fontSize = 14.sp, lineHeight = 23.sp),
        bodyMedium = TextStyle(fontFamily = Poppins, fontSize = 12.sp, lineHeight = 20.sp),
        labelLarge = TextStyle(fontFamily = Poppins, fontWeight = FontWeight.SemiBold, fontSize = 12.sp),
        labelSmall = TextStyle(fontFamily = Poppins, fontWeight = FontWeight.SemiBold, fontSize = 10.sp)
      ),
    content = content
  )
}

/**
 * Box whose whole content shrinks to 97% while a finger holds it down. The caller's modifier is
 * applied before the scale, so a clip or border passed in shrinks together with the content.
 */
@Composable
fun Tap(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
  // One remembered source is shared by clickable and the pressed-state collector, which is how the
  // press reaches the animation. A new source on each recomposition would drop the pressed state.
  val source = remember { MutableInteractionSource() }
  val pressed by source.collectIsPressedAsState()
  // The spring has a damping ratio of 0.65 and a stiffness of 700. Because the damping is below 1,
  // the release from 0.97 back to 1 overshoots slightly before it settles.
  val scale by
    animateFloatAsState(
      if (pressed) 0.97f else 1f,
      spring(0.65f, 700f),
      label = "tap"
    )
  Box(
    modifier.scale(scale).clickable(
      interactionSource = source,
      indication = LocalIndication.current,
      onClick = onClick
    ),
    content = content
  )
}

/**
 * Loads a remote image with Coil. A blank placeholder is never shown: while loading, the slot
 * shows the brand logo or the given icon dimmed to 35%, and on failure it shows the same at full
 * strength.
 */
@Composable
fun Photo(
  url: String?,
  modifier: Modifier = Modifier,
  icon: ImageVector = Icons.Outlined.Place,
  description: String? = null,
  api: Api? = null,
  fit: Boolean = false,
  allowZoom: Boolean = false,
  fallbackLogo: Boolean = false,
  rounded: Boolean = false
) {
  val context = LocalContext.current
  // allowZoom lets two fingers enlarge the photo in place, up to four times, clipped to its box;
  // a one-finger drag is left to the scrolling parent.
  var zoom by remember { mutableFloatStateOf(1f) }
  // Each pinch multiplies the current zoom and the result is clamped. At zoom 3.5, a change of 1.5
  // gives 5.25, which is held at 4. Pinching below the original size snaps back to 1.
  val zoomState = rememberTransformableState { change, _, _ -> zoom = (zoom * change).coerceIn(1f, 4f) }
  // The loader is rebuilt only when api changes. With no api, the app-wide Coil loader is used.
  val loader = remember(api) { api?.let { ImageLoaders.get(context, it) } ?: Coil.imageLoader(context) }
  // A null or blank url becomes null data, so Coil goes straight to the error slot and makes no
  // fetch. New images fade in over 180 ms.
  val request = ImageRequest.Builder(context).data(url?.takeIf { it.isNotBlank() }).crossfade(180).build()
  // Clipping comes before the Mint background, so the fill follows the 18dp corners. The zoom
  // modifiers come last, so clipToBounds cuts the enlarged image at the box edge. Crop fills the
  // box and trims any overflow, while Fit shows the whole image with Mint in the gaps.
  SubcomposeAsyncImage(
    model = request,
    contentDescription = description,
    imageLoader = loader,
    modifier = (if (rounded) modifier.clip(RoundedCornerShape(18.dp)) else modifier).background(Mint)
      .then(if (allowZoom) Modifier.clipToBounds().transformable(zoomState, canPan = { false }).graphicsLayer(scaleX = zoom, scaleY = zoom) else Modifier),
    loading = {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Loading uses a dimmed logo or a 28dp icon so it reads as pending.
        if (fallbackLogo) Image(painterResource(R.drawable.brand_logo), null, Modifier.size(86.dp).alpha(.35f))
        else Icon(icon, null, Modifier.size(28.dp), tint = Green.copy(alpha = .35f))
      }
    },
    error = {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Error uses the same placeholders undimmed, and the icon is 2dp larger.
        if (fallbackLogo) Image(painterResource(R.drawable.brand_logo), null, Modifier.size(86.dp))
        else Icon(icon, null, Modifier.size(30.dp), tint = Green)
      }
    },
    contentScale = if (fit) ContentScale.Fit else ContentScale.Crop
  )
}

/**
 * Tinted badge: the background is the same color at 9% alpha and the text is at full strength.
 */
@Composable
fun Pill(text: String, color: Color = Green) {
  Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = .09f)) {
    Text(
      text,
      Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
      color = color,
      style = MaterialTheme.typography.labelSmall
    )
  }
}

@Composable
fun Section(title: String, subtitle: String? = null, action: String? = null, onAction: () -> Unit = {}) {
  // The weighted column takes all width not used by the action, which keeps the button at the
  // right edge. The subtitle and the action appear only when they are non-null.
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.titleLarge)
      if (subtitle != null) Text(subtitle, color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
    if (action != null) TextButton(onAction) { Text(action) }
  }
}

@Composable
fun MainButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
  // Minimum height rather than fixed height, so a larger font scale can make the button taller.
  Button(
    onClick,
    Modifier.fillMaxWidth().heightIn(min = 52.dp),
    enabled = enabled,
    shape = RoundedCornerShape(16.dp),
    contentPadding = PaddingValues(14.dp)
  ) {
    Text(text)
  }
}

@Composable
fun Field(
  value: String,
  onValue: (String) -> Unit,
  label: String,
  modifier: Modifier = Modifier,
  singleLine: Boolean = true,
  secret: Boolean = false
) {
  // Controlled field: the shown text changes only when the caller stores what onValue passes back
  // into value. With secret set, characters are masked on screen but the value stays plain.
  OutlinedTextField(
    value,
    onValue,
    modifier.fillMaxWidth(),
    label = { Text(label) },
    singleLine = singleLine,
    shape = RoundedCornerShape(16.dp),
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    colors =
      OutlinedTextFieldDefaults.colors(
        unfocusedContainerColor = Mist,
        focusedBorderColor = Green,
        unfocusedBorderColor = Line
      )
  )
}

@Composable
fun EmptyState(
  title: String,
  body: String,
  icon: ImageVector = Icons.Outlined.Explore,
  action: String? = null,
  onAction: () -> Unit = {}
) {
  // Centered column with 12dp gaps. The icon sits in a Mint tile, and the button is shown only
  // when action is non-null.
  Column(
    Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 30.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    Surface(shape = RoundedCornerShape(24.dp), color = Mint) {
      Icon(icon, null, Modifier.padding(23.dp).size(32.dp), tint = Green)
    }
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(body, color = Muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    if (action != null) OutlinedButton(onAction) { Text(action) }
  }
}

@Composable
fun PlaceCard(p: JSONObject, onClick: () -> Unit) {
  // Worked example for the height below: at a font scale of 1.3 the card is 132 × 1.3 = 171.6dp,
  // and at 0.85 it stays 132dp.
  val density = LocalDensity.current
  // Card grows with the user's font scale, never shrinks below the base height
  val height = (132f * density.fontScale.coerceAtLeast(1f)).dp
  Tap(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).border(1.dp, Line, RoundedCornerShape(22.dp)),
    onClick
  ) {
    Row(Modifier.height(height), verticalAlignment = Alignment.CenterVertically) {
      // The photo strip is 108dp wide and fills the row height. It uses the default loader because
      // no api is passed.
      Photo(text(p, "photo_url"), Modifier.width(108.dp).fillMaxHeight().heightIn(min = 120.dp), description = text(p, "name"))
      Column(Modifier.weight(1f).padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // The category label comes from the nested category object and is uppercased.
        Text(text(obj(p, "category"), "name").uppercase(), color = Green, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        Text(text(p, "name"), style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The location falls back from district to address, and then to "Pringsewu" when both are
        // blank.
        Text(
          text(p, "district").ifBlank { text(p, "address").ifBlank { "Pringsewu" } },
          color = Muted,
          style = MaterialTheme.typography.bodyMedium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
          Icon(Icons.Outlined.Star, null, Modifier.size(14.dp), tint = Color(0xFFD6A553))
          // The rating text is shown only when the value is above zero. A missing or non-numeric
          // rating reads as 0.0 through optDouble's fallback, so the card shows "Baru" instead.
          Text(if (p.optDouble("rating", 0.0) > 0) text(p, "rating") else "Baru", style = MaterialTheme.typography.labelSmall)
          // optBoolean defaults to false, so a missing flag hides the badge.
          if (p.optBoolean("verified")) Icon(Icons.Outlined.Verified, null, Modifier.size(13.dp), tint = Green)
          // The weighted spacer pushes the arrow to the far right of the row.
          Spacer(Modifier.weight(1f))
          Icon(Icons.Outlined.ArrowOutward, null, Modifier.size(17.dp), tint = Green)
        }
      }
    }
  }
}

/**
 * Case-insensitive substring checks run in order, and the first match wins. For example, "Toko
 * Makanan" contains "makan", so it gets Restaurant before the toko rule is reached. A name that
 * matches nothing falls to LocationCity.
 */
fun categoryIcon(name: String): ImageVector =
  when {
    name.contains("kuliner", true) || name.contains("makan", true) -> Icons.Outlined.Restaurant
    name.contains("wisata", true) -> Icons.Outlined.Landscape
    name.contains("kost", true) || name.contains("hotel", true) -> Icons.Outlined.Bed
    name.contains("kesehatan", true) || name.contains("apotek", true) -> Icons.Outlined.LocalHospital
    name.contains("sekolah", true) || name.contains("pendidikan", true) -> Icons.Outlined.School
    name.contains("toko", true) || name.contains("umkm", true) -> Icons.Outlined.Storefront
    name.contains("ibadah", true) -> Icons.Outlined.Mosque
    else -> Icons.Outlined.LocationCity
  }

@Composable
fun CategoryTile(c: JSONObject, index: Int, onClick: () -> Unit) {
  // Background cycles through five pastels by position. Index 7 gives 7 % 5 = 2, which is the
  // third color.
  val colors = listOf(Color(0xFFE9F3EA), Color(0xFFFFF0E6), Color(0xFFECECF8), Color(0xFFE5F1F6), Color(0xFFFBEBEE))
  Column(Modifier.width(72.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
    // Clipping comes before the background so the 54dp tile has rounded corners, and Tap makes the
    // whole tile shrink when pressed.
    Tap(Modifier.size(54.dp).clip(RoundedCornerShape(18.dp)).background(colors[index % colors.size]), onClick) {
      Box(Modifier.align(Alignment.Center)) {
        CategoryDrawing(text(c, "name"))
      }
    }
    Spacer(Modifier.height(7.dp))
    // The name is kept to one line and ellipsized to fit the 72dp column.
    Text(text(c, "name"), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
  }
}
