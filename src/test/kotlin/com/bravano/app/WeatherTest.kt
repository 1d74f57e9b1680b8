/*
 * Robolectric UI tests for the home screen's weather chip, each run against a fresh stub server.
 * The first test drives location through the shadow LocationManager: with location off the enable
 * prompt shows, then after enabling it and setting a fix the chip, its details and a refresh after
 * a second fix are checked. The other tests cover a reading with no temperature and weatherKind's
 * mapping from weather code to artwork.
 */
package com.bravano.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.SystemClock
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    /**
     * Order 0 starts the server and sets the base-URL and tile-host properties before the order-1
     * rule launches MainActivity.
     */
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun weatherChipReadsTheDeviceLocationShowsDetailsAndRefreshes() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun at(latitude: Double, longitude: Double) = locations.setLastKnownLocation(NETWORK_PROVIDER, Location(NETWORK_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Location starts switched off so the prompt shows first; the provider and a fix are set
        // only after the prompt appears.
        locations.setLocationEnabled(false)
        compose.launchToHome()
        compose.waitForText("Aktifkan lokasi perangkat")
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        at(-5.358, 104.974)
        compose.tap("Aktifkan lokasi perangkat")
        compose.tap("Pringsewu · ")
        compose.waitForText("Cuaca di lokasimu")
        // The expected description and artwork come from the model's own reading rather than fixed
        // values.
        val reading = compose.model.weather!!
        compose.waitForText(reading.text("description"))
        compose.waitFor(hasContentDescription("Ilustrasi " + weatherKind(reading.optInt("weather_code"))))
        at(-5.383, 105.048)
        compose.tap("Muat ulang cuaca")
        compose.waitForText("Gadingrejo · ")
    }

    @Test
    fun aReadingWithoutATemperatureStillOpensItsDetails() {
        compose.launchToHome()
        // With no temperature field, the chip is expected to read 0°C.
        compose.runOnIdle { compose.model.weather = JSONObject().put("location", "Pringsewu").put("description", "Cerah") }
        compose.tap("Pringsewu · 0°C")
        compose.waitForText("Cuaca di lokasimu")
        compose.waitFor(hasText("0°C"))
    }

    @Test
    fun weatherCodesPickTheirArtwork() {
        // Codes outside the clear, rain and snow lists, such as -1 and 100, are expected to map to
        // Berawan.
        val cases = mapOf(
            "Cerah" to listOf(0), "Cerah berawan" to listOf(1, 2), "Berawan" to listOf(3, 45, 48, 50, 68, 79, 83, 87, 94, 100, -1),
            "Hujan" to listOf(51, 55, 61, 67, 80, 82, 95, 99), "Salju" to listOf(71, 77, 85, 86),
        )
        cases.forEach { (kind, codes) -> codes.forEach { assertEquals("code $it", kind, weatherKind(it)) } }
    }
}
