/*
 * Checks how cropPixels maps a Rect of fractions onto a 200×100 image: rounding to pixels,
 * clamping into the image, and keeping at least one pixel.
 */
package com.bravano.app

import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CropPixelsTest {
    private fun px(l: Float, t: Float, r: Float, b: Float) = cropPixels(Rect(l, t, r, b), 200, 100).let { listOf(it.left, it.top, it.right, it.bottom) }

    @Test
    fun cropPixelsRoundsToPixelsAndKeepsAtLeastOnePixelInsideTheImage() {
        assertEquals(listOf(0, 0, 200, 100), px(0f, 0f, 1f, 1f))
        // .2526 × 200 = 50.52 rounds to 51, and .7474 × 200 = 149.48 rounds to 149.
        assertEquals(listOf(51, 25, 149, 75), px(.2526f, .25f, .7474f, .75f))
        assertEquals(listOf(0, 0, 200, 100), px(-.3f, -.1f, 1.4f, 1.2f))
        assertEquals(listOf(199, 99, 200, 100), px(1f, 1f, 1f, 1f))
        assertEquals(listOf(100, 50, 101, 51), px(.5f, .5f, .2f, .3f))
    }
}
