package com.bravano.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the system photo picker (one image, or up to maxSelection), then shows each picked image
 * in turn in a full-screen crop dialog. onPicked gets the cropped JPEG files, in picking order,
 * once the last one is cropped; "Batal" drops the whole selection and onPicked is not called.
 */
@Composable
fun rememberCropPicker(maxSelection: Int = 1, onPicked: (List<Uri>) -> Unit): () -> Unit {
    val picked by rememberUpdatedState(onPicked)
    // The images still to crop, and the files cropped from them so far.
    var queue by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var cropped by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Both contracts take the same request, so either launcher fits one type.
    val launcher: ActivityResultLauncher<PickVisualMediaRequest> =
        if (maxSelection > 1) {
            rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxSelection)) {
                queue = it
                cropped = emptyList()
            }
        } else {
            rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
                queue = listOfNotNull(it)
                cropped = emptyList()
            }
        }
    if (cropped.size < queue.size) {
        // Keyed on the position, so every image starts with a fresh crop rectangle.
        key(queue, cropped.size) {
            CropDialog(
                queue[cropped.size],
                if (queue.size > 1) "Potong foto ${cropped.size + 1} dari ${queue.size}" else "Potong foto",
                onCancel = { queue = emptyList() },
            ) { file ->
                cropped = cropped + file
                if (cropped.size == queue.size) {
                    picked(cropped)
                    queue = emptyList()
                }
            }
        }
    }
    return remember(launcher) {
        { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
}

/**
 * Turns a crop rectangle normalized to the image (0..1, as handleCropPointer keeps it) into pixel
 * bounds inside a w×h image, at least one pixel wide and high.
 */
internal fun cropPixels(rect: Rect, w: Int, h: Int): android.graphics.Rect {
    val left = (rect.left * w).roundToInt().coerceIn(0, w - 1)
    val top = (rect.top * h).roundToInt().coerceIn(0, h - 1)
    return android.graphics.Rect(
        left,
        top,
        (rect.right * w).roundToInt().coerceIn(left + 1, w),
        (rect.bottom * h).roundToInt().coerceIn(top + 1, h),
    )
}

@Composable
private fun CropDialog(uri: Uri, title: String, onCancel: () -> Unit, onDone: (Uri) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var image by remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // The whole image is selected at first; bounds is where the image is drawn on screen.
    val crop = remember { mutableStateOf(Rect(0f, 0f, 1f, 1f)) }
    val bounds = remember { mutableStateOf(Rect.Zero) }
    val mode = remember { mutableStateOf("move") }
    LaunchedEffect(uri) {
        try {
            image = withContext(Dispatchers.IO) { preparePhotoBitmap(context, uri) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = e.message ?: "Foto tidak terbaca"
        }
    }
    DisposableEffect(image) { RecycleImageOnDispose(image) }
    // While saving, the image is still being read, so the dialog can't be closed.
    Dialog({ if (!saving.value) onCancel() }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF15221D), contentColor = Color.White) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text("Geser kotak atau sudutnya untuk memotong.", color = Color(0xFFB8CEC1), style = MaterialTheme.typography.labelSmall)
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    val source = image
                    if (source == null) {
                        if (error.value == null) CircularProgressIndicator(color = Green)
                    } else {
                        // The preview is at most 1280 px on its long edge; a smaller image is shown
                        // as it is.
                        val shown = remember(source) {
                            val scale = minOf(1f, 1280f / maxOf(source.width, source.height))
                            if (scale < 1f) Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true) else source
                        }
                        DisposableEffect(shown) { RecycleShownOnDispose(shown, source) }
                        val picture = remember(shown) { shown.asImageBitmap() }
                        Canvas(
                            Modifier.fillMaxSize().testTag("crop-area")
                                .onSizeChanged { size ->
                                    // Fitted like ContentScale.Fit and centred.
                                    val scale = minOf(size.width / picture.width.toFloat(), size.height / picture.height.toFloat())
                                    val left = (size.width - picture.width * scale) / 2f
                                    val top = (size.height - picture.height * scale) / 2f
                                    bounds.value = Rect(left, top, left + picture.width * scale, top + picture.height * scale)
                                }
                                .pointerInput(Unit) { handleCropPointer(bounds, crop, mode) },
                        ) {
                            val b = bounds.value
                            val c = crop.value
                            drawImage(
                                picture,
                                dstOffset = IntOffset(b.left.roundToInt(), b.top.roundToInt()),
                                dstSize = IntSize(b.width.roundToInt(), b.height.roundToInt()),
                            )
                            val r = Rect(b.left + c.left * b.width, b.top + c.top * b.height, b.left + c.right * b.width, b.top + c.bottom * b.height)
                            // Everything outside the crop is dimmed.
                            clipRect(r.left, r.top, r.right, r.bottom, ClipOp.Difference) {
                                drawRect(Color.Black.copy(alpha = .55f), b.topLeft, b.size)
                            }
                            drawRect(Color.White, r.topLeft, Size(r.width, r.height), style = Stroke(2.dp.toPx()))
                            listOf(r.topLeft, r.topRight, r.bottomLeft, r.bottomRight).forEach { corner: Offset ->
                                drawCircle(Color.White, 7.dp.toPx(), corner)
                            }
                        }
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onCancel, Modifier.weight(1f), enabled = !saving.value, shape = RoundedCornerShape(16.dp)) {
                        Text("Batal", color = Color.White)
                    }
                    Button(
                        {
                            val source = image ?: return@Button
                            saving.value = true
                            error.value = null
                            scope.launch { savePhotoCrop(source, context, crop, error, saving, onDone) }
                        },
                        Modifier.weight(1f),
                        enabled = image != null && !saving.value,
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Text(if (saving.value) "Menyimpan…" else "Pakai foto")
                    }
                }
            }
        }
    }
}
