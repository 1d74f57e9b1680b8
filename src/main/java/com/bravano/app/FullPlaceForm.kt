/*
 * Renders the Compose form for registering a new place or editing an existing one, seeded from the
 * place JSON and submitted through AppModel.saveFullPlace. Each text input lives in saveable state
 * keyed to the place's id and update stamp, and input handlers drop edits that would exceed a
 * per-field length cap. Category and district choices come from vm, coordinates can also be set
 * through PlaceLocationPicker, and three fixed business-link slots are kept as parallel lists.
 * Submission is enabled only once vm is idle without an error, a name is present, the coordinates
 * pass validation and the chosen category exists in vm.categories.
 */
package com.bravano.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun FullPlaceForm(vm: AppModel, place: JSONObject = JSONObject(), editing: Boolean = false) {
    // Concatenating id and updated_at means a different place, or a newer save of the same one,
    // yields a new key and resets every rememberSaveable field below to the server values instead
    // of keeping stale edits.
    val key = place.text("id") + place.text("updated_at")
    // Held per key, so a fresh JSONObject with the same id and update stamp keeps using the first
    // one as the source of initial values and existing photos.
    val original = remember(key) { place }
    var name by rememberSaveable(key){mutableStateOf(original.text("name"))}
    var categoryId by rememberSaveable(key){mutableStateOf(original.obj("category").text("id"))}
    var description by rememberSaveable(key){mutableStateOf(original.text("description"))}
    var address by rememberSaveable(key){mutableStateOf(original.text("address"))}
    var district by rememberSaveable(key){mutableStateOf(original.text("district"))}
    var village by rememberSaveable(key){mutableStateOf(original.text("village"))}
    var phone by rememberSaveable(key){mutableStateOf(original.text("phone"))}
    var whatsapp by rememberSaveable(key){mutableStateOf(original.text("whatsapp"))}
    var hours by rememberSaveable(key){mutableStateOf(original.text("opening_hours"))}
    var latitude by rememberSaveable(key){mutableStateOf(original.text("latitude"))}
    var longitude by rememberSaveable(key){mutableStateOf(original.text("longitude"))}
    // Photo and gallery hold only newly picked local URIs as strings; images already stored on the
    // server are read from original instead.
    var photo by rememberSaveable(key){mutableStateOf("")}
    var gallery by rememberSaveable(key){mutableStateOf(arrayListOf<String>())}
    // Always three slots: a missing business_links entry becomes an empty label, and the next two
    // lines fill the URL and order the same way.
    var linkNames by rememberSaveable(key){mutableStateOf(ArrayList((0..2).map{original.list("business_links").getOrNull(it)?.text("label").orEmpty()}))}
    var linkUrls by rememberSaveable(key){mutableStateOf(ArrayList((0..2).map{original.list("business_links").getOrNull(it)?.text("url").orEmpty()}))}
    // A slot with no stored link gets its index as its order, so slot 2 starts with "2".
    var linkOrders by rememberSaveable(key){mutableStateOf(ArrayList((0..2).map{original.list("business_links").getOrNull(it)?.text("sort_order")?:it.toString()}))}
    // These flags use plain remember, so unlike the fields they are not restored after activity
    // recreation.
    var showMap by remember { mutableStateOf(false) }
    var categoryMenu by remember { mutableStateOf(false) }
    var districtMenu by remember { mutableStateOf(false) }
    // Only the first returned URI is kept as the main photo.
    val main = rememberCropPicker { uris -> photo = uris.first().toString() }
    // A new pick replaces the whole list of newly chosen images rather than appending to it.
    val gallerySelect = rememberCropPicker(10) { uris -> gallery = ArrayList(uris.map { it.toString() }) }

    // Both coordinates may stay empty; otherwise each must be a finite value within its range.
    val coordinatesValid = (latitude.isBlank() && longitude.isBlank()) ||
            (latitude.toDoubleOrNull()?.let { it.isFinite() && it in -90.0..90.0 } == true &&
                    longitude.toDoubleOrNull()?.let { it.isFinite() && it in -180.0..180.0 } == true)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(if(editing)"Informasi tempat" else "Kenalkan tempatmu", style = MaterialTheme.typography.headlineSmall)
        LoadingOrError(vm)
        // Edits past the limit are dropped, so a 181st character leaves the name unchanged.
        Field(name,{if(it.length<=180)name=it},"Nama tempat")
        Box {
            OutlinedButton({categoryMenu=true}, Modifier.fillMaxWidth(), enabled = !vm.busy) {
                // Shows the name of the category whose id matches categoryId; an id not found in
                // vm.categories falls back to the prompt text.
                Text(vm.categories.firstOrNull{it.text("id")==categoryId}?.text("name")?:"Pilih kategori")
            }
            DropdownMenu(categoryMenu, { categoryMenu = false }) {
                vm.categories.forEach { c ->
                    DropdownMenuItem(text = { Text(c.text("name")) }, onClick = { categoryId = c.text("id"); categoryMenu = false })
                }
            }
        }
        Field(description,{if(it.length<=5000)description=it},"Cerita singkat", singleLine = false)
        // The generator gets the current name and category and overwrites the description through
        // this callback.
        PlaceDescriptionGenerator(vm, name, categoryId) { description = it }
        HorizontalDivider()
        Text("Lokasi tempat", style = MaterialTheme.typography.titleMedium)
        Box {
            OutlinedButton({districtMenu=true}, Modifier.fillMaxWidth()) { Text(district.ifBlank{"Pilih kecamatan"}) }
            DropdownMenu(districtMenu, { districtMenu = false }) {
                // The first item clears the district; the list after it merges vm.districts with
                // the current value, so a saved district absent from vm.districts can still be
                // seen and kept.
                DropdownMenuItem(text = { Text("Pilih kecamatan") }, onClick = { district = ""; districtMenu = false })
                (vm.districts + listOfNotNull(district.takeIf { it.isNotBlank() })).distinct().forEach { area ->
                    DropdownMenuItem(text = { Text(area) }, onClick = { district = area; districtMenu = false })
                }
            }
        }
        Field(village,{if(it.length<=120)village=it},"Pekon / kelurahan")
        Field(address,{if(it.length<=2000)address=it},"Alamat lengkap", singleLine = false)
        OutlinedButton({showMap = true}, Modifier.fillMaxWidth()) {
            Text(if(latitude.isBlank())"Tentukan titik di peta"else"Sesuaikan titik di peta")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(latitude,{latitude=it.replace(',','.')},"Lintang",Modifier.weight(1f))
            Field(longitude,{longitude=it.replace(',','.')},"Bujur",Modifier.weight(1f))
        }
        if (!coordinatesValid) Text("Isi kedua koordinat dengan titik yang valid.", color = MaterialTheme.colorScheme.error)
        // Clears both coordinates together, which always satisfies the validation rule because two
        // blanks are allowed.
        if (!(latitude.isBlank() && longitude.isBlank())) TextButton({latitude="";longitude=""}) { Text("Hapus titik lokasi") }
        HorizontalDivider()
        Text("Kontak & jam buka", style = MaterialTheme.typography.titleMedium)
        Field(whatsapp,{if(it.length<=30)whatsapp=it},"WhatsApp")
        Field(phone,{if(it.length<=30)phone=it},"Telepon alternatif")
        Field(hours,{if(it.length<=120)hours=it},"Jam buka")
        Text("Tautan bisnis", style = MaterialTheme.typography.titleMedium)
        (0..2).forEach { i ->
            Surface(shape=RoundedCornerShape(16.dp),color=Mist){
                Column(Modifier.padding(12.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
                    // Each edit copies the list, changes one slot and assigns the copy, so the
                    // state setter receives a new object and recomposes.
                    Field(linkNames[i],{v->if(v.length<=60){val c=ArrayList(linkNames);c[i]=v;linkNames=c}},"Nama tautan ${i+1}")
                    Field(linkUrls[i],{v->if(v.length<=500){val c=ArrayList(linkUrls);c[i]=v;linkUrls=c}},"Alamat https://")
                    // Accepts an empty string or an integer from 0 to 1000; "1001", "-1" and "abc"
                    // are dropped because a failed parse is not in the range.
                    Field(linkOrders[i],{v->if(v.isEmpty()||v.toIntOrNull()in 0..1000){val c=ArrayList(linkOrders);c[i]=v;linkOrders=c}},"Urutan")
                }
            }
        }
        HorizontalDivider()
        Text("Foto tempat", style = MaterialTheme.typography.titleMedium)
        // Shows the newly picked photo when there is one, otherwise the stored photo_url.
        val currentPhoto = photo.ifBlank{original.text("photo_url")}
        if (currentPhoto.isNotBlank()) Photo(currentPhoto,Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(18.dp)))
        OutlinedButton(main, enabled = !vm.busy) { Text("Pilih foto utama") }
        // Removing only clears the local pick, so the preview falls back to the stored photo.
        if (photo.isNotBlank()) TextButton({photo=""}) { Text("Hapus foto yang dipilih") }
        // Stored gallery images are shown read-only; only the newly picked row below has remove
        // buttons.
        if (original.strings("gallery_urls").isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(original.strings("gallery_urls")) { url -> Photo(url,Modifier.size(96.dp).clip(RoundedCornerShape(14.dp))) }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(gallery) { uri ->
                Box {
                    Photo(uri, Modifier.size(96.dp).clip(RoundedCornerShape(14.dp)))
                    // Removes the first entry equal to this URI from a copy of the list.
                    TextButton({ gallery=ArrayList(gallery).apply{remove(uri)} }, Modifier.align(Alignment.TopEnd)) { Text("Hapus") }
                }
            }
        }
        OutlinedButton(gallerySelect, enabled = !vm.busy) { Text("Tambah galeri") }
        Text("Tempat akan diperiksa sebelum tayang.", color = Muted, style = MaterialTheme.typography.bodySmall)
        // Besides the input checks, saving also waits until vm has finished loading and holds no
        // error.
        MainButton(if(vm.busy)"Menyimpan…"else if(editing)"Simpan perubahan"else"Daftarkan tempat", !vm.busy&&!vm.loading&&vm.error==null&&name.isNotBlank()&&coordinatesValid&&vm.categories.any{it.text("id")==categoryId}) {
            // Keys follow bracketed form notation, so slot 1's label is sent as
            // business_links[1][label]; a blank order is sent as the slot index.
            val fields=mutableMapOf("name" to name,"category_id" to categoryId,"description" to description,"address" to address,"district" to district,"village" to village,"phone" to phone,"whatsapp" to whatsapp,"opening_hours" to hours,"latitude" to latitude,"longitude" to longitude)
            (0..2).forEach{i->fields["business_links[$i][label]"]=linkNames[i];fields["business_links[$i][url]"]=linkUrls[i];fields["business_links[$i][sort_order]"]=linkOrders[i].ifBlank{i.toString()}}
            // Only a non-blank photo becomes a Uri; the callback clears the local photo and
            // gallery picks once saveFullPlace invokes it.
            vm.saveFullPlace(fields, photo.takeIf{it.isNotBlank()}?.let{Uri.parse(it)}, gallery.map{Uri.parse(it)}, editing) { photo=""; gallery=arrayListOf() }
        }
    }
    // The picker starts from the current coordinate strings and, on selection, writes both values
    // back and closes itself.
    if (showMap) {
        PlaceLocationPicker(latitude, longitude, onClose = { showMap = false }) { selectedLatitude, selectedLongitude ->
            latitude = selectedLatitude
            longitude = selectedLongitude
            showMap = false
        }
    }
}
