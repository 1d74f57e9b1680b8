/*
 * Turns a picked photo URI into a bitmap, decoding it from the temporary file produced by
 * PhotoUpload.prepare. It also removes "crop-" files in the cache older than one day.
 */
package com.bravano.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

suspend fun preparePhotoBitmap(context: Context, uri: Uri): Bitmap {
    // Remove leftover crop files older than one day
    context.cacheDir
        .listFiles()
        ?.filter { it.name.startsWith("crop-") && it.lastModified() < System.currentTimeMillis() - 86_400_000 }
        ?.forEach { it.delete() }
    val prepared = PhotoUpload.prepare(context, uri)
    return try {
        // decodeFile returns null for unreadable data, which error turns into an
        // IllegalStateException.
        BitmapFactory.decodeFile(prepared.path) ?: error("Foto tidak terbaca")
    } finally {
        // The prepared file is deleted whether or not decoding succeeds.
        prepared.delete()
    }
}
