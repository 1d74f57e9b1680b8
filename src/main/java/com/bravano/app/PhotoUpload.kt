/*
 * Turns a picked image into a size-limited JPEG in the app cache, and builds a multipart form from
 * such files. prepare runs on the IO dispatcher: it reads only the image bounds, decodes a
 * power-of-two downsample, applies the EXIF orientation, scales the long edge to a
 * memory-dependent limit, then compresses at falling quality. Each replaced bitmap is recycled at
 * once, and a failed output file is deleted. body adds the plain fields first, then the files that
 * prepare returned.
 */
package com.bravano.app

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object PhotoUpload {
    suspend fun prepare(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass decodes no pixels; it only fills outWidth and outHeight so the sample size is
        // chosen before pixel memory is spent.
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) {
            "Foto tidak dapat dibaca. Pilih gambar lain."
        }
        val memory = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only devices that are not low-RAM and report a memory class above 128 get a 1600 px long
        // edge, with a 2400 source cap; all others get 1024 and 1536.
        val maxLongEdge = if (!memory.isLowRamDevice && memory.memoryClass > 128) 1600 else 1024
        val maxSourceEdge = if (maxLongEdge == 1024) 1536 else 2400
        // Downsample in powers of two so the decoded source stays within maxSourceEdge.
        var sampleSize = 1
        // Example: 4000x3000 with a 2400 cap gives 4000/1 > 2400, so sampleSize becomes 2 and the
        // decode is about 2000x1500.
        while (
            bounds.outWidth / sampleSize > maxSourceEdge ||
            bounds.outHeight / sampleSize > maxSourceEdge
        ) {
            sampleSize *= 2
        }
        val decoded = resolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(
                it,
                null,
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            )
        } ?: error("Foto tidak dapat diproses.")
        var image = decoded
        try {
            // A third stream is opened for EXIF; if the resolver gives no stream, the orientation
            // falls back to normal.
            val orientation = resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
            val matrix = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        postRotate(90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        postRotate(270f)
                        postScale(-1f, 1f)
                    }
                }
            }
            val rotated = Bitmap.createBitmap(
                image,
                0,
                0,
                image.width,
                image.height,
                matrix,
                true,
            )
            // With an identity matrix createBitmap can return the same bitmap, so the old one is
            // recycled only when a new one was made.
            if (rotated !== image) {
                image.recycle()
                image = rotated
            }
            // Continuing the example, 1600/2000 gives 0.8, so 2000x1500 becomes 1600x1200; images
            // already within the limit keep scale 1 and are not copied.
            val scale = minOf(
                1f,
                maxLongEdge.toFloat() / maxOf(image.width, image.height),
            )
            if (scale < 1f) {
                val scaled = Bitmap.createScaledBitmap(
                    image,
                    (image.width * scale).toInt().coerceAtLeast(1),
                    (image.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
                image.recycle()
                image = scaled
            }
            val destination = File(context.cacheDir, "upload-${UUID.randomUUID()}.jpg")
            try {
                // Step the JPEG quality down until the file is small enough.
                for (quality in listOf(88, 80, 72)) {
                    destination.outputStream().use { output ->
                        check(image.compress(Bitmap.CompressFormat.JPEG, quality, output))
                    }
                    // The file is rewritten on each pass; the loop stops at the first quality
                    // under 900,000 bytes, otherwise the quality-72 result stays.
                    if (destination.length() < 900_000) break
                }
                // At 3,000,000 bytes or more the photo is rejected; the catch below deletes the
                // file and the outer catch recycles the bitmap.
                require(destination.length() < 3_000_000) { "Foto masih terlalu besar." }
                image.recycle()
                destination
            } catch (e: Exception) {
                destination.delete()
                throw e
            }
        } catch (e: Throwable) {
            image.recycle()
            throw e
        }
    }

    fun body(
        fields: Map<String, String>,
        photos: List<File>,
        field: String = "photos[]",
    ): MultipartBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .apply {
            fields.forEach { (name, value) -> addFormDataPart(name, value) }
            // Every photo uses the same part name, so they arrive as a list under field, each
            // typed image/jpeg with its file name.
            photos.forEach { photo ->
                addFormDataPart(
                    field,
                    photo.name,
                    photo.asRequestBody("image/jpeg".toMediaType()),
                )
            }
        }
        .build()
}
