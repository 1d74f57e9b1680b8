/*
 * Shows a full-screen dialog that pages through a list of image URLs, wrapping around at both
 * ends, and lets the user zoom each image between 1x and 4x by pinching, double-tapping or
 * pressing buttons. Zoom, pan offset, readiness and intrinsic size are remembered per current
 * index, so they reset when the photo changes, while the viewport size persists. Every zoom or pan
 * change goes through setZoom, which clamps the pan against the fitted, scaled image. Gesture
 * handlers are installed only after the image has loaded and reported its size, and the image is
 * drawn fitted and then scaled and shifted by a graphics layer.
 */
package com.bravano.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import kotlin.math.min

@Composable
internal fun PhotoViewerDialog(
  urls: List<String>,
  startIndex: Int,
  api: Api,
  onClose: () -> Unit,
) {
  // An empty list returns before any state is created, so no dialog appears and urls[currentIndex]
  // is never read on an empty list.
  if (urls.isEmpty()) return

  // The start index is clamped into range, so 7 with three URLs gives 2 and -1 gives 0. The state
  // is keyed on urls, so a new list restarts from startIndex.
  var currentIndex by remember(urls) { mutableIntStateOf(startIndex.coerceIn(urls.indices)) }
  // Keyed on currentIndex, so paging resets zoom to 1, offset to zero and readiness to false until
  // the new image's onSuccess fires.
  var zoom by remember(currentIndex) { mutableFloatStateOf(1f) }
  var offset by remember(currentIndex) { mutableStateOf(Offset.Zero) }
  var imageReady by remember(currentIndex) { mutableStateOf(false) }
  var imageSize by remember(currentIndex) { mutableStateOf(Size.Zero) }
  // Not keyed on the index, because the stage size does not depend on which photo is shown.
  var viewportSize by remember { mutableStateOf(IntSize.Zero) }
  val context = LocalContext.current
  val imageLoader = remember(api) { ImageLoaders.get(context, api) }

  // Clamps the zoom to 1x..4x and keeps the pan within the bounds of the scaled image.
  fun setZoom(requested: Float, anchorOffset: Offset = offset) {
    zoom = requested.coerceIn(1f, 4f)
    // This matches ContentScale.Fit. A 2000x1000 image in a 1000x1000 viewport gives min(0.5, 1) =
    // 0.5 and is shown at 1000x500. Until a positive size is known, the scale falls back to 1.
    val fitScale = if (imageSize.width > 0f && imageSize.height > 0f) {
      min(viewportSize.width / imageSize.width, viewportSize.height / imageSize.height)
    } else {
      1f
    }
    val displayedWidth = imageSize.width * fitScale * zoom
    val displayedHeight = imageSize.height * fitScale * zoom
    // Pan may reach at most half the overflow, since graphicsLayer scales about the center. At
    // zoom 2 the 1000x500 image becomes 2000x1000, so maxX is 500 and maxY is 0, which locks
    // vertical pan.
    val maxX = ((displayedWidth - viewportSize.width) / 2f).coerceAtLeast(0f)
    val maxY = ((displayedHeight - viewportSize.height) / 2f).coerceAtLeast(0f)
    offset = Offset(
      x = anchorOffset.x.coerceIn(-maxX, maxX),
      y = anchorOffset.y.coerceIn(-maxY, maxY),
    )
  }

  fun showPrevious() {
    // Adding urls.size before the modulo keeps the result non-negative. From index 0 with three
    // URLs, (0 - 1 + 3) % 3 = 2.
    currentIndex = (currentIndex - 1 + urls.size) % urls.size
  }

  fun showNext() {
    currentIndex = (currentIndex + 1) % urls.size
  }

  // Re-clamps the pan whenever the viewport or the image size changes.
  LaunchedEffect(viewportSize, imageSize) {
    // Passing the current zoom only re-clamps the offset. This runs when onSizeChanged or
    // onSuccess update a size.
    setZoom(zoom)
  }

  Dialog(
    onDismissRequest = onClose,
    properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
  ) {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = Color(0xFF15221D),
      contentColor = Color.White,
    ) {
      Column(
        modifier = Modifier
          .fillMaxSize()
          .safeDrawingPadding(),
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = "Foto ${currentIndex + 1} dari ${urls.size}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
          )
          IconButton(onClick = onClose) {
            closeIcon()
          }
        }

        Box(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .clipToBounds()
            .onSizeChanged { viewportSize = it }
            .testTag("photo-viewer-stage")
            .semantics { stateDescription = "Zoom ${(zoom * 100).toInt()}%" }
            .pointerInput(currentIndex, imageReady) {
              // Both handlers are keyed on imageReady, so they restart once the image loads. Until
              // then, or after an error, the stage takes no gestures.
              if (!imageReady) return@pointerInput
              awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                do {
                  val event = awaitPointerEvent()
                  val pressedPointers = event.changes.filter { it.pressed }
                  // One-finger movement is ignored here, so panning needs two fingers, and
                  // single-finger taps are left to the tap detector below.
                  if (pressedPointers.size >= 2) {
                    val centroid = pressedPointers.fold(Offset.Zero) { total, pointer ->
                      total + pointer.position
                    } / pressedPointers.size.toFloat()
                    val viewportCenter = Offset(viewportSize.width / 2f, viewportSize.height / 2f)
                    val zoomChange = event.calculateZoom()
                    // Scaling the offset by the zoom change and shifting it by
                    // (centroid - center) * (1 - zoomChange) keeps the pinch point steady. For a
                    // centroid 100px right of center and a change of 1.1, the shift is -10px.
                    val anchoredOffset = offset * zoomChange + (centroid - viewportCenter) * (1f - zoomChange)
                    // The first call applies the new zoom with the anchored offset. The second
                    // adds this event's pan to the already clamped offset and clamps again under
                    // the new zoom.
                    setZoom(zoom * zoomChange, anchoredOffset)
                    setZoom(zoom, offset + event.calculatePan())
                    // Consuming the changes keeps the pinch from also reaching the tap detector.
                    event.changes.forEach { it.consume() }
                  }
                } while (event.changes.any { it.pressed })
              }
            }
            .pointerInput(currentIndex, imageReady) {
              if (!imageReady) return@pointerInput
              // A double tap toggles between views. Above 1.2x it returns to 1x centered;
              // otherwise it zooms to 2.5x around the tapped point.
              detectTapGestures(
                onDoubleTap = {
                  val requestedZoom = if (zoom > 1.2f) 1f else 2.5f
                  val anchoredOffset = if (requestedZoom > 1f) {
                    // The offset is scaled by new / old and shifted by (center - tap) * (new - old)
                    // / old. A tap 200px left of center going from 1x to 2.5x gives
                    // 200 * 1.5 / 1 = 300px, and setZoom still clamps the result.
                    val centerX = viewportSize.width / 2f
                    val centerY = viewportSize.height / 2f
                    offset * (requestedZoom / zoom) + Offset(
                      (centerX - it.x) * (requestedZoom - zoom) / zoom,
                      (centerY - it.y) * (requestedZoom - zoom) / zoom,
                    )
                  } else {
                    // Zooming back to 1x recenters the image, because at 1x the fitted image
                    // cannot overflow.
                    Offset.Zero
                  }
                  setZoom(requestedZoom, anchoredOffset)
                },
              )
            },
          contentAlignment = Alignment.Center,
        ) {
          // onSuccess records the drawable's intrinsic size and sets imageReady, which enables the
          // gestures and zoom buttons. onError clears imageReady. A drawable reporting a
          // non-positive size leaves setZoom using a fit scale of 1.
          SubcomposeAsyncImage(
            model = ImageRequest.Builder(context)
              .data(urls[currentIndex])
              .build(),
            contentDescription = "Foto diperbesar ${currentIndex + 1}",
            imageLoader = imageLoader,
            modifier = Modifier
              .fillMaxSize()
              .graphicsLayer {
                // The scale is applied after ContentScale.Fit layout, which is why setZoom
                // multiplies fitScale by zoom.
                scaleX = zoom
                scaleY = zoom
                translationX = offset.x
                translationY = offset.y
              },
            loading = { loadingContent() },
            error = { errorContent() },
            onSuccess = { result ->
              val drawable = result.result.drawable
              imageSize = Size(
                drawable.intrinsicWidth.toFloat(),
                drawable.intrinsicHeight.toFloat(),
              )
              imageReady = true
            },
            onError = { imageReady = false },
            contentScale = ContentScale.Fit,
          )
        }

        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.SpaceBetween,
        ) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Paging is disabled when there is only one photo, because wrapping would just show
            // the same image.
            IconButton(onClick = ::showPrevious, enabled = urls.size > 1) {
              previousIcon()
            }
            Text(
              "${currentIndex + 1}/${urls.size}",
              style = MaterialTheme.typography.labelMedium,
            )
            IconButton(onClick = ::showNext, enabled = urls.size > 1) {
              nextIcon()
            }
          }
          Row(verticalAlignment = Alignment.CenterVertically) {
            // The buttons step zoom by 0.5, and setZoom clamps any step that would pass 1x or 4x.
            // Each button is disabled at its limit.
            IconButton(
              onClick = { setZoom(zoom - 0.5f) },
              enabled = imageReady && zoom > 1f,
            ) {
              zoomOutIcon()
            }
            // The percentage label doubles as a reset control, returning to 1x centered.
            TextButton(
              onClick = { setZoom(1f, Offset.Zero) },
              enabled = imageReady,
            ) {
              Text("${(zoom * 100).toInt()}%", color = Color.White)
            }
            IconButton(onClick = { setZoom(zoom + 0.5f) }, enabled = imageReady && zoom < 4f) {
              zoomInIcon()
            }
          }
        }
        Text(
          text = "Cubit atau ketuk dua kali untuk zoom",
          modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(bottom = 12.dp),
          color = Color(0xFFB8CEC1),
          style = MaterialTheme.typography.labelSmall,
        )
      }
    }
  }
}

// The viewer's small parts: icons on the dark stage and the image's loading and error slots.
@Composable
private fun closeIcon() = Icon(Icons.Outlined.Close, "Tutup", tint = Color.White)

@Composable
private fun previousIcon() = Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Foto sebelumnya", tint = Color.White)

@Composable
private fun nextIcon() = Icon(Icons.AutoMirrored.Outlined.ArrowForward, "Foto berikutnya", tint = Color.White)

@Composable
private fun zoomOutIcon() = Icon(Icons.Outlined.ZoomOut, "Perkecil", tint = Color.White)

@Composable
private fun zoomInIcon() = Icon(Icons.Outlined.ZoomIn, "Perbesar", tint = Color.White)

@Composable
private fun loadingContent() {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = Color.White)
  }
}

@Composable
private fun errorContent() {
  Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Icon(Icons.Outlined.BrokenImage, null, Modifier.size(40.dp), tint = Color(0xFFB8CEC1))
    Text("Foto belum bisa dimuat", color = Color(0xFFB8CEC1), style = MaterialTheme.typography.bodyMedium)
  }
}
