package com.bravano.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The model's saving of places and products, read back from what the server stored. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaceSavingTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val model get() = compose.model

    /** Signs the owner in and opens the edit screen of [slug] (the launch flow stays on its first page). */
    private fun editAsOwner(slug: String) {
        compose.runOnUiThread { model.login(OWNER, OWNER_PASSWORD) }
        compose.waitUntil(10_000) { model.user != null && !model.busy }
        compose.runOnUiThread { model.open("edit-place", slug) }
        compose.waitUntil(10_000) { model.detail.text("slug") == slug && !model.loading }
    }

    private fun waitForNotice(text: String) = compose.waitUntil(10_000) { model.notice == text }

    @Test
    fun placeAndProductFormsSendTheirFieldsPhotosAndEdits() {
        editAsOwner("kopi-senja-pringsewu")
        val fields = mapOf(
            "name" to "Kopi Senja Baru", "latitude" to "", "longitude" to "",
            "business_links[0][label]" to "IG", "business_links[0][url]" to "https://instagram.com/senja",
            "business_links[0][sort_order]" to "0", "business_links[1][label]" to "", "business_links[1][url]" to "",
        )
        compose.runOnUiThread { model.saveFullPlace(fields, compose.photoFile(300, 200), listOf(compose.photoFile(200, 200)), editing = true) }
        waitForNotice("Perubahan tersimpan.")
        compose.waitUntil(10_000) { model.detail.text("name") == "Kopi Senja Baru" }
        val place = model.detail
        assertEquals("edit-place", model.screen.kind)
        assertTrue(place.isNull("latitude") && place.isNull("longitude"))
        assertEquals(listOf("https://instagram.com/senja"), place.list("business_links").map { it.text("url") })
        assertTrue(place.text("photo_url").contains("/storage/uploads/"))
        assertEquals(3, place.strings("gallery_urls").size)

        // An id edits that product; a blank id adds one; unticked means inactive.
        compose.runOnUiThread { model.saveProduct("3", "Roti Bakar Keju", "17000", "Musim hujan.", true) {} }
        waitForNotice("Etalase diperbarui.")
        compose.runOnUiThread { model.saveProduct("", "Kopi Jahe", "12000", "", false, compose.photoFile(300, 300)) {} }
        compose.waitUntil(10_000) { model.detail.list("products").size == 4 }
        val products = model.detail.list("products").associateBy { it.text("name") }
        assertEquals(listOf("active", "17000", "Musim hujan."), products.getValue("Roti Bakar Keju").let { listOf(it.text("status"), it.text("price"), it.text("description")) })
        assertEquals("inactive", products.getValue("Kopi Jahe").text("status"))
        assertTrue(products.getValue("Kopi Jahe").text("photo_url").contains("/storage/uploads/"))

        // The server's refusal reaches the user and the dialog stays open.
        var closed = false
        compose.runOnUiThread { model.saveProduct("", "Kopi Tubruk", "sepuluh ribu", "", true) { closed = true } }
        waitForNotice("Harga harus berupa angka.")
        assertTrue(!closed && model.detail.list("products").size == 4)
    }

    @Test
    fun theOlderSavePlaceAndUpdatePlaceStillSaveAPlace() {
        editAsOwner("griya-asri-homestay")
        compose.runOnUiThread { model.savePlace("Bakso Pak Min", "1", "Jl. Pemuda 3", "Bakso urat.", "62812", compose.photoFile(400, 300)) }
        waitForNotice("Tempat dikirim untuk diperiksa admin.")
        compose.waitUntil(10_000) { model.screen.kind == "owner" && model.items.any { it.text("name") == "Bakso Pak Min" } }
        assertTrue(model.items.first { it.text("slug") == "bakso-pak-min" }.text("cover_url").contains("/storage/uploads/"))

        compose.runOnUiThread { model.open("edit-place", "bakso-pak-min") }
        compose.waitUntil(10_000) { model.detail.text("slug") == "bakso-pak-min" && !model.loading }
        compose.runOnUiThread { model.updatePlace("Bakso Pak Min Pusat", "Jl. Pemuda 4", "Bakso urat sapi.", "62813") }
        waitForNotice("Perubahan dikirim untuk diperiksa admin.")
        compose.waitUntil(10_000) { model.detail.text("name") == "Bakso Pak Min Pusat" }
        val place = model.detail
        assertEquals(listOf("Kuliner", "Jl. Pemuda 4", "Bakso urat sapi.", "62813"),
            listOf(place.obj("category").text("name"), place.text("address"), place.text("description"), place.text("whatsapp")))
    }
}
