/*
 * Runs profile editing against the stub server. A signed-in user switches the account type to
 * Owner and back, then sets a wide cover and a square avatar through the crop picker. The user
 * also replaces name, bio and location and saves, and the test checks the texts shown and the
 * sizes of the uploaded images. pick stands in for the system picker: it writes a JPEG to the
 * cache, clicks the button, and answers the activity the button started with that file's Uri.
 */
package com.bravano.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditProfileTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Picks a w×h JPEG through [button]'s crop picker; a square is first cut down from its bottom-right corner. */
    private fun pick(button: String, w: Int, h: Int) {
        // The name carries the width, so the two picks (800 and 600) write separate files.
        val file = File(compose.activity.cacheDir, "picked-$w.jpg")
        // A solid colour is enough, since only the image's size is checked later.
        val image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 140, 90)) }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.onNode(hasText(button) and hasClickAction()).performScrollTo().performClick()
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // Delivers RESULT_OK, with the file's Uri as data, to the request the button made, as a
        // picker app would.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitFor(hasText("Pakai foto") and isEnabled())
        // Only the square avatar is dragged; the 800×400 cover is kept whole, which the later
        // check of its size expects.
        if (w == h) compose.onNode(hasTestTag("crop-area")).performTouchInput {
            // The square fills the area's width, centred: its bottom-right corner goes to the middle.
            swipe(Offset(width - 2f, centerY + width / 2f - 2f), center, 300)
        }
        compose.press("Pakai foto")
        // The crop screen's title Potong foto must be gone before the next step starts.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Potong foto")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Downloads the image at url and decodes it, giving width to height.
     */
    private fun size(url: String) = BitmapFactory.decodeStream(URL(url).openStream()).let { it.width to it.height }

    @Test
    fun editProfileSwitchesTheAccountTypeAndSavesTextsAndCroppedPhotos() {
        compose.launchToHome()
        compose.signIn(USER, USER_PASSWORD)
        compose.press("Edit profil")

        compose.tap("Pemilik tempat / Owner")
        compose.press("Simpan jenis akun")
        compose.waitForText("Akun Owner aktif. Tambahkan tempat dari Profil → Tempat milikku.")
        compose.waitForText("Kelola tempat dan produkmu")
        // Choosing Pengunjung shows its note before anything is saved.
        compose.tap("Pengunjung")
        compose.waitForText("Tempat dan produkmu tetap tersimpan.")
        compose.press("Simpan jenis akun")
        compose.waitForText("Akun Pengunjung aktif. Data tempatmu tetap tersimpan.")
        assertEquals("user", compose.model.user!!.text("role"))

        pick("Ganti sampul", 800, 400)
        pick("Ganti foto profil", 600, 600)
        compose.field("Nama").performTextReplacement("Budi Pratama")
        compose.field("Bio").performTextReplacement("Pesepeda pagi.")
        compose.field("Lokasi").performTextReplacement("Pagelaran")
        // The previous notice's snackbar must be gone before the save button is clicked, as press
        // does for its own clicks.
        compose.waitForModel { compose.model.notice == null }
        compose.onNode(hasText("Simpan profil") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Profil diperbarui.")
        listOf("Budi Pratama", "Pesepeda pagi.", "Pagelaran").forEach { compose.waitForText(it) }
        val me = compose.model.user!!
        assertEquals(800 to 400, size(me.text("cover_url")))
        // The avatar was cut to about its top-left quarter.
        val (w, h) = size(me.text("avatar_url"))
        // A 600×600 square halved by the drag gives about 300×300; the range leaves room around
        // that.
        assertTrue("$w×$h", w in 250..400 && h in 250..400)
    }
}
