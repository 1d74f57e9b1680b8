/*
 * Shows a dialog for choosing a map point and returns it as two fixed-precision coordinate
 * strings. The map reports drags into `selected`, while the location button moves `center`.
 * `locate` guards against overlapping runs and sets `finding` so the buttons disable. It then runs
 * `freshPosition` on the composition's scope. `freshPosition` listens to the enabled providers on
 * the main looper and resumes with the first fix within 30 m, or the best fix after 15 s, under a
 * 20 s overall timeout.
 */
package com.bravano.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

@Composable fun PlaceLocationPicker(latitude: String, longitude: String, onClose: () -> Unit, onChoose: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each coordinate falls back on its own, so latitude "abc" with longitude "110.4" gives -5.358
    // to 110.4. Because of `remember`, later changes to the `latitude` or `longitude` arguments
    // are ignored.
    val center = remember { mutableStateOf((latitude.toDoubleOrNull()?.takeIf { it.isFinite() && it in -85.0511..85.0511 } ?: -5.358) to (longitude.toDoubleOrNull()?.takeIf { it.isFinite() && it in -180.0..180.0 } ?: 104.974)) }
    // Starts at the initial center. After that it changes only through `onPick`, since `locate`
    // updates `center` and not this value.
    val selected = remember { mutableStateOf(center.value) }
    val finding = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("Geser peta sampai pin tepat di tempatmu.") }
    // A grant of either fine or coarse access is enough to start locating.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants -> if (grants.values.any { it }) locate(scope, finding, context, center, status) else status.value = "Izin lokasi belum diberikan. Kamu tetap bisa menggeser peta." }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(12.dp).heightIn(max = 720.dp), shape = RoundedCornerShape(24.dp)) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Tentukan titik tempat", style = MaterialTheme.typography.titleLarge)
                NativePlaceMap(places = emptyList(), pickerCenter = center.value, onPlace = {}, onPick = { lat, lng -> selected.value = lat to lng })
                Text(status.value, color = Muted, style = MaterialTheme.typography.bodySmall)
                // Only the coarse permission is checked here. The button stays disabled while a
                // search runs, so repeated taps cannot start a second one.
                OutlinedButton(onClick = { if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) locate(scope, finding, context, center, status) else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }, enabled = !finding.value) { Text(if (finding.value) "Mencari lokasi…" else "Gunakan lokasiku") }
                // Six decimals are shown, but seven are returned on choose. `Locale.ROOT` keeps a
                // dot as the decimal separator, so 1.5 becomes "1.5000000".
                Text(String.format(Locale.ROOT, "%.6f, %.6f", selected.value.first, selected.value.second), color = Muted)
                MainButton("Pakai titik ini", !finding.value) { onChoose(String.format(Locale.ROOT, "%.7f", selected.value.first), String.format(Locale.ROOT, "%.7f", selected.value.second)) }
                TextButton(onClick = onClose) { Text("Batal") }
            }
        }
    }
}
/**
 * `finding` is set before the coroutine starts. A second call arriving before the first finishes
 * therefore returns at once.
 */
private fun locate(scope: CoroutineScope, finding: MutableState<Boolean>, context: Context, center: MutableState<Pair<Double, Double>>, status: MutableState<String>) {
    if (finding.value) return
    finding.value = true
    scope.launch {
        try {
            val location = freshPosition(context)
            center.value = location.latitude to location.longitude
            // Accuracy is truncated rather than rounded, so 12.8 m is shown as 12.
            status.value = "Akurasi sekitar ${location.accuracy.toInt()} m. Sesuaikan pin jika perlu."
        } catch (error: Exception) {
            // Real cancellation of this job propagates; timeouts and provider failures only update the status.
            if (error is CancellationException && error !is TimeoutCancellationException && !coroutineContext.isActive) throw error
            status.value = "Lokasi belum ditemukan. Geser peta atau coba lagi."
        } finally {
            // Runs on success, failure and cancellation alike, so the buttons always re-enable.
            finding.value = false
        }
    }
}
/**
 * Both callers of `locate` reach this only after a location permission is granted or confirmed.
 */
@SuppressLint("MissingPermission")
private suspend fun freshPosition(context: Context): Location = withTimeout(20_000) { suspendCancellableCoroutine { continuation ->
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS is asked first and network second. Disabled providers are dropped before any request is
    // made.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { manager.isProviderEnabled(it) }
    // With no enabled provider the continuation ends at once, and `locate` shows the failure
    // status.
    if (providers.isEmpty()) { continuation.cancel(IllegalStateException("Aktifkan lokasi perangkat.")); return@suspendCancellableCoroutine }
    // Updates and the fallback both run on the main looper. As a result `best` is never touched
    // from two threads.
    val handler = Handler(Looper.getMainLooper())
    // These are declared `lateinit` because `cleanup` refers to both before they are assigned. It
    // is only called after both are set.
    lateinit var listener: LocationListener
    lateinit var fallback: Runnable
    var best: Location? = null
    fun cleanup() { manager.removeUpdates(listener); handler.removeCallbacks(fallback) }
    // The `isActive` check lets only the first of the listener or the fallback resume. A later
    // call is ignored.
    fun deliver(location: Location) { if (continuation.isActive) { cleanup(); continuation.resume(location) } }
    // Skips fixes older than two minutes, keeps the most accurate one and delivers at once when within 30 m.
    listener = object : LocationListener { override fun onLocationChanged(location: Location) { if (!continuation.isActive || !location.hasAccuracy()) return; val age = if (location.elapsedRealtimeNanos > 0L) (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000 else 0L; if (age > 120_000) return; best = best?.let { if (location.accuracy < it.accuracy) location else it } ?: location; if (location.accuracy <= 30f) deliver(location) } }
    // After 15 s, settle for the best fix received so far.
    fallback = Runnable { best?.let(::deliver) }
    // Also runs when the 20 s timeout cancels, so updates and the pending fallback are removed.
    continuation.invokeOnCancellation { cleanup() }
    // The fallback is posted before updates are requested. If a request throws, for example with a
    // `SecurityException`, the already-posted callback and listener are removed before cancelling.
    try { handler.postDelayed(fallback, 15_000); providers.forEach { if (continuation.isActive) manager.requestLocationUpdates(it, 0, 0f, listener, Looper.getMainLooper()) } } catch (error: Exception) { cleanup(); continuation.cancel(error) }
} }
