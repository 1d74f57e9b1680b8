/*
 * Saves the cropped photo on the IO dispatcher and reports through Compose state: a file URI goes
 * to onDone, any other failure sets a retry message, and saving is reset in every case.
 */
package com.bravano.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePhotoCrop(
    image: Bitmap,
    context: Context,
    crop: MutableState<Rect>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    onDone: (Uri) -> Unit,
) {
    try {
        val file = withContext(Dispatchers.IO) { saveCroppedPhoto(image, context, crop) }
        onDone(Uri.fromFile(file))
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of showing an error.
        if (e is CancellationException) throw e
        error.value = "Foto belum tersimpan. Coba lagi."
    } finally {
        saving.value = false
    }
}
