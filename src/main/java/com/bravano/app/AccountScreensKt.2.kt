package com.bravano.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The SAPA chat screen: a list of starter prompts, chat entries and suggestions,
// above a row with the text field and the send button.
@Composable
fun SapaScreen(vm: AppModel) {
    // rememberSaveable keeps an unsent draft across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    // imePadding lifts the input row above the keyboard, and the list's weight keeps the row
    // pinned at the bottom.
    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item { Image(ImageBitmap.imageResource(R.drawable.sapa_pixel), contentDescription = null, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None, modifier = Modifier.size(92.dp)) }
            // Starter prompts appear only while the chat is empty. Tapping one calls ask directly,
            // without the length check the send button applies.
            if (vm.chat.isEmpty()) {
                items(listOf("Spill tempat ngopi dong", "Cari kuliner di Pringsewu", "Ada tempat buat healing?")) { p ->
                    Text(p, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Mist).clickable { vm.ask(p) }.padding(14.dp), fontSize = 12.sp, lineHeight = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
            // FilterQuality.None keeps the pixel image sharp when scaled to 38dp.
            items(vm.chat) { msg ->
                if (msg.first) Text(msg.second, color = Color.White, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.End).widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp)).background(Green).padding(14.dp))
                else Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(msg.second, fontSize = 12.sp, lineHeight = 17.sp, color = Ink); Image(ImageBitmap.imageResource(R.drawable.sapa_pixel), contentDescription = null, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None, modifier = Modifier.size(38.dp)) }
            }
            // Each suggestion opens its place.
            items(vm.suggestions) { PlaceCard(it) { vm.open("place", text(it, "slug"), text(it, "name")) } }
            if (vm.busy) item { CircularProgressIndicator(color = Green) }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(text, { text = it }, "Tanya SAPA\u2026", Modifier.weight(1f))
            // The text is copied into q before the field is cleared, so ask gets what was typed.
            // Sending needs at least 2 characters after trimming, so "a" or blanks stay disabled,
            // but q itself is passed untrimmed.
            FilledIconButton(onClick = { val q = text; text = ""; vm.ask(q) }, enabled = !vm.busy && text.trim().length >= 2) { Text("S", fontWeight = FontWeight.Bold) }
        }
    }
}
