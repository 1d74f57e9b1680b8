/*
 * Checks tab switching and the back stack. Each bottom tab shows its screen and sets model.tab.
 * Screens opened from home are then walked back, both with system back and with the top bar's back
 * button. systemBack dispatches through the activity's OnBackPressedDispatcher on the UI thread.
 */
package com.bravano.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun systemBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun tabsSwitchScreensAndBackWalksTheOpenedScreensBack() {
        compose.launchToHome()
        listOf(Triple("Eksplor", "Berita dan kegiatan terbaru", 1), Triple("Cerita", "Cerita Pringsewu", 2), Triple("Peta", "Cari yang dekat denganku", 3),
            Triple("Profil", "Jadi bagian dari sekitar", 4), Triple("Home", "Cari tempat sekitar", 0))
            .forEach { (tab, text, index) -> compose.openTab(tab); compose.waitForText(text); assertEquals(index, compose.model.tab) }
        // On a tab's root no back callback is enabled, so system back falls through to the
        // activity's default handling; opening a place then enables one.
        assertFalse(compose.activity.onBackPressedDispatcher.hasEnabledCallbacks())
        compose.scrollDownTo("Lihat semua kategori")
        compose.onNode(hasText("Kuliner")).performClick()
        compose.tap("Kopi Senja Pringsewu")
        compose.waitForText(" Favorit")
        assertTrue(compose.activity.onBackPressedDispatcher.hasEnabledCallbacks())
        systemBack()
        compose.waitForText("Pecel Lele Mbak Rini")
        assertEquals(Screen("places", "1", "Kuliner"), compose.model.screen)
        compose.goBack()
        compose.waitForText("Cari tempat sekitar")
        assertEquals(Screen("home"), compose.model.screen)
        // At the home screen, model.back() reports false, having nothing left to walk back.
        assertFalse(compose.model.back())
        compose.openTab("Eksplor")
        compose.tap("Posyandu Keliling Hadir di Ambarawa")
        compose.waitForText(" Bagikan")
        // Back from a news detail returns to the Eksplor tab, index 1, not to home.
        systemBack()
        compose.waitForText("Berita dan kegiatan terbaru dari Pringsewu.")
        assertEquals(1, compose.model.tab)
    }
}
