/*
 * Shows a scrollable screen of places from the app model, with a map, a nearby-search button, one
 * row per place and a load-more control. Tapping the button checks coarse location permission and
 * asks for coarse and fine when it is missing. Then locate requests one current fix and passes its
 * coordinates to the model's nearby search. One remembered cancellation signal lets each new
 * request cancel the previous one, and leaving the screen cancels any pending one. Outcomes and
 * failures reach the user only through the model's notice text.
 */
package com.bravano.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

@Composable
fun MapScreen(vm: AppModel) {
    val context = LocalContext.current
    // Holds the signal of the latest location request, and stays null until the first request.
    val cancellation = remember { mutableStateOf<CancellationSignal?>(null) }
    // On dispose this cancels a still-pending fix, so its callback cannot write to the model after
    // the screen has gone.
    DisposableEffect(Unit) { onDispose { cancellation.value?.cancel() } }
    // The result maps each permission name to a granted flag. Either coarse or fine being granted
    // is enough to start locating; if neither is granted, only a notice is set.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) locate(context, vm, cancellation) else { vm.notice = "Tidak apa-apa. Kamu tetap bisa menjelajahi peta." }
    }
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { Section("Peta", "Jelajahi Pringsewu") }
        // Remembering the lambda keyed on vm gives the map the same callback instance across
        // recompositions.
        item { NativePlaceMap(vm.items, onPlace = remember(vm) { { slug: String -> vm.open("place", slug) } }) }
        item { OutlinedButton(onClick = remember(context, vm, permission) { {
            // Only coarse permission is checked here. If it is already granted, no dialog is shown
            // and the request starts at once.
            val has = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (has) locate(context, vm, cancellation) else permission.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        } }, Modifier.fillMaxWidth()) { Text("Cari yang dekat denganku") } }
        item { TextButton(onClick = remember(context) { { openLink(context, "https://www.openstreetmap.org/#map=13/-5.358/104.974") } }) { Text("Buka peta penuh di OpenStreetMap") } }
        // The subtitle falls back to fixed text when the district or distance is null or blank. A
        // distance of 1.2 is shown as "1.2 km".
        items(vm.items) { item ->
            ListRow(item.text("name"), "${item.obj("category").text("name")} • ${item.text("district").takeIf { !it.isNullOrBlank() } ?: "Pringsewu"} • ${item.text("distance_km").takeIf { !it.isNullOrBlank() }?.let { "$it km" } ?: "Pilihan lokal"}", onClick = { vm.open("place", item.text("slug")) })
        }
        // The load-more button is hidden while a load is running, so repeated taps cannot start
        // overlapping page requests.
        item { LoadingOrError(vm); if (vm.hasMore && !vm.loading) MainButton("Muat tempat berikutnya", onClick = remember(vm) { { vm.refresh(true) } }) }
    }
}

// One plain row per place: title, then the category, district and distance line.
@Composable
private fun ListRow(title: String, subtitle: String, onClick: () -> Unit) {
    Tap(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, Line, RoundedCornerShape(20.dp)), onClick) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@SuppressLint("MissingPermission")
private fun locate(context: Context, vm: AppModel, cancellation: MutableState<CancellationSignal?>) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The network provider is preferred when it is enabled. Otherwise GPS is chosen without
    // checking whether it is enabled.
    val provider = if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
    // Cancelling the earlier request before storing the new signal keeps at most one fix callback
    // outstanding.
    cancellation.value?.cancel()
    val signal = CancellationSignal()
    cancellation.value = signal
    try {
        // The main executor runs the callback on the main thread, so it can set model state
        // directly. A null location means no fix was obtained.
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) { location ->
            if (location != null) vm.nearby(location.latitude, location.longitude) else { vm.notice = "Lokasi belum terbaca. Peta Pringsewu tetap bisa dijelajahi." }
        }
    } catch (_: SecurityException) { vm.notice = "Izin lokasi belum diberikan." }
    catch (_: Exception) { vm.notice = "Aktifkan lokasi perangkat lalu coba lagi." }
}
