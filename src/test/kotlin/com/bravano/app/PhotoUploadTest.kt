/*
 * Checks PhotoUpload.prepare against synthetic JPEGs: each test writes a two-colour image into the
 * cache directory, runs prepare on its file Uri, decodes the file it returns and deletes it, then
 * asserts on sizes or pixel colours. The shadowed ActivityManager's memory class and low-RAM flag
 * are set before prepare runs, because the expected output sizes depend on them. Native graphics
 * mode makes real pixel data available for the colour checks.
 */
package com.bravano.app

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoUploadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Robolectric shadow of the ActivityManager; the tests change its memory class and low-RAM
     * flag between calls, and each change shifts the expected edge limits.
     */
    private val device = shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

    /** A w×h JPEG, red on its left half and blue on its right half. */
    private fun jpeg(w: Int, h: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): Uri {
        // The nanoTime suffix gives every source its own name, so several images in one test never
        // overwrite each other.
        val file = File(context.cacheDir, "source-${System.nanoTime()}.jpg")
        val image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Paints the right half blue over the red fill; with a width of 600 the split is at x =
        // 300.
        Canvas(image).drawRect(w / 2f, 0f, w.toFloat(), h.toFloat(), Paint().apply { color = Color.BLUE })
        file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The tag is written only after compress has produced the file, and only for non-normal
        // orientations.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation")
            saveAttributes()
        }
        return Uri.fromFile(file)
    }

    /**
     * prepare suspends, so runBlocking waits for it; the returned file is deleted right after
     * decoding so prepared files do not pile up in the cache.
     */
    private fun prepared(uri: Uri): Bitmap = runBlocking { PhotoUpload.prepare(context, uri) }.let { file ->
        BitmapFactory.decodeFile(file.path).also { file.delete() }
    }

    private fun size(uri: Uri) = prepared(uri).let { it.width to it.height }

    @Test
    fun prepareSamplesByPowersOfTwoAndCapsTheLongEdgeByTheDevice() {
        // An ordinary device: output edge 1024, source edge 1536.
        device.setMemoryClass(128)
        // 4000 exceeds the 1536 source edge, 4000/2 = 2000 still does, and 4000/4 = 1000 fits;
        // 1000 is under 1024, so no scaling follows.
        assertEquals(1000 to 750, size(jpeg(4000, 3000)))  // sampled by 4, not scaled
        // 3000/2 = 1500 fits under 1536 but exceeds 1024, so it is scaled by 1024/1500, and the
        // height 500 becomes 341.
        assertEquals(1024 to 341, size(jpeg(3000, 1000)))  // sampled by 2 to 1500, scaled to 1024
        assertEquals(800 to 600, size(jpeg(800, 600)))  // never enlarged
        // A roomy device: output edge 1600, source edge 2400.
        device.setMemoryClass(256)
        // 2400 equals the source edge, so it is not sampled; it is scaled by 1600/2400, and 1200
        // becomes 800.
        assertEquals(1600 to 800, size(jpeg(2400, 1200)))  // not sampled, scaled
        // 3000/2 = 1500 fits both the 2400 source edge and the 1600 output edge, so no scaling
        // follows.
        assertEquals(1500 to 1000, size(jpeg(3000, 2000)))  // sampled by 2
        // A low-RAM device stays at 1024 whatever its memory class.
        device.setIsLowRamDevice(true)
        // The memory class is still 256 here, yet the long edge ends at 1024 and the height
        // follows at half of it.
        assertEquals(1024 to 512, size(jpeg(2400, 1200)))
    }

    @Test
    fun prepareTurnsThePhotoByItsExifOrientationAndRefusesWhatIsNoImage() {
        // With an output edge of 1024, a 600×400 source keeps its size, so pixel coordinates stay
        // predictable.
        device.setMemoryClass(128)
        // Turned a quarter clockwise, the red left half becomes the top half.
        val turned = prepared(jpeg(600, 400, ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(400 to 600, turned.width to turned.height)
        // The point (200, 100) lies in the top half of the 600-high result and (200, 500) lies in
        // the bottom half.
        assertEquals(Color.RED, nearest(turned.getPixel(200, 100)))
        assertEquals(Color.BLUE, nearest(turned.getPixel(200, 500)))
        // Mirrored, red goes to the right.
        val mirrored = prepared(jpeg(600, 400, ExifInterface.ORIENTATION_FLIP_HORIZONTAL))
        // x = 500 lies in the right half, where the source was blue before mirroring.
        assertEquals(Color.RED, nearest(mirrored.getPixel(500, 200)))

        // The file has a .jpg name but text content, so only the content can cause the refusal.
        val text = File(context.cacheDir, "note.jpg").apply { writeText("bukan gambar") }
        // exceptionOrNull is null if prepare succeeds, and the assertion below then fails on a
        // null message.
        val failure = runCatching { runBlocking { PhotoUpload.prepare(context, Uri.fromFile(text)) } }.exceptionOrNull()
        assertEquals("Foto tidak dapat dibaca. Pilih gambar lain.", failure?.message)
    }

    /**
     * JPEG compression shifts colours slightly, so each pixel is classed by which of red or blue
     * is stronger; a tie counts as blue.
     */
    private fun nearest(pixel: Int) = if (Color.red(pixel) > Color.blue(pixel)) Color.RED else Color.BLUE
}
