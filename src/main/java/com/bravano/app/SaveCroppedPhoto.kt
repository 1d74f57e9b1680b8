/*
 * Saves the normalized crop region of a bitmap as a JPEG with quality 92 under a unique "crop-"
 * name in the cache directory and returns the file. The caller owns the file, and stale ones are
 * pruned by preparePhotoBitmap.
 */
package com.bravano.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal fun saveCroppedPhoto(image: Bitmap, context: Context, crop: MutableState<Rect>): File {
    val pixels = cropPixels(crop.value, image.width, image.height)
    val cropped =
        Bitmap.createBitmap(
            image,
            pixels.left,
            pixels.top,
            pixels.width(),
            pixels.height(),
        )
    val file = File(context.cacheDir, "crop-${UUID.randomUUID()}.jpg")
    try {
        // check throws if compress reports failure, so a returned file always holds a written
        // JPEG.
        FileOutputStream(file).use { output ->
            check(cropped.compress(Bitmap.CompressFormat.JPEG, 92, output))
        }
    } finally {
        // createBitmap can return the source bitmap itself when the region covers the whole image,
        // so only a distinct copy is recycled, leaving the caller's image usable.
        if (cropped !== image) cropped.recycle()
    }
    return file
}
