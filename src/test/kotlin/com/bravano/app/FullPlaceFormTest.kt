package com.bravano.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullPlaceFormTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val invalid = "Isi kedua koordinat dengan titik yang valid."

    private fun type(label: String, value: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performScrollTo().performTextReplacement(value)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theFormKeepsItsLengthCapsAndOnlySavesWithANameALoadedCategoryAndValidCoordinates() {
        compose.openOwnerPlaces()
        compose.tap("+ Tambah tempat")
        compose.waitUntil(10_000) { compose.model.categories.isNotEmpty() }
        val save = compose.onNode(hasText("Daftarkan tempat") and hasClickAction())
        // An edit past a cap is dropped whole.
        type("Nama tempat", "n".repeat(180))
        type("Nama tempat", "n".repeat(181))
        compose.waitFor(hasText("n".repeat(180)))
        type("Urutan", "1001")
        type("Urutan", "x")
        compose.waitFor(hasSetTextAction() and hasText("Urutan") and hasText("0"))
        compose.clickText("Pilih kategori")
        compose.clickText("Kuliner")
        save.performScrollTo().assertIsEnabled()

        // One coordinate alone, or one out of range, blocks saving; a comma becomes a point.
        type("Lintang", "-5,4")
        compose.waitFor(hasText("-5.4"))
        compose.waitFor(hasText(invalid))
        save.assertIsNotEnabled()
        type("Bujur", "181")
        save.assertIsNotEnabled()
        type("Bujur", "105")
        save.assertIsEnabled()
        assertTrue(!shows(invalid))
        type("Lintang", "91")
        compose.waitFor(hasText(invalid))
        save.assertIsNotEnabled()
        // The map picker starts from the default latitude instead of the invalid one.
        compose.clickText("Sesuaikan titik di peta")
        compose.waitForText("-5.358000, 105.000000")
        compose.clickText("Batal")
        compose.waitUntil(10_000) { !shows("Tentukan titik tempat") }
        compose.clickText("Hapus titik lokasi")
        compose.waitFor(hasText("Tentukan titik di peta"))
        save.assertIsEnabled()

        // A category missing from the loaded ones blocks saving.
        compose.runOnUiThread { compose.model.categories = emptyList() }
        save.assertIsNotEnabled()
    }
}
