/*
 * Asks the backend to write a place description from the trimmed name and category, then shows the
 * result in a dialog whose confirm button hands the text to onApply. Three local states drive the
 * UI: busy controls the button, error controls the message under it, and draft controls the
 * dialog. Each request captures the name and category pair at click time and compares it with the
 * latest pair when the answer arrives, so an answer for outdated input is not offered.
 */
package com.bravano.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PlaceDescriptionGenerator(
    vm: AppModel,
    name: String,
    category: String,
    onApply: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The name is trimmed, so trailing-space edits such as "Kopi " versus "Kopi" keep the same key
    // and do not reset the draft or error.
    val identity = name.trim() to category
    // The coroutine reads this instead of the click-time identity, so it sees edits made while the
    // request was in flight.
    val currentIdentity by rememberUpdatedState(identity)
    // A changed name or category makes any shown draft or error stale.
    LaunchedEffect(identity) {
        draft = null
        error = null
    }

    Column {
        // The button is also disabled while vm.busy is true, and the onClick guard ignores
        // repeated taps while a request runs.
        OutlinedButton(
            onClick = {
                if (busy) return@OutlinedButton
                if (name.trim().length < 2) {
                    // A name shorter than two characters after trimming, such as " A ", stops here
                    // without any network call.
                    error = "Isi nama tempat dulu, ya."
                    return@OutlinedButton
                }
                val requested = identity
                busy = true
                error = null
                draft = null
                scope.launch {
                    try {
                        // A blank category is sent as JSON null rather than an empty string.
                        val response = vm.api.request(
                            "owner/place-description",
                            "POST",
                            JSONObject()
                                .put("name", requested.first)
                                .put("category_id", requested.second.ifBlank { JSONObject.NULL })
                        )
                        val next = response.obj("data").text("description")
                        // Discard the answer if the input changed while the request was running.
                        if (requested != currentIdentity) {
                            error = "Nama atau kategori berubah. Buat ulang deskripsinya, ya."
                            return@launch
                        }
                        if (next.isBlank()) {
                            error = "Deskripsi belum tersedia. Coba lagi."
                        } else {
                            draft = next
                        }
                    } catch (cause: Exception) {
                        // Cancellation is rethrown, so a coroutine cancelled with the composition
                        // ends without writing an error.
                        if (cause is CancellationException) throw cause
                        // ApiFailure messages are shown as they are, and any other exception gets
                        // the generic connection text.
                        error = if (cause is ApiFailure) cause.message else "Belum bisa terhubung. Coba lagi, ya."
                    } finally {
                        // This runs on every path, including a discarded stale answer and a
                        // cancellation, so the button never stays stuck in its loading state.
                        busy = false
                    }
                }
            },
            enabled = !busy && !vm.busy
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(if (busy) "Menyiapkan…" else "Buat Deskripsi")
        }
        error?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
    }

    // The dialog is drawn outside the Column, and clearing draft is what closes it, whether the
    // user accepts, cancels or dismisses it.
    draft?.let { text ->
        AlertDialog(
            onDismissRequest = { draft = null },
            confirmButton = { TextButton({ onApply(text); draft = null }) { Text("Pakai") } },
            dismissButton = { TextButton({ draft = null }) { Text("Batal") } },
            title = { Text("Deskripsi Siap Dipakai") },
            text = {
                Text(
                    text,
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState())
                )
            }
        )
    }
}
