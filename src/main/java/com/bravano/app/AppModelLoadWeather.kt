/*
 * Fetches weather for rounded coordinates, sets a fixed error text on failure and always clears
 * weatherLoading.
 */
package com.bravano.app

import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun AppModel.loadWeatherJob(latitude: Double, longitude: Double) {
    try {
        // Locale.ROOT keeps a dot separator, so -6.2146 becomes "-6.21".
        val lat = String.format(Locale.ROOT, "%.2f", latitude)
        val lng = String.format(Locale.ROOT, "%.2f", longitude)
        weather = obj(api.request(api.query("weather", mapOf("latitude" to lat, "longitude" to lng))), "data")
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        weatherError = "Cuaca belum tersedia"
    } finally {
        weatherLoading = false
    }
}
