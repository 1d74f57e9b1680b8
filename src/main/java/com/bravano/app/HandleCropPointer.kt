/*
 * Handles drag gestures for a crop box whose rectangle is stored as fractions of the image bounds.
 * On drag start, the touch point is normalized, and the nearest crop corner within 0.12 becomes
 * the mode ("tl", "tr", "bl", "br"); otherwise the mode is "move". Each drag step then scales the
 * pixel delta by the bounds size and either shifts the whole box or moves that corner's two edges.
 * The bounds, crop and mode states are shared with the caller, and nothing changes until the
 * bounds have a positive width.
 */
package com.bravano.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

// Crop rectangle is kept in coordinates normalized to the image bounds (0..1)
internal suspend fun PointerInputScope.handleCropPointer(
    bounds: MutableState<Rect>,
    crop: MutableState<Rect>,
    mode: MutableState<String>,
) = detectDragGestures(
    onDragStart = { point ->
        if (bounds.value.right - bounds.value.left <= 0f) return@detectDragGestures
        val p = Offset(
            (point.x - bounds.value.left) / (bounds.value.right - bounds.value.left),
            (point.y - bounds.value.top) / (bounds.value.bottom - bounds.value.top),
        )
        mode.value =
            listOf(
                "tl" to crop.value.topLeft,
                "tr" to crop.value.topRight,
                "bl" to crop.value.bottomLeft,
                "br" to crop.value.bottomRight,
            ).minByOrNull { (_, c) -> (c - p).getDistance() }
                ?.takeIf { (_, c) -> (c - p).getDistance() < 0.12f }
                ?.first ?: "move"
    },
    onDrag = { change, drag ->
        change.consume()
        if (bounds.value.right - bounds.value.left <= 0f) return@detectDragGestures
        val dx = drag.x / (bounds.value.right - bounds.value.left)
        val dy = drag.y / (bounds.value.bottom - bounds.value.top)
        crop.value =
            if (mode.value == "move") {
                // Capping left at 1 minus the width keeps the right edge at or below 1. For
                // example, with width 0.4 and left 0.7 plus dx 0.1, left is clamped to 0.6.
                val left = (crop.value.left + dx).coerceIn(0f, 1f - (crop.value.right - crop.value.left))
                val top = (crop.value.top + dy).coerceIn(0f, 1f - (crop.value.bottom - crop.value.top))
                // The width and height are taken from the old rectangle, so a move never resizes
                // the box.
                Rect(left, top, crop.value.right - crop.value.left + left, crop.value.bottom - crop.value.top + top)
            } else {
                // The minimum gap is min(0.03, current width), so a box already narrower than 0.03
                // keeps its width as the gap. This means the clamp range never inverts. For
                // example, with left 0.1, right 0.5 and dx -0.2, left is clamped to 0.
                val left = if (mode.value.endsWith("l")) (crop.value.left + dx).coerceIn(0f, crop.value.right - minOf(0.03f, crop.value.right - crop.value.left)) else crop.value.left
                val top = if (mode.value.startsWith("t")) (crop.value.top + dy).coerceIn(0f, crop.value.bottom - minOf(0.03f, crop.value.bottom - crop.value.top)) else crop.value.top
                // Only the "tr" and "br" modes move the right edge. It stays within the minimum
                // gap of left and never goes past 1.
                val right = if (mode.value.endsWith("r")) (crop.value.right + dx).coerceIn(crop.value.left + minOf(0.03f, crop.value.right - crop.value.left), 1f) else crop.value.right
                val bottom = if (mode.value.startsWith("b")) (crop.value.bottom + dy).coerceIn(crop.value.top + minOf(0.03f, crop.value.bottom - crop.value.top), 1f) else crop.value.bottom
                Rect(left, top, right, bottom)
            }
    },
)
