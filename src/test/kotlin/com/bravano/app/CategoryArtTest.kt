/*
 * Checks by pixels which drawing CategoryDrawing picks for a category name. Each case row draws
 * the app's drawing on its left and the expected drawable at 42 dp on its right. The test captures
 * every row, splits it at the middle, and asserts that the left half lies nearest, by summed
 * colour differences, to the right half of its own expected drawing among all the expected
 * drawings. A name with no case, "Gereja Santo Yosef", must show the text GSY instead.
 */
package com.bravano.app

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CategoryArtTest {
    /** The empty activity the compose rule starts, which the app's manifest does not list. */
    @get:Rule(order = 0) val activity = object : ExternalResource() {
        // Runs before the compose rule (order 0 against 1), so the shadow package manager already
        // lists ComponentActivity when that rule launches it.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun aCategoryNamePicksItsDrawingByKeyFirstThenByAlias() {
        val cases = mapOf(
            "Kuliner" to R.drawable.cat_kuliner, "Wisata Kuliner" to R.drawable.cat_kuliner, "Tempat Wisata" to R.drawable.cat_pariwisata,
            "Apotek Klinik" to R.drawable.cat_apotek, "Farmasi" to R.drawable.cat_apotek, "Kesehatan" to R.drawable.cat_klinik,
            "Hotel Melati" to R.drawable.cat_penginapan, "Pemerintahan Desa" to R.drawable.cat_kantor, "Pendidikan" to R.drawable.cat_sekolah,
            "Rumah Makan" to R.drawable.cat_kuliner, "Masjid Raya" to R.drawable.cat_ibadah, "UMKM" to R.drawable.cat_umkm,
        )
        // Each row: the app's drawing for the name, then the expected drawing.
        compose.setContent {
            Column {
                cases.forEach { (name, drawing) -> Row(Modifier.testTag(name)) { CategoryDrawing(name); Image(painterResource(drawing), null, Modifier.size(42.dp)) } }
                CategoryDrawing("Gereja Santo Yosef")
            }
        }
        // Copies one half of the row's capture: width / 2 columns starting at x = 0 or at x =
        // width / 2. With an odd width such as 85, columns 42 to 83 form the right half and the
        // last column is left out.
        fun half(name: String, right: Boolean) = compose.onNodeWithTag(name).captureToImage().asAndroidBitmap().let { row ->
            IntArray(row.width / 2 * row.height).also { row.getPixels(it, 0, row.width / 2, if (right) row.width / 2 else 0, 0, row.width / 2, row.height) }
        }
        // Sums, over all pixels, the absolute differences of the blue, green and red bytes (shifts
        // 0, 8 and 16) and ignores alpha, so 0xFF102030 against 0xFF102530 gives 5.
        fun distance(a: IntArray, b: IntArray) = a.indices.sumOf { i -> (0..16 step 8).sumOf { abs((a[i] shr it and 255) - (b[i] shr it and 255)) } }
        // Keyed by drawing, so rows that share a drawing keep only the last one: cat_kuliner's
        // reference comes from the "Rumah Makan" row.
        val expected = cases.entries.associate { (name, drawing) -> drawing to half(name, true) }
        // The drawing shown is nearest to the expected one of all the expected drawings.
        cases.forEach { (name, drawing) -> val shown = half(name, false); assertEquals(name, drawing, expected.minBy { distance(shown, it.value) }.key) }
        compose.onNodeWithText("GSY").assertExists()
    }
}
