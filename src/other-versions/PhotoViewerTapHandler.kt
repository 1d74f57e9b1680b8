/*
 * Maps a double tap onto the shared photo-viewer state. Once ready is true, it asks moveImage for
 * a new zoom with Offset.Zero as the pan; taps before that do nothing.
 */
package com.bravano.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class PhotoViewerTapHandler(
    private val ready: MutableState<Boolean>,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val intrinsic: MutableState<Size>,
    private val viewport: MutableState<IntSize>
) : PointerInputEventHandler {
    /**
     * The target is chosen from zoom as read at tap time: at 1.0 or below it becomes 2.5, and at,
     * say, 1.2 it drops back to 1.
     */
    override suspend fun PointerInputScope.invoke() {
        // Double tap toggles between the fitted view and a 2.5x zoom
        detectTapGestures(onDoubleTap = {
            if (ready.value) moveImage(pan, zoom, intrinsic, viewport, if (zoom.floatValue > 1f) 1f else 2.5f, Offset.Zero)
        })
    }
}
