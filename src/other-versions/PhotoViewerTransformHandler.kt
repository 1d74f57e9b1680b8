/*
 * Feeds pinch and drag gestures into the same shared zoom and pan state, calling moveImage only
 * while ready is true.
 */
package com.bravano.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class PhotoViewerTransformHandler(
    private val ready: MutableState<Boolean>,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val intrinsic: MutableState<Size>,
    private val viewport: MutableState<IntSize>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both deltas build on current state: zoom 2 with a pinch factor of 1.5 targets 3, and the
        // drag offset adds to the existing pan; centroid and rotation are ignored.
        detectTransformGestures { _, gesturePan, gestureZoom, _ ->
            if (ready.value) moveImage(pan, zoom, intrinsic, viewport, zoom.floatValue * gestureZoom, pan.value + gesturePan)
        }
    }
}
