package com.bravano.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import coil.Coil
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs on placesSeed(): 51 published places (11 with coordinates), so the map's list (50 a page) has two pages. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule(order = 0) val server = StubServer(placesSeed())
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun nearbySendsTheDevicePositionAndListsPlacesByDistanceWithPaging() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val device = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        compose.launchToHome()
        compose.openTab("Peta")
        compose.waitFor(hasContentDescription("Bukit Pangonan"))
        compose.waitForText("Pilihan lokal")
        compose.press("Cari yang dekat denganku")
        // The device stands at Pecel Lele Mbak Rini.
        val here = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = -5.3822; longitude = 105.0455; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        device.simulateLocation(here)
        compose.waitForText("Kuliner • Gadingrejo • 0.0 km")
        val km = compose.model.items.take(11).map { it.getDouble("distance_km") }
        assertEquals(km.sorted(), km)
        assertEquals("Pecel Lele Mbak Rini", compose.model.items[0].getString("name"))

        compose.scrollDownTo("Muat tempat berikutnya")
        compose.press("Muat tempat berikutnya")
        compose.waitUntil { compose.model.items.size == 51 }
        // Page 2 is still the nearby order: the last place without coordinates, not the name order's last.
        assertEquals("Lapak Warga 40", compose.model.items.last().getString("name"))
        compose.scrollDownTo("Lapak Warga 40")
        assertFalse(compose.showing("Muat tempat berikutnya"))

        compose.scrollDownTo("Jelajahi Pringsewu")
        compose.onNode(hasContentDescription("Bukit Pangonan")).performClick()
        compose.waitForText("Pajaresuk, Pringsewu")
    }

    @Test
    fun tilesLoadAndMarkersSitAtTheirProjectedPointsAndOnlyInsideTheView() {
        compose.launchToHome()
        compose.openTab("Peta")
        compose.waitFor(hasContentDescription("Bukit Pangonan"))
        // The tiles come from the stub server's tile stand-in and load, so no "Ulangi" shows.
        val tiles = Coil.imageLoader(compose.activity).memoryCache!!
        compose.waitForModel { tiles.keys.any { it.key.startsWith("${server.root}tiles/12/") } }
        assertFalse(compose.showing("Ulangi"))
        // dp from the map's centre (104.974, -5.358) at zoom 12: east is right, north is up.
        assertMarker("Kopi Senja Pringsewu", 3.5, -2.63)
        assertMarker("Bukit Pangonan", -37.28, -26.62)
        assertFalse(compose.onAllNodes(hasContentDescription("Pecel Lele Mbak Rini")).fetchSemanticsNodes().isNotEmpty())
        compose.press("-")
        compose.waitFor(hasContentDescription("Pecel Lele Mbak Rini"))
        assertMarker("Bukit Pangonan", -18.64, -13.31)
        assertMarker("Pecel Lele Mbak Rini", 104.13, 35.4)
    }

    /** A marker's 40dp button has the pin's tip 30dp below its top, so its centre is 10dp above the projected point. */
    private fun assertMarker(name: String, dx: Double, dy: Double) {
        compose.waitForIdle()
        val map = compose.onNodeWithTag("map-pan-area").fetchSemanticsNode().boundsInRoot
        val marker = compose.onNode(hasContentDescription(name)).fetchSemanticsNode().boundsInRoot
        with(compose.density) {
            assertEquals(name, map.center.x + dx.dp.toPx(), marker.center.x, 1.dp.toPx())
            assertEquals(name, map.center.y + (dy - 10).dp.toPx(), marker.center.y, 1.dp.toPx())
        }
    }
}
