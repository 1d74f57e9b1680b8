package com.bravano.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shared by reference as the Surface content below, so every recomposition reuses this one
 * top-level instance. The null description marks the icon as decorative, since the row's text
 * carries the meaning.
 */
internal val autoAwesomeIconLambda: @Composable () -> Unit = {
                            Icon(
                                Icons.Outlined.AutoAwesome,
                                null,
                                Modifier.padding(12.dp),
                                tint = green
                            )
                        }

/**
 * The BoxScope receiver lets this be passed straight as the content of a Box-based container such
 * as a clickable card.
 */
internal val tapRowContentLambda: @Composable BoxScope.() -> Unit = {
                    Row(
                        Modifier.padding(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(13.dp)
                    ) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = Color.White,
                            content = autoAwesomeIconLambda
                        )
                        // The weight makes the text column take whatever width the icon and arrow
                        // leave, so long text wraps instead of pushing the arrow off the row.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Bingung mau ke mana?",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                "Tanya SAPA, teman jelajahmu.",
                                color = muted,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // Decorative like the leading icon. The whole row is the tap target, so
                        // the arrow needs no label of its own.
                        Icon(Icons.Outlined.ArrowForward, null, tint = green)
                    }
                }

internal val titleKabarSekitarLambda: @Composable () -> Unit = { Text("Kabar Sekitar") }

internal val titleCeritaWargaLambda: @Composable () -> Unit = { Text("Cerita warga") }

/**
 * The LazyItemScope receiver lets this be passed directly to a lazy list item. It uses
 * EmptyState's two-argument form, unlike the empty states that pass an icon.
 */
internal val emptyJelajahLambda: @Composable LazyItemScope.() -> Unit = {
                EmptyState(
                    "Jelajah dimulai di sini",
                    "Tempat yang sudah tayang akan muncul otomatis."
                )
            }

internal val subtitleDariSekitarLambda: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Dari sekitar, untuk kita semua.",
                            Modifier.fillMaxWidth(),
                            color = muted,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

internal val emptyBelumKabarLambda: @Composable LazyItemScope.() -> Unit = {
                    EmptyState(
                        "Belum ada kabar",
                        "Kabar terbaru akan tampil setelah diterbitkan.",
                        Icons.Outlined.Newspaper
                    )
                }

/**
 * The RowScope receiver matches the content slot of a Material button, so the label can be passed
 * as is.
 */
internal val loadMoreTextLambda: @Composable RowScope.() -> Unit = { Text("Muat berikutnya") }

internal val removeFavoriteTextLambda: @Composable RowScope.() -> Unit = { Text("Hapus dari favorit") }

internal val emptyBelumTempatLambda: @Composable LazyItemScope.() -> Unit = {
                EmptyState(
                    "Belum ada tempat",
                    "Coba kata lain atau jelajahi kategori yang berbeda."
                )
            }

internal val emptyJadiCeritaLambda: @Composable LazyItemScope.() -> Unit = {
                EmptyState(
                    "Jadi yang mulai cerita",
                    "Bagikan foto dan pengalamanmu di sekitar Pringsewu.",
                    Icons.Outlined.AutoStories
                )
            }
