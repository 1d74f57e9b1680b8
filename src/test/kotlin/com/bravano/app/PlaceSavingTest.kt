/*
 * Drives AppModel calls for saving places and products directly, with the StubServer rule ordered
 * before the activity rule so the server answers from launch. Each test signs in as the owner and
 * opens an edit screen, then issues model calls on the UI thread and polls with waitUntil for the
 * notice or state that follows. The checks cover what a refused save leaves untouched, and whether
 * the older savePlace and updatePlace calls still create and change a place.
 */
package com.bravano.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The model's saving of places and products: a refusal, and the older forms of saving a place. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaceSavingTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads compose.model afresh.
     */
    private val model get() = compose.model

    /** Signs the owner in and opens the edit screen of [slug] (the launch flow stays on its first page). */
    private fun editAsOwner(slug: String) {
        compose.runOnUiThread { model.login(OWNER, OWNER_PASSWORD) }
        // Waiting for busy to clear as well keeps open from being issued while the login is still
        // running.
        compose.waitUntil(10_000) { model.user != null && !model.busy }
        compose.runOnUiThread { model.open("edit-place", slug) }
        // Both conditions must hold, so the detail belongs to this slug and has finished loading.
        compose.waitUntil(10_000) { model.detail.text("slug") == slug && !model.loading }
    }

    /**
     * waitUntil returns as soon as the notice equals the text, and times out after 10 seconds
     * otherwise.
     */
    private fun waitForNotice(text: String) = compose.waitUntil(10_000) { model.notice == text }

    @Test
    fun aRefusedSaveKeepsTheFormOpenAndLeavesNoPreparedPhotos() {
        editAsOwner("kopi-senja-pringsewu")
        var done = false
        // The link lacks a scheme, which the expected notice below refuses.
        val link = mapOf("name" to "Kopi Senja Baru", "business_links[0][url]" to "instagram.com/senja")
        // done is set only by the success callback, and both photo files are passed in.
        compose.runOnUiThread { model.saveFullPlace(link, compose.photoFile(300, 200), listOf(compose.photoFile(200, 200)), editing = true) { done = true } }
        waitForNotice("Tautan bisnis harus diawali http:// atau https://.")
        // The price is words, not digits, so the save is refused with the price notice.
        compose.runOnUiThread { model.saveProduct("", "Kopi Tubruk", "sepuluh ribu", "", true, compose.photoFile(300, 300)) { done = true } }
        waitForNotice("Harga harus berupa angka.")
        // Neither success callback ran.
        assertFalse(done)
        assertEquals("edit-place", model.screen.kind)
        assertEquals("Kopi Senja Pringsewu", model.detail.text("name"))
        // The seeded three products remain after the refused product save.
        assertEquals(3, model.detail.list("products").size)
        // No file prefixed upload- is left in the cache after either refusal.
        assertEquals(emptyList<String>(), compose.activity.cacheDir.list()!!.filter { it.startsWith("upload-") })
    }

    @Test
    fun theOlderSavePlaceAndUpdatePlaceStillSaveAPlace() {
        editAsOwner("griya-asri-homestay")
        compose.runOnUiThread { model.savePlace("Bakso Pak Min", "1", "Jl. Pemuda 3", "Bakso urat.", "62812", compose.photoFile(400, 300)) }
        waitForNotice("Tempat dikirim untuk diperiksa admin.")
        // After the new place is submitted, the model moves to the owner screen and lists it.
        compose.waitUntil(10_000) { model.screen.kind == "owner" && model.items.any { it.text("name") == "Bakso Pak Min" } }
        // The cover points under the server's uploads path, so the photo went up with the place.
        assertTrue(model.items.first { it.text("slug") == "bakso-pak-min" }.text("cover_url").contains("/storage/uploads/"))

        compose.runOnUiThread { model.open("edit-place", "bakso-pak-min") }
        compose.waitUntil(10_000) { model.detail.text("slug") == "bakso-pak-min" && !model.loading }
        // updatePlace takes no category, so the category set at creation must survive the update.
        compose.runOnUiThread { model.updatePlace("Bakso Pak Min Pusat", "Jl. Pemuda 4", "Bakso urat sapi.", "62813") }
        waitForNotice("Perubahan dikirim untuk diperiksa admin.")
        compose.waitUntil(10_000) { model.detail.text("name") == "Bakso Pak Min Pusat" }
        val place = model.detail
        assertEquals(listOf("Kuliner", "Jl. Pemuda 4", "Bakso urat sapi.", "62813"),
            listOf(place.obj("category").text("name"), place.text("address"), place.text("description"), place.text("whatsapp")))
    }
}
