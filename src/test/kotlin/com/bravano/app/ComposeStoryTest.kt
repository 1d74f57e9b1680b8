/*
 * Runs story sharing against the stub server. The share button sends a signed-out user to login,
 * and after signing in it opens the composer. There the test crops three photos through the
 * picker, deletes one, and checks the body's 500-character limit, its counter and the hashtags. It
 * then publishes and checks the newest feed item in the model.
 */
package com.bravano.app

import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeStoryTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fires the Cerita tab's click action directly rather than a touch, so nothing drawn over the
     * tab, such as a snackbar, gets in the way.
     */
    private fun shareStory() {
        compose.onNode(hasText("Cerita") and hasContentDescription("Cerita")).performSemanticsAction(SemanticsActions.OnClick)
        compose.clickText("+ Bagikan ceritamu", scroll = false)
    }

    @Test
    fun aSignedInUserSharesAStoryWithCroppedPhotosAndItIsInTheFeed() {
        compose.launchToHome()
        shareStory()
        // Signed out, the button leads to the login screen first.
        compose.typeInto("Email", USER)
        compose.typeInto("Password", USER_PASSWORD)
        compose.clickText("Masuk")
        compose.waitForText("Selamat datang!")
        shareStory()
        compose.waitForText("Sudutmu, ceritamu.")

        // The picker must be the system image picker limited to 5 images; three crops of different
        // sizes are returned through it.
        val picker = compose.pickCropped("Tambah foto (maks. 5)", 600 to 400, 400 to 600, 500 to 500)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        assertEquals(5, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Foto cerita").fetchSemanticsNodes().size == 3 }
        // Deletes the second photo, so the count of Foto cerita thumbnails drops from 3 to 2.
        compose.onAllNodesWithContentDescription("Hapus foto")[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Foto cerita").fetchSemanticsNodes().size == 2 }

        val publish = compose.onNode(hasText("Bagikan cerita") and hasClickAction())
        // With photos but no body yet, publishing stays disabled.
        publish.assertIsNotEnabled()
        val body = compose.onNode(hasSetTextAction() and hasText("Tulis ceritamu"))
        // An edit past 500 characters is dropped whole.
        body.performTextReplacement("a".repeat(501))
        // The counter still reads 0/500, so the 501-character edit left the body empty.
        compose.waitForText("0/500")
        val text = "Senja di alun-alun, kopi masih hangat."
        body.performTextInput(text)
        // This text has 38 characters, so the counter reads 38/500.
        compose.waitForText("${text.length}/500")
        compose.typeInto("Hashtag", "#Senja #ngopi")
        publish.assertIsEnabled()
        compose.clickText("Bagikan cerita")

        compose.waitForText("Ceritamu sudah tayang!")
        compose.waitForText(text)
        val story = compose.model.items.first()
        assertEquals(text, story.text("body"))
        // Tags are kept lower-case and without the # sign: "#Senja #ngopi" becomes senja and
        // ngopi.
        assertEquals(listOf("senja", "ngopi"), story.strings("tags"))
        assertEquals(2, story.strings("photos").size)
    }
}
