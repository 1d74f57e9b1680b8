/*
 * Draws a slippy map in Compose from raster tiles and overlays a tappable pin for each place whose
 * JSON carries valid latitude and longitude. The view is held as a centre in normalised Web
 * Mercator coordinates (0..1 on each axis) plus a fractional zoom. Each recomposition turns that
 * state into pixel offsets for tiles and markers. Pinch, pan and the +/- buttons update the state.
 * When `onPick` is given, a fixed centre pin is shown and every centre change is reported back as
 * latitude and longitude. A tile load error shows a retry button that forces all tiles to be
 * requested again.
 */
package com.bravano.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan

import org.json.JSONObject

// The system property bravano.tile.host points the map at another tile server (the tests and the
// start use the stub server's).
private val defaultTileHost: String get() = System.getProperty("bravano.tile.host", "https://tile.openstreetmap.org")

/**
 * Maps longitude linearly onto 0..1, so -180 gives 0, 0 gives 0.5 and 180 gives 1.
 */
private fun worldX(lng: Double): Double = (lng + 180) / 360

/**
 * Web Mercator y, where 0 is the top edge and 1 is the bottom edge. Latitude is clamped to
 * ±85.0511 so the result stays inside 0..1; latitude 0 gives 0.5.
 */
private fun worldY(lat: Double): Double {
    val radians = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
    return (1 - asinh(tan(radians)) / PI) / 2
}

@Composable
fun NativePlaceMap(
    places: List<JSONObject>,
    tileHost: String = defaultTileHost,
    pickerCenter: Pair<Double, Double>? = null,
    onPick: ((Double, Double) -> Unit)? = null,
    onPlace: (String) -> Unit,
) {
    // Centre and zoom use rememberSaveable, so the view survives configuration changes. The
    // default centre is built from the given longitude and latitude.
    var centerX by rememberSaveable { mutableDoubleStateOf(worldX(104.974)) }
    var centerY by rememberSaveable { mutableDoubleStateOf(worldY(-5.358)) }
    var zoom by rememberSaveable { mutableDoubleStateOf(12.0) }
    var retry by remember { mutableIntStateOf(0) }
    // Keyed on the view and on `retry`, so any pan, zoom or retry creates a fresh `false`. The
    // error button then hides until another tile fails.
    var failed by remember(centerX, centerY, zoom, retry) { mutableStateOf(false) }
    val context = LocalContext.current
    val density = LocalDensity.current
    // Lets the effect below call the newest callback without restarting when the caller passes a
    // new lambda.
    val onPickState by rememberUpdatedState(onPick)

    // The pair is read as (latitude, longitude). A new non-null value recentres the map at
    // street-level zoom 16.
    LaunchedEffect(pickerCenter) {
        if (pickerCenter != null) {
            centerX = worldX(pickerCenter.second)
            centerY = worldY(pickerCenter.first)
            zoom = 16.0
        }
    }
    // Also runs on first composition, so the picker learns the starting centre. The latitude comes
    // from the inverse Mercator formula; centerY 0.5 gives 0° and centerX 0.5 gives longitude 0.
    LaunchedEffect(centerX, centerY) {
        onPickState?.let {
            val latitude = Math.toDegrees(atan(sinh((1 - 2 * centerY) * PI)))
            it(latitude, centerX * 360 - 180)
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(340.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Mist),
    ) {
        // Tiles come from the integer level and are stretched by the fractional part. For zoom
        // 12.5, level is 12, count is 4096 tiles per side, and scale is 256 dp × √2 in pixels.
        // mapSize equals 256 dp × 2^zoom, and left/top are the viewport's top-left corner in map
        // pixels.
        val level = floor(zoom).toInt()
        val count = 1 shl level
        val tileSize = with(density) { 256.dp.toPx() }
        val scale = tileSize * 2.0.pow(zoom - level)
        val mapSize = count * scale
        val viewportWidth = constraints.maxWidth
        val viewportHeight = constraints.maxHeight
        val left = centerX * mapSize - viewportWidth / 2.0
        val top = centerY * mapSize - viewportHeight / 2.0

        Box(
            Modifier
                .fillMaxSize()
                .testTag("map-pan-area")
                .pointerInput(Unit) {
                    // Zoom around the gesture centroid, then apply the pan.
                    detectTransformGestures { centroid, pan, gestureZoom, _ ->
                        val oldWorld = 256.dp.toPx() * 2.0.pow(zoom)
                        // Adds log2 of the gesture factor, so a pinch that doubles the distance
                        // adds one level. The result is clamped to the same 4..19 range as the
                        // buttons.
                        val next = (zoom + log2(gestureZoom.toDouble())).coerceIn(4.0, 19.0)
                        val newWorld = 256.dp.toPx() * 2.0.pow(next)
                        val dx = centroid.x - size.width / 2.0
                        val dy = centroid.y - size.height / 2.0
                        // Keeps the world point under the centroid fixed while zooming, then moves
                        // it by the pan. The point is centerX + dx/oldWorld before the change, and
                        // the new centre is offset from it by (dx + pan.x)/newWorld.
                        centerX = (centerX + dx / oldWorld - (pan.x + dx) / newWorld).coerceIn(0.0, 1.0)
                        centerY = (centerY + dy / oldWorld - (dy + pan.y) / newWorld).coerceIn(0.0, 1.0)
                        zoom = next
                    }
                },
        ) {
            // Keyed by URL and retry count so a retry recreates each tile.
            for (tileX in floor(left / scale).toInt()..floor((left + viewportWidth - 1) / scale).toInt()) {
                for (tileY in floor(top / scale).toInt()..floor((top + viewportHeight - 1) / scale).toInt()) {
                    // Rows outside the map are skipped. Columns instead wrap through `mod` below,
                    // so the world repeats sideways.
                    if (tileY !in 0 until count) continue
                    val url = "$tileHost/$level/${tileX.mod(count)}/$tileY.png"
                    key(url, retry) {
                        val request = remember(url) {
                            ImageRequest.Builder(context)
                                .data(url)
                                .setHeader("User-Agent", "PlaceGuide/0.2.1 Android (+https://placeguide.example)")
                                .build()
                        }
                        // The offset is read in a lambda during layout. Unbounded wrapContentSize
                        // lets a tile keep its full size when it hangs past the box edges.
                        Box(Modifier.offset {
                            IntOffset((tileX * scale - left).roundToInt(), (tileY * scale - top).roundToInt())
                        }.wrapContentSize(align = Alignment.TopStart, unbounded = true)) {
                            AsyncImage(
                                model = request,
                                contentDescription = null,
                                modifier = Modifier
                                    .testTag("tile:$url")
                                    .size(with(density) { ceil(scale).toFloat().toDp() }),
                                onError = { failed = true },
                                contentScale = ContentScale.FillBounds,
                            )
                        }
                    }
                }
            }
            // `optDouble` yields NaN for a missing or non-numeric field, and `isFinite` drops
            // those places. The latitude bound matches the clamp in worldY.
            places.forEach { place ->
                val latitude = place.optDouble("latitude")
                val longitude = place.optDouble("longitude")
                if (!latitude.isFinite() || !longitude.isFinite() || abs(latitude) > 85.0511 || abs(longitude) > 180.0) return@forEach
                val x = worldX(longitude) * mapSize - left
                val y = worldY(latitude) * mapSize - top
                // Only places inside the viewport get a marker. The offset centres the 40 dp
                // button horizontally on the point and lifts it 30 dp, so most of the button sits
                // above the point.
                if (x in 0.0..viewportWidth.toDouble() && y in 0.0..viewportHeight.toDouble()) {
                    IconButton(
                        onClick = { onPlace(place.text("slug")) },
                        modifier = Modifier
                            .offset { IntOffset(x.roundToInt() - 20.dp.roundToPx(), y.roundToInt() - 30.dp.roundToPx()) }
                            .size(40.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Place,
                            contentDescription = place.text("name"),
                            tint = Green,
                        )
                    }
                }
            }
        }
        // The centre pin is raised by half its 36 dp height, so its bottom edge marks the picked
        // point.
        if (onPick != null) {
            Icon(
                Icons.Filled.Place,
                contentDescription = "Titik terpilih",
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-18).dp)
                    .size(36.dp),
                tint = Green,
            )
        }
        Row(
            Modifier
                .align(Alignment.TopStart)
                .padding(6.dp)
                .background(Mist, RoundedCornerShape(12.dp)),
        ) {
            // Buttons step by whole levels but keep any fractional part left by a pinch.
            TextButton(onClick = { zoom = (zoom + 1).coerceAtMost(19.0) }) { Text("+") }
            TextButton(onClick = { zoom = (zoom - 1).coerceAtLeast(4.0) }) { Text("-") }
        }
        // Incrementing `retry` changes every tile key and the key of `failed`, so all tiles reload
        // and the button disappears.
        if (failed) {
            TextButton(
                onClick = { retry += 1 },
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Mist),
            ) { Text("Ulangi") }
        }
        // A bottom-corner attribution for the map data, shown as a link.
        TextButton(
            onClick = { openLink(context, "https://www.openstreetmap.org/copyright") },
            modifier = Modifier.align(Alignment.BottomEnd).background(Mist),
        ) {
            Text("OpenStreetMap contributors", style = MaterialTheme.typography.labelMedium)
        }
    }
}
