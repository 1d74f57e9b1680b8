/*
 * End-to-end UI tests of place browsing on the placesSeed stub: paging the list, searching it by
 * text, listing a category from home or from the all-categories screen, and a detail screen with
 * its photo viewer, zoom, favourite, review and report. Each test starts MainActivity after the
 * stub server rule, moves through the test helpers, and checks both what is shown and
 * compose.model.items. A signed-out favourite leads to the login screen, after which the test logs
 * in and navigates back to the place.
 */
package com.bravano.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs on placesSeed(): 51 published places, so the list (20 a page) has three pages. */
@RunWith(RobolectricTestRunner::class)
class PlaceTest {
    @get:Rule(order = 0) val server = StubServer(placesSeed())
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun placesArePagedSearchedByTextAndListedByCategory() {
        compose.launchToHome()
        compose.tap("Cari tempat sekitar")
        compose.waitForText("Pecel Lele Mbak Rini")
        compose.scrollDownTo("Muat berikutnya")
        // "Lapak Warga 14" belongs to the second page, so it is absent before loading more.
        assertFalse(compose.showing("Lapak Warga 14"))
        compose.press("Muat berikutnya")
        // Two pages of 20 make 40 items.
        compose.waitUntil { compose.model.items.size == 40 }
        compose.scrollDownTo("Lapak Warga 33")
        compose.press("Muat berikutnya")
        // The third page adds the remaining 11, for 51.
        compose.waitUntil { compose.model.items.size == 51 }
        compose.scrollDownTo("Taman Kota Pringsewu")
        // After the last page the load-more button is gone.
        assertFalse(compose.showing("Muat berikutnya"))

        compose.scrollDownTo("Cari nama")
        compose.typeInto("Cari nama, alamat, atau kategori", "kopi")
        compose.press("Cari tempat")
        compose.waitUntil { !compose.showing("Pecel Lele Mbak Rini") }
        compose.waitForText("Kopi Senja Pringsewu")
        // The text "kopi" leaves a single match.
        assertEquals(1, compose.model.items.size)

        // A category chip on home lists that category's places, with the old search text gone.
        compose.onNode(hasContentDescription("Kembali")).performClick()
        compose.press("Kuliner")
        compose.waitForText("Pecel Lele Mbak Rini")
        compose.waitForText("Kopi Senja Pringsewu")
        // Two Kuliner places; if the earlier "kopi" search text had stayed, only one would be
        // listed.
        assertEquals(2, compose.model.items.size)
    }

    @Test
    fun allCategoriesOpenTheChosenCategorysPlaces() {
        compose.launchToHome()
        compose.press("Lihat semua kategori")
        compose.waitForText("Semua kategori")
        compose.tapTileAbove("Penginapan")
        compose.waitForText("Griya Asri Homestay")
        compose.waitUntil { !compose.model.loading }
        // Exactly one place is in that category.
        assertEquals(listOf("Griya Asri Homestay"), compose.model.items.map { it.getString("name") })
    }

    // The report dialog (an AlertDialog with a text field) never gets idle under Robolectric on screens wider
    // than 320dp (robolectric/robolectric#8460), so this test runs 320dp wide.
    @Config(qualifiers = "w320dp-h891dp")
    @Test
    fun placeDetailShowsPhotosAndReviewsAndTakesAFavouriteAReviewAndAReport() {
        compose.launchToHome()
        compose.tap("Cari tempat sekitar")
        compose.tap("Kopi Senja Pringsewu")
        compose.waitForText("4.5 · 2 ulasan")
        compose.onNode(hasContentDescription("Foto 1")).performClick()
        compose.waitForText("Foto 1 dari 3")
        // "Previous" from the first photo wraps to the last, and "next" from the last wraps back
        // to the first.
        compose.onNode(hasContentDescription("Foto sebelumnya")).performClick()
        compose.waitForText("Foto 3 dari 3")
        compose.onNode(hasContentDescription("Foto berikutnya")).performClick()
        compose.waitForText("Foto 1 dari 3")
        // Waits for the zoom-in button to be enabled before clicking it.
        compose.waitFor(hasContentDescription("Perbesar") and isEnabled())
        compose.onNode(hasContentDescription("Perbesar")).performClick()
        // One step of zoom-in gives 150%, and one step of zoom-out returns to 100%.
        compose.waitFor(zoom("150%"))
        compose.onNode(hasContentDescription("Perkecil")).performClick()
        compose.waitFor(zoom("100%"))
        // A double tap, then a pinch, right of centre keep the photo's point under the finger there.
        val stage = compose.onNode(hasTestTag("photo-viewer-stage"))
        // Measures the enlarged photo's unclipped bounds before and after a gesture, then checks
        // the width ratio against scale and that the finger's point keeps the same fraction of the
        // photo width. Example: left 0, width 400, finger x 250 gives 0.625; after 2.5× the width
        // is 1000, and left must be −375 so that (250 + 375)/1000 is still 0.625.
        fun keepsPointUnder(scale: Float, gesture: TouchInjectionScope.(Offset) -> Unit) {
            val area = stage.fetchSemanticsNode().boundsInRoot
            // 50 px right of centre, because at the exact centre zooming about the centre and
            // about the finger give the same result.
            val point = area.center + Offset(50f, 0f)
            // Unclipped, since the stage clips the zoomed photo.
            val photo = { compose.onNode(hasContentDescription("Foto diperbesar 1")).fetchSemanticsNode().layoutInfo.coordinates.let { it.findRootCoordinates().localBoundingBoxOf(it, false) } }
            val before = photo()
            // Touch input uses node-local coordinates, hence the subtraction of the stage's
            // top-left.
            stage.performTouchInput { gesture(point - area.topLeft) }
            // Waits until the photo has grown before taking the second measurement.
            compose.waitForModel { photo().width > before.width }
            val after = photo()
            assertEquals(scale, after.width / before.width, 0.01f)
            assertEquals((point.x - before.left) / before.width, (point.x - after.left) / after.width, 0.005f)
        }
        keepsPointUnder(2.5f) { doubleClick(it) }
        // Each finger starts 40 px from the point and ends 60 px away, so the spread goes from 80
        // to 120, a factor of 1.5.
        keepsPointUnder(1.5f) { pinch(it - Offset(40f, 0f), it - Offset(60f, 0f), it + Offset(40f, 0f), it + Offset(60f, 0f)) }
        compose.onNode(hasContentDescription("Tutup")).performClick()
        compose.scrollDownTo("Enak buat nugas, colokan banyak.")
        compose.waitForText("Kopinya mantap, tempatnya adem.")

        // Signed out, the favourite asks for the login first.
        compose.scrollDownTo(" Favorit")
        // Signed out, this leads to the login screen rather than saving.
        compose.tap(" Favorit")
        compose.waitForText("Hai, ketemu lagi.")
        compose.logInHere(OWNER, OWNER_PASSWORD)
        compose.openTab("Home")
        compose.tap("Cari tempat sekitar")
        compose.tap("Kopi Senja Pringsewu")
        compose.tap(" Favorit")
        compose.noticeShown("Disimpan ke favorit.")
        compose.scrollDownTo("Tulis ulasan")
        compose.onNode(hasContentDescription("4 bintang")).performClick()
        compose.typeInto("Ceritakan pengalamanmu", "Kopinya pas, tempatnya tenang.")
        compose.press("Kirim ulasan")
        compose.noticeShown("Ulasan dikirim untuk diperiksa admin.")
        compose.scrollDownTo(" Laporkan")
        compose.tap(" Laporkan")
        compose.typeInto("Apa yang perlu diperiksa admin?", "Jam buka sudah berubah")
        compose.press("Kirim laporan")
        compose.noticeShown("Laporan diterima. Terima kasih!")
        // Two back presses leave the detail screens before switching to the profile tab.
        repeat(2) { compose.onNode(hasContentDescription("Kembali")).performClick() }
        compose.openTab("Profil")
        compose.press("Favorit")
        // The place favourited after login appears in the profile's favourites.
        compose.waitForText("Kopi Senja Pringsewu")
    }

    /**
     * Matches the viewer stage whose state description reads "Zoom" followed by the given percent.
     */
    private fun zoom(percent: String) =
        hasTestTag("photo-viewer-stage") and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Zoom $percent")
}
