/*
 * Builds the owner's editing screen for the place in vm.detail: a status pill, the place form, a
 * card per product and a button to delete the place. Three remembered values drive the dialogs.
 * `editing` holds the product JSON shown in the editor, and an empty JSONObject stands for a new
 * product. `deletePlace` and `deleteProduct` open one shared confirmation dialog. Saving goes
 * through vm.saveProduct, whose completion callback closes the editor, while the delete actions
 * call the model and close the confirmation right away.
 */
package com.bravano.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun OwnerEditScreen(vm: AppModel) {
    val place = vm.detail
    // Until the loaded detail carries an "id", only the loading or error state is shown, and none
    // of the list or dialog state below is created.
    if (!place.has("id")) {
        Column(Modifier.padding(22.dp)) { LoadingOrError(vm) }
        return
    }
    // Null means the editor is closed; the "+ Produk" action sets an empty object, so the dialog
    // title falls back to "Tambah produk" because has("id") is false.
    var editing by remember { mutableStateOf<JSONObject?>(null) } // product under edit
    var deletePlace by remember { mutableStateOf(false) }
    // Holds the product awaiting delete confirmation; null means no product deletion is pending.
    var deleteProduct by remember { mutableStateOf<JSONObject?>(null) }

    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Pill(place.text("status"))
            Text("Tempatmu, ceritamu.", style = MaterialTheme.typography.headlineSmall)
        }

        item { FullPlaceForm(vm, place, true) }

        // products
        item {
            Section(
                "Etalase", action = "+ Produk",
                onAction = { editing = JSONObject() },
            )
        }
        // Read from the place JSON on each recomposition, so the cards follow whatever vm.detail
        // currently holds.
        val products = place.list("products")
        items(products) { p ->
            val status = p.text("status")
            Surface(tonalElevation = 1.dp, shape = MaterialTheme.shapes.medium) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Photo(p.text("photo_url"), Modifier.fillMaxWidth().height(140.dp))
                    Text(p.text("name"), fontWeight = FontWeight.SemiBold)
                    Text(
                        p.text("price"),
                        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                    )
                    // Only the exact status "inactive" counts as hidden; any other value,
                    // including a missing one, shows "Terlihat".
                    Pill(
                        if (status == "inactive") "Disembunyikan" else "Terlihat",
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(
                        Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Passes the product's own JSON object, so the editor fields below start
                        // from its stored name, price, description and status.
                        IconButton(onClick = { editing = p }) {
                            Icon(Icons.Default.Edit, "Ubah")
                        }
                        IconButton(onClick = { deleteProduct = p }) {
                            Icon(Icons.Default.Delete, "Hapus")
                        }
                    }
                }
            }
        }
        item {
            TextButton(onClick = { deletePlace = true }) {
                Icon(Icons.Default.Delete, null)
                Spacer(Modifier.width(6.dp))
                Text("Hapus tempatku dari aplikasi")
            }
        }
    }

    // Field state is keyed on the product object, so opening a different product, or a fresh empty
    // object, resets every field instead of keeping the last edit.
    editing?.let { product ->
        var name by remember(product) { mutableStateOf(product.text("name")) }
        var price by remember(product) { mutableStateOf(product.text("price")) }
        var desc by remember(product) { mutableStateOf(product.text("description")) }
        // Stays null unless a new picture is chosen, in which case the stored photo_url is only
        // displayed and the photo argument to saveProduct is null.
        var photo by remember(product) { mutableStateOf<Uri?>(null) }
        // Only the first item the picker returns is kept as the product photo.
        val pickPhoto = rememberCropPicker { photo = it.first() }
        var active by remember(product) { mutableStateOf(product.text("status") != "inactive") }
        // Outside taps and back are ignored while vm.busy, so during a save the editor can only
        // close through the save callback.
        AlertDialog(
            onDismissRequest = { if (!vm.busy) editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.saveProduct(
                            product.text("id"), name, price, desc, active, photo,
                        ) { editing = null }
                    },
                    enabled = !vm.busy && name.isNotBlank(),
                ) { Text(if (vm.busy) "Menyimpan…" else "Simpan") }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }, enabled = !vm.busy) { Text("Batal") }
            },
            title = { Text(if (product.has("id")) "Edit produk" else "Tambah produk") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Field(name, { name = it }, "Nama produk")
                    // Price stays a plain string here and is passed to saveProduct unchanged; the
                    // only check before saving is a non-blank name.
                    Field(price, { price = it }, "Harga (angka)")
                    Field(desc, { desc = it }, "Deskripsi", singleLine = false)
                    // A newly picked image takes precedence over the stored URL, e.g. after
                    // picking a photo its Uri string replaces the old photo_url in the preview.
                    if (photo != null || product.text("photo_url").isNotBlank()) {
                        Photo(
                            photo?.toString() ?: product.text("photo_url"),
                            Modifier.fillMaxWidth().height(140.dp),
                            rounded = true,
                        )
                    }
                    OutlinedButton(onClick = pickPhoto) {
                        Icon(Icons.Default.AddAPhoto, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Pilih foto produk")
                    }
                    Row {
                        Checkbox(active, { active = it })
                        Text("Tampilkan di etalase")
                    }
                }
            },
        )
    }

    // One dialog serves both deletions; if both flags were set, the place deletion wins because
    // the confirm action tests deletePlace first.
    if (deletePlace || deleteProduct != null) {
        // Confirming starts the deletion and clears both flags in the same click, so the dialog
        // closes without waiting for the model's result.
        AlertDialog(
            onDismissRequest = { deletePlace = false; deleteProduct = null },
            confirmButton = {
                TextButton(onClick = {
                    if (deletePlace) vm.deletePlace()
                    else vm.deleteProduct(deleteProduct!!.text("id"))
                    deletePlace = false; deleteProduct = null
                }) { Text("Hapus", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { deletePlace = false; deleteProduct = null }) { Text("Batal") }
            },
            title = { Text("Hapus ${if (deletePlace) "tempat" else "produk"} ini?") },
            text = { Text("Data yang dihapus tidak bisa dikembalikan.") },
        )
    }
}
