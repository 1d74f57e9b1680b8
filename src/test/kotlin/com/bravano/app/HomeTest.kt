/*
 * Tests the home tab against the stub server. It checks the hero, the banners, the news and story
 * feeds, a place's detail and a category chip. It also checks that the promotion's link opens a
 * place inside the app, and it checks the support dialog with its developer link. Finally, on a
 * short screen, it scrolls that dialog by dragging on the QRIS image. Tests that start with
 * tap("Lewati") skip launchToHome, so the promotion is not closed for them.
 */
package com.bravano.app

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeFeedShowsHeroBannersNewsOrStoriesAndPlacesAndItsCategoryChipsOpenPlaces() {
        compose.launchToHome()
        compose.waitForText("Dekat sini,\nbanyak yang seru.")
        compose.waitFor(hasContentDescription("Festival Kuliner Pringsewu"))
        // After clicking Banner 2 the test waits for the second banner's image, whose click hands
        // the place's web address to another app (started).
        compose.onNode(hasContentDescription("Banner 2")).performClick()
        compose.waitFor(hasContentDescription("Kenalkan usahamu di Sekitar"))
        compose.onNode(hasContentDescription("Kenalkan usahamu di Sekitar")).performClick()
        assertEquals("${server.root}tempat/keripik-pisang-bu-sari", compose.started().dataString)
        compose.scrollDownTo("Lagi ramai di sekitar")
        compose.waitForText("Festival Kuliner Pringsewu Kembali Digelar")
        // This is the feed's Cerita switch, told apart from the bottom tab because it has no
        // content description.
        compose.onNode(hasText("Cerita") and !hasContentDescription("Cerita")).performClick()
        compose.waitForText("Pagi cerah di Bukit Pangonan")
        compose.scrollDownTo("Keripik Pisang Bu Sari")
        compose.tap("Keripik Pisang Bu Sari")
        compose.waitForText(" Favorit")
        compose.goBack()
        compose.waitForText("Cari tempat sekitar")
        compose.scrollDownTo("Lihat semua kategori")
        // The chip opens the Kuliner places: two of them are shown, and Bukit Pangonan is in no
        // node.
        compose.onNode(hasText("Kuliner")).performClick()
        compose.waitForText("Pecel Lele Mbak Rini")
        compose.onNodeWithText("Kopi Senja Pringsewu").assertExists()
        assertFalse(compose.showing("Bukit Pangonan"))
    }

    @Test
    fun promotionLinkOpensThePlaceInTheAppAndClosesThePromotion() {
        // Skips launchToHome so the promotion stays open to be clicked; its link opens the detail
        // inside the app, not through another app.
        compose.tap("Lewati")
        compose.waitFor(hasContentDescription("Promo Kopi Senja"))
        compose.onNode(hasContentDescription("Promo Kopi Senja")).performClick()
        compose.waitForText("Detail tempat")
        compose.waitForText("Kopi Senja Pringsewu")
        compose.goBack()
        compose.waitForText("Cari tempat sekitar")
        // After going back, the promotion is not shown again.
        assertFalse(compose.onAllNodes(hasContentDescription("Tutup promosi")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun supportDialogShowsTheQrisAndOpensTheDeveloperLink() {
        compose.launchToHome()
        compose.onNode(hasContentDescription("Dukung pembangunan")).performClick()
        compose.waitForText("Dukung Sekitar Pringsewu")
        compose.waitFor(hasContentDescription("QRIS donasi"))
        compose.tap("Kenalan dengan developer")
        val link = compose.started()
        // The developer link leaves the app as a VIEW intent.
        assertEquals(Intent.ACTION_VIEW to "https://developer.example/", link.action to link.dataString)
        compose.tap("Tutup")
        compose.waitUntil { !compose.showing("Dukung Sekitar Pringsewu") }
        // The promotion launchToHome closed stays closed.
        assertFalse(compose.promotionShows())
    }

    @Test
    @Config(qualifiers = "w360dp-h420dp")
    fun aOneFingerDragOnTheQrisScrollsTheSupportDialogOnAShortScreen() {
        compose.tap("Lewati")
        compose.waitFor(hasContentDescription("Dukung pembangunan"))
        compose.onNode(hasContentDescription("Dukung pembangunan")).performClick()
        compose.waitFor(hasContentDescription("QRIS donasi"))
        compose.waitForIdle()
        // Read anew on each call: the developer button's top in root coordinates.
        val developerTop = { compose.onNode(hasText("Kenalan dengan developer")).fetchSemanticsNode().positionInRoot.y }
        val before = developerTop()
        compose.onNode(hasContentDescription("QRIS donasi")).performTouchInput { swipeUp() }
        compose.waitForIdle()
        // The button moved up, so a drag that started on the image scrolled the dialog.
        assertTrue(developerTop() < before)
    }
}
