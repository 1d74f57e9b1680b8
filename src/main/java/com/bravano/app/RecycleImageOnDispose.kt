/*
 * Compose dispose result that recycles the held bitmap, if any, on disposal.
 */
package com.bravano.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class RecycleImageOnDispose(private val image: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        image?.recycle()
    }
}
