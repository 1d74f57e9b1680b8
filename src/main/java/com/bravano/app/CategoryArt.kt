/*
 * Picks a drawing for a category name by substring match, first against the drawing keys and then
 * against alias words. When neither matches, it shows up to three uppercase initials instead.
 */
package com.bravano.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Keys are lowercase because they are matched against the lowercased name. Insertion order decides
 * which key wins when a name contains several.
 */
private val drawings = mapOf(
    "kuliner" to R.drawable.cat_kuliner,
    "pariwisata" to R.drawable.cat_pariwisata,
    "apotek" to R.drawable.cat_apotek,
    "klinik" to R.drawable.cat_klinik,
    "sembako" to R.drawable.cat_sembako,
    "bangunan" to R.drawable.cat_bangunan,
    "bengkel" to R.drawable.cat_bengkel,
    "laundry" to R.drawable.cat_laundry,
    "penginapan" to R.drawable.cat_penginapan,
    "kost" to R.drawable.cat_kost,
    "umkm" to R.drawable.cat_umkm,
    "jasa" to R.drawable.cat_jasa,
    "event" to R.drawable.cat_event,
    "penting" to R.drawable.cat_penting,
    "kantor" to R.drawable.cat_kantor,
    "sekolah" to R.drawable.cat_sekolah,
    "ibadah" to R.drawable.cat_ibadah,
    "belanja" to R.drawable.cat_belanja,
)

/**
 * Alias words are consulted only when no drawing key occurs in the name. Each one maps to a key of
 * drawings.
 */
private val aliases = mapOf(
    "wisata" to "pariwisata",
    "kesehatan" to "klinik",
    "hotel" to "penginapan",
    "pemerintah" to "kantor",
    "pendidikan" to "sekolah",
    "makan" to "kuliner",
    "masjid" to "ibadah",
    "farmasi" to "apotek",
)

@Composable
fun CategoryDrawing(name: String) {
    val lower = name.lowercase()
    // Example: "Wisata Alam" becomes "wisata alam", which contains no drawing key, so the alias
    // "wisata" yields "pariwisata".
    val key = drawings.keys.firstOrNull { lower.contains(it) } ?: aliases.entries.firstOrNull { lower.contains(it.key) }?.value
    val resource = drawings[key]
    // Fallback example: "Toko Baju Murah Jaya" gives "TBM". Empty pieces from repeated spaces add
    // nothing.
    if (resource != null) Image(painterResource(resource), null, Modifier.size(42.dp))
    else Text(name.split(" ").mapNotNull { it.firstOrNull() }.take(3).joinToString("").uppercase(), color = Ink, style = MaterialTheme.typography.titleMedium)
}
