package com.bravano.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OwnerPlaceTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val invalid = "Isi kedua koordinat dengan titik yang valid."

    private fun field(label: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].performScrollTo()

    private fun type(label: String, value: String) = field(label).performTextReplacement(value)

    @Test
    fun anOwnerRegistersAPlaceWithMapPointPhotosAndLinks() {
        compose.openOwnerPlaces()
        listOf("Griya Asri Homestay", "Keripik Pisang Bu Sari", "Laundry Kilat Bersih").forEach { compose.waitForText(it) }
        compose.tap("+ Tambah tempat")
        compose.waitForText("Kenalkan tempatmu")
        compose.waitUntil(10_000) { compose.model.categories.isNotEmpty() && compose.model.districts.isNotEmpty() }
        field("Nama tempat").performTextInput("Warung Kopi Ambarawa")
        compose.clickText("Pilih kategori")
        compose.clickText("Penginapan")
        compose.clickText("Pilih kecamatan")
        compose.clickText("Gadingrejo")
        field("Alamat lengkap").performTextInput("Jl. Raya Gadingrejo 7")

        // The map picker takes the device's position.
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        compose.clickText("Tentukan titik di peta")
        compose.waitForText("Tentukan titik tempat")
        compose.clickText("Gunakan lokasiku")
        compose.waitForText("Mencari lokasi…")
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -5.3612345; longitude = 104.9654321; accuracy = 12f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        compose.waitForText("Akurasi sekitar 12 m")
        compose.waitForText("-5.361235, 104.965432")
        compose.clickText("Pakai titik ini")
        compose.waitFor(hasText("-5.3612345"))
        compose.waitFor(hasText("104.9654321"))

        compose.pickCropped("Pilih foto utama", 900 to 600)
        compose.pickCropped("Tambah galeri", 400 to 400, 640 to 480)
        listOf("Instagram" to "https://instagram.com/kopiambarawa", "Toko" to "https://shopee.example/kopi", "Situs" to "https://kopi.example")
            .forEachIndexed { i, (label, url) ->
                field("Nama tautan ${i + 1}").performTextInput(label)
                field("Alamat https://", i).performTextInput(url)
            }
        compose.clickText("Daftarkan tempat")

        compose.waitForText("Tempatmu sudah dikirim.")
        compose.waitForText("+ Tambah tempat")
        compose.tap("Warung Kopi Ambarawa")
        compose.waitUntil(10_000) { compose.model.detail.text("name") == "Warung Kopi Ambarawa" }
        val place = compose.model.detail
        assertEquals("Penginapan", place.obj("category").text("name"))
        assertEquals("Gadingrejo", place.text("district"))
        assertEquals(-5.3612345, place.getDouble("latitude"), 1e-9)
        assertEquals(104.9654321, place.getDouble("longitude"), 1e-9)
        assertTrue(place.text("photo_url"), place.text("photo_url").startsWith("${server.root}storage/uploads/"))
        assertEquals(2, place.strings("gallery_urls").count { it.startsWith("${server.root}storage/uploads/") })
        assertEquals(listOf("Instagram", "Toko", "Situs"), place.list("business_links").map { it.text("label") })
        assertEquals("https://shopee.example/kopi", place.list("business_links")[1].text("url"))
    }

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
        assertFalse(compose.showing(invalid))
        type("Lintang", "91")
        compose.waitFor(hasText(invalid))
        save.assertIsNotEnabled()
        // The map picker starts from the default latitude instead of the invalid one.
        compose.clickText("Sesuaikan titik di peta")
        compose.waitForText("-5.358000, 105.000000")
        compose.clickText("Batal")
        compose.waitUntil(10_000) { !compose.showing("Tentukan titik tempat") }
        compose.clickText("Hapus titik lokasi")
        compose.waitFor(hasText("Tentukan titik di peta"))
        save.assertIsEnabled()

        // A category missing from the loaded ones blocks saving.
        compose.runOnUiThread { compose.model.categories = emptyList() }
        save.assertIsNotEnabled()
    }

    @Test
    fun theDescriptionWriterNeedsANameAndItsTextFillsTheStoryField() {
        compose.openOwnerPlaces()
        compose.tap("+ Tambah tempat")
        compose.waitUntil(10_000) { compose.model.categories.isNotEmpty() }
        type("Nama tempat", "K")
        compose.clickText("Buat Deskripsi")
        compose.waitForText("Isi nama tempat dulu, ya.")
        type("Nama tempat", "Kopi Ambarawa")
        compose.clickText("Pilih kategori")
        compose.clickText("Kuliner")
        compose.clickText("Buat Deskripsi")
        compose.waitForText("Deskripsi Siap Dipakai")
        compose.clickText("Pakai", scroll = false)
        compose.waitFor(hasSetTextAction() and hasText("Cerita singkat") and hasText("Kopi Ambarawa adalah tempat makan dan nongkrong", substring = true))
    }
}
