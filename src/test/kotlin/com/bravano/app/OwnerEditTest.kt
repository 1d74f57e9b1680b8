/*
 * Walks an owner through editing a place from start to finish on a 320dp-wide screen. The owner
 * changes the opening hours, adds a product, edits it with a cropped photo and hides it, deletes
 * it, and then deletes the place. Most steps are checked twice: once by the notice text on screen
 * and once by the model's detail or items.
 */
package com.bravano.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// An AlertDialog with a text field never idles on screens wider than 320dp under Robolectric.
@Config(qualifiers = "w320dp-h891dp")
class OwnerEditTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the labelled field into view before the caller acts on it.
     */
    private fun field(label: String) = compose.field(label).performScrollTo()

    /**
     * Reads the current detail's products array anew on each call, so waitUntil sees each update.
     */
    private fun products() = compose.model.detail.list("products")

    @Test
    fun anOwnerEditsAPlaceItsProductsAndDeletesIt() {
        compose.openOwnerPlaces()
        compose.tap("Griya Asri Homestay")
        compose.waitForText("Informasi tempat")
        // The form shows the stored values.
        listOf("Griya Asri Homestay", "Penginapan", "Sukoharjo", "Check-in 14.00, check-out 12.00", "https://griya-asri.example")
            .forEach { compose.waitFor(hasText(it)) }
        field("Jam buka").performTextReplacement("Check-in 13.00")
        compose.clickText("Simpan perubahan")
        compose.waitForText("Perubahan tersimpan.")
        // Beyond the notice, the model's detail must carry the replaced opening_hours.
        compose.waitUntil(10_000) { compose.model.detail.text("opening_hours") == "Check-in 13.00" }

        compose.scrollDownTo("+ Produk", exact = true)
        compose.clickText("+ Produk")
        compose.waitForText("Tambah produk")
        field("Nama produk").performTextInput("Sarapan nasi uduk")
        field("Harga (angka)").performTextInput("25000")
        field("Deskripsi").performTextInput("Untuk dua orang.")
        compose.clickText("Simpan", scroll = false)
        compose.waitForText("Etalase diperbarui.")
        compose.waitUntil(10_000) { products().size == 1 }
        // The price typed as "25000" comes back as the integer 25000.
        assertEquals(25000, products()[0].getInt("price"))

        compose.scrollDownTo("Sarapan nasi uduk", exact = true)
        // performSemanticsAction fires OnClick directly, without a touch at the icon's position.
        compose.onNode(hasContentDescription("Ubah")).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Edit produk")
        compose.pickCropped("Pilih foto produk", 500 to 400)
        // Toggling the dialog's only toggleable node hides the product: after saving, its status
        // reads "inactive" and the list shows "Disembunyikan".
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.clickText("Simpan", scroll = false)
        compose.waitUntil(10_000) { products().firstOrNull()?.text("status") == "inactive" }
        // The picked photo was uploaded: its URL lies under the stub server's storage/uploads/.
        assertTrue(products()[0].text("photo_url").startsWith("${server.root}storage/uploads/"))
        compose.scrollDownTo("Disembunyikan", exact = true)

        compose.onNode(hasContentDescription("Hapus")).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Hapus produk ini?")
        compose.clickText("Hapus", scroll = false)
        compose.waitForText("Produk dihapus.")
        compose.waitUntil(10_000) { products().isEmpty() }

        compose.scrollDownTo("Hapus tempatku dari aplikasi", exact = true)
        compose.clickText("Hapus tempatku dari aplikasi")
        compose.waitForText("Hapus tempat ini?")
        compose.clickText("Hapus", scroll = false)
        compose.waitForText("Tempat dihapus.")
        compose.waitForText("+ Tambah tempat")
        // After the place is deleted, the owner's list holds 3 items and the deleted name shows
        // nowhere.
        compose.waitUntil(10_000) { compose.model.items.size == 3 }
        assertFalse(compose.onAllNodes(hasText("Griya Asri Homestay")).fetchSemanticsNodes().isNotEmpty())
    }
}
