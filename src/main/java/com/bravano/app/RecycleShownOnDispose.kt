package com.bravano.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

/**
 * The preview may be the same instance as the source image.
 */
internal class RecycleShownOnDispose(
    private val shown: Bitmap,
    private val image: Bitmap,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the derived preview is owned here; the source image is recycled elsewhere.
        if (shown !== image) shown.recycle()
    }
}
