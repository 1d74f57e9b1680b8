/*
 * Turns a numeric weather code into one of five Indonesian labels and uses that label both for the
 * accessibility text and to choose what a small canvas illustration draws. WeatherDetails reads
 * fields from a JSONObject, formats the observation time in the device zone, and shows the values
 * in a scrollable dialog. The dialog's buttons hand control back through onDismiss and onRefresh
 * or open attribution links. WeatherArtwork draws sun, cloud, rain or snow from one repeating
 * phase between 0 and 1, which is fixed at 0.3 when motion is off, and drawCloud supplies the
 * cloud shape for every label except "Cerah".
 */
package com.bravano.app

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

/**
 * Checks run in order, so the first matching branch wins, and any code not listed falls to
 * "Berawan", including the -1 used when weather_code is absent. For example, 81 lies in 80..82 and
 * gives "Hujan", while 3 matches nothing and gives "Berawan".
 */
internal fun weatherKind(code: Int): String = when {
    code == 0 -> "Cerah"
    code == 1 || code == 2 -> "Cerah berawan"
    code in 51..67 || code in 80..82 || code in 95..99 -> "Hujan"
    code in 71..77 || code == 85 || code == 86 -> "Salju"
    else -> "Berawan"
}

@Composable
internal fun WeatherDetails(
    data: JSONObject,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    animate: Boolean = true
) {
    val context = LocalContext.current
    val observedAt = data.text("observed_at")
    // Keyed on observedAt, so parsing and formatting rerun only when that string changes. Any
    // value Instant.parse rejects yields an empty string, which hides the time line below.
    val formattedTime = remember(observedAt) {
        runCatching {
            Instant.parse(observedAt)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm z", Locale.forLanguageTag("id-ID")))
        }.getOrDefault("")
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = Color.White,
            tonalElevation = 0.dp
        ) {
            // heightIn caps the column at 84% of the screen height in dp, so an 800 dp screen
            // stops it at 672 dp and verticalScroll handles the rest. Because padding comes after
            // the scroll modifier, the padding scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.84f).dp)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Cuaca di lokasimu", color = Ink, style = MaterialTheme.typography.titleLarge)
                // A missing or non-numeric weather_code becomes -1, which weatherKind maps to the
                // plain cloud drawing.
                WeatherArtwork(data.optInt("weather_code", -1), animate)
                // A missing temperature falls back to 0.0 and shows as 0°C. roundToInt rounds
                // halves upward, so 23.5 is shown as 24.
                Text(
                    "${data.optDouble("temperature_c", 0.0).roundToInt()}°C",
                    color = Ink,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Poppins,
                    lineHeight = 44.sp
                )
                Text(data.text("description"), color = Ink, style = MaterialTheme.typography.titleMedium)
                Text(data.text("location"), color = Muted, style = MaterialTheme.typography.bodyMedium)
                if (formattedTime.isNotBlank()) Text("Perkiraan $formattedTime", color = Muted, style = MaterialTheme.typography.labelSmall)
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Line)
                // Each link handler is remembered per context and data, so the lambda keeps its
                // identity across recompositions, and a new JSONObject instance creates fresh
                // handlers.
                TextButton(
                    onClick = remember(context, data) { { openLink(context, data.text("attribution_url")) } },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) { Text("Sumber data cuaca", color = Muted, style = MaterialTheme.typography.labelSmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = remember(context, data) { { openLink(context, data.text("license_url")) } },
                        contentPadding = PaddingValues(4.dp)
                    ) { Text("Lisensi data", color = Green, style = MaterialTheme.typography.labelSmall) }
                    TextButton(
                        onClick = remember(context, data) { { openLink(context, data.text("location_attribution_url")) } },
                        contentPadding = PaddingValues(4.dp)
                    ) { Text("Sumber lokasi", color = Green, style = MaterialTheme.typography.labelSmall) }
                }
                // Refresh only calls onRefresh, and the dialog itself neither closes nor reloads
                // anything.
                Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text("Muat ulang cuaca") }
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Tutup") }
            }
        }
    }
}

@Composable
internal fun WeatherArtwork(code: Int, animate: Boolean = true) {
    val kind = weatherKind(code)
    val context = LocalContext.current
    // Motion stays off when the system animator scale is zero.
    val systemAnimationOn = remember(animate) {
        animate && runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) > 0f
        }.getOrDefault(true)
    }
    // phase runs linearly from 0 to 1 every 2.2 seconds and then restarts. With motion off it
    // stays at 0.3, which tilts the sun rays by 27 degrees and freezes rain or snow at one frame.
    val phase = if (systemAnimationOn) {
        rememberInfiniteTransition(label = "Gerak cuaca")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(2_200, easing = LinearEasing)), label = "Siklus cuaca").value
    } else 0.3f
    Canvas(
        Modifier
            .size(width = 132.dp, height = 90.dp)
            .semantics { contentDescription = "Ilustrasi $kind" }
    ) {
        // Scale factor relative to the 132-unit design width, so every offset below is in design
        // units. At 132.dp on a density-2 screen the width is 264 px and s is 2.
        val s = size.width / 132f
        // These checks compare against the exact labels returned by weatherKind, so renaming a
        // label there silently drops its drawing here.
        val rain = kind == "Hujan"
        val snow = kind == "Salju"
        if (kind == "Cerah" || kind == "Cerah berawan") {
            // The sun is centred for "Cerah" and moves left to 36% of the width for "Cerah
            // berawan", so the cloud drawn next covers its right side.
            val center = Offset(size.width * if (kind == "Cerah") 0.5f else 0.36f, size.height * 0.44f)
            // One cycle turns the rays 90 degrees, a multiple of their 45-degree spacing, so the
            // jump from phase 1 back to 0 shows no visible step.
            withTransform({ rotate(phase * 90f, center) }) {
                // Eight rays each run from 27 to 34 units out from the centre. The disc drawn
                // afterwards has radius 20, which leaves a gap before each ray.
                repeat(8) { index ->
                    rotate(index * 45f, center) {
                        drawLine(
                            color = Color(0xFFF1B64E),
                            start = center + Offset(0f, -27f * s),
                            end = center + Offset(0f, -34f * s),
                            strokeWidth = 3f * s,
                            cap = StrokeCap.Round
                        )
                    }
                }
            }
            drawCircle(Color(0xFFFFCF68), 20f * s, center)
        }
        if (kind != "Cerah") {
            // Only plain clouds drift, swinging up to 4 units each way with one sine period per
            // cycle. Rain and snow keep the cloud still so the drops stay under it.
            val drift = if (rain || snow) 0f else sin(phase * 2 * PI).toFloat() * 4f * s
            val cloud = Offset(size.width * 0.53f + drift, size.height * 0.42f)
            drawCloud(cloud, s, Color(if (rain) 0xFF9CB4AE else 0xFFC7DFD4))
            // Five drops sit at x offsets -24, -12, 0, 12 and 24 units, each 0.19 of a cycle
            // behind the previous one and wrapped by % 1; at phase 0.9, for example, drop 1 has
            // fall 0.09. Each drop falls 26 units from 20 units below the cloud centre while its
            // alpha fades from 0.85 to 0.
            if (rain || snow) repeat(5) { index ->
                val fall = (phase + index * 0.19f) % 1f
                val x = cloud.x + (index - 2) * 12f * s
                val y = cloud.y + 20f * s + fall * 26f * s
                val fade = (1f - fall) * 0.85f
                if (snow) drawCircle(Color.White.copy(alpha = fade), 2.5f * s, Offset(x, y))
                else drawLine(Color(0xFF5597BC).copy(alpha = fade), Offset(x, y), Offset(x - 3f * s, y + 7f * s), 2f * s, StrokeCap.Round)
            }
        }
    }
}

/**
 * Three overlapping circles form the puffed top and a 72 by 20 rounded rectangle forms the flat
 * base, all multiplied by scale. The shape spans about -32 to 43 units across and -31 to 20 units
 * down from center.
 */
private fun DrawScope.drawCloud(center: Offset, scale: Float, color: Color) {
    drawCircle(color, radius = 17f * scale, center = center + Offset(-15f * scale, 0f))
    drawCircle(color, radius = 23f * scale, center = center + Offset(5f * scale, -8f * scale))
    drawCircle(color, radius = 16f * scale, center = center + Offset(27f * scale, 1f * scale))
    drawRoundRect(
        color = color,
        topLeft = center + Offset(-30f * scale, 0f),
        size = Size(72f * scale, 20f * scale),
        cornerRadius = CornerRadius(10f * scale, 10f * scale)
    )
}
