/*
 * A composable location-and-weather chip: it checks location permission, asks the platform for one
 * current fix from the network or GPS provider, and passes the coordinates to vm.loadWeather. The
 * pending request's CancellationSignal and a 20-second timeout job sit in remembered state, so a
 * new lookup, the timeout or leaving composition can cancel it. The label is rebuilt on each
 * recomposition from local lookup state plus the model's weather, weatherLoading and weatherError.
 * Tapping opens WeatherDetails when weather is shown without a message or error; otherwise it runs
 * the permission-then-locate path.
 */
package com.bravano.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LocationWeather(vm: AppModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val locating = remember { mutableStateOf(false) }
    // A non-null message outranks the model's error in the label, so locate clears it when a new
    // lookup starts.
    val message = remember { mutableStateOf<String?>(null) }
    // Holds the signal of the lookup in flight so it can be replaced or cancelled later.
    val cancellation = remember { mutableStateOf<CancellationSignal?>(null) }
    val timeoutJob = remember { mutableStateOf<Job?>(null) }
    // Survives recreation so the automatic lookup runs only once
    val autoRequested = rememberSaveable { mutableStateOf(false) }
    val showDetails = remember { mutableStateOf(false) }
    // Stops the pending fix and the timer when the chip leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            cancellation.value?.cancel()
            timeoutJob.value?.cancel()
        }
    }
    fun locate() {
        // Ignores calls while a lookup or weather load is already running.
        if (locating.value || vm.weatherLoading) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Network is tried before GPS; a provider whose enabled check throws counts as disabled.
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (provider == null) { message.value = "Aktifkan lokasi perangkat"; return }
        val signal = CancellationSignal()
        // Cancelling the previous signal before storing the new one leaves one request the chip
        // waits on.
        cancellation.value?.cancel()
        cancellation.value = signal
        locating.value = true
        message.value = null
        // Give up on the location request after 20 seconds
        timeoutJob.value = scope.launch { delay(20_000); signal.cancel(); locating.value = false; message.value = "Lokasi belum terbaca · Coba lagi" }
        // If the call throws, the catch undoes the state set above: timer, signal, locating flag,
        // then an error message.
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) { location ->
                timeoutJob.value?.cancel()
                // A null location yields the retry message; only a non-cancelled result reaches
                // loadWeather.
                if (!signal.isCanceled) { locating.value = false; location?.let { vm.loadWeather(it.latitude, it.longitude) } ?: run { message.value = "Lokasi belum terbaca · Coba lagi" } }
            }
        } catch (_: Exception) { timeoutJob.value?.cancel(); signal.cancel(); locating.value = false; message.value = "Lokasi belum tersedia · Coba lagi" }
    }
    // One granted permission, coarse or fine, is enough to go on.
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) locate() else message.value = "Izinkan lokasi untuk cuaca sekitar"
    }
    fun request() {
        // The prompt appears only when neither permission is held; otherwise locate runs at once.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) permissionRequest.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) else locate()
    }
    LaunchedEffect(Unit) {
        if (!autoRequested.value) {
            autoRequested.value = true
            // The automatic lookup never prompts: it runs only with coarse permission already
            // granted and no weather loaded.
            if (vm.weather == null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) locate()
        }
    }
    val weather = vm.weather
    // Branch order sets priority: busy, local message, model error, weather, fallback. Example:
    // temperature_c 23.6 rounds to 24, giving "<location> · 24°C".
    val text = when {
        locating.value || vm.weatherLoading -> "Mencari lokasi…"
        message.value != null -> message.value!!
        vm.weatherError != null -> "Suhu belum tersedia · Coba lagi"
        weather != null -> "${weather.text("location")} · ${kotlin.math.round(weather.optDouble("temperature_c")).toInt()}°C"
        else -> "Aktifkan lokasi"
    }
    // The button is disabled while busy, so request cannot stack lookups.
    TextButton(onClick = { if (weather != null && message.value == null && vm.weatherError == null) showDetails.value = true else request() }, modifier = Modifier.wrapContentWidth(), enabled = !locating.value && !vm.weatherLoading, contentPadding = PaddingValues(0.dp)) {
        Icon(Icons.Outlined.LocationOn, null, tint = Color.White, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(5.dp))
        Text(text, color = Color.White, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
    }
    // Dismissing closes the details; the second callback closes them and reruns request to
    // refresh.
    if (showDetails.value && weather != null) WeatherDetails(weather, { showDetails.value = false }, { showDetails.value = false; request() })
}
