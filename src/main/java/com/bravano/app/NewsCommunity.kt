/*
 * Renders the news interactions that sit on an AppModel: an action row for the opened news, a
 * near-full-screen comment dialog, and a paged list of saved news. All three read model state
 * (detail, comments, items, busy, loading, hasMore, user) and pass every action to model methods.
 * The composables keep only short-lived UI state: the dialog flag, the comment draft, a per-draft
 * UUID key, and the id of the comment awaiting delete confirmation.
 */
package com.bravano.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.util.UUID

@Composable
/** Save, comment and share actions for the opened news; comments open in a dialog. */
fun NewsActions(vm: AppModel) {
    val context = LocalContext.current
    var showComments by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        // Save and comment buttons appear only when the detail JSON sets interactions_available to
        // true.
        if (vm.detail.optBoolean("interactions_available")) {
            // Disabled while vm.busy, so a second tap cannot start another save during the first.
            // The icon and label both follow is_saved in detail, so they change only after the
            // model updates detail.
            TextButton({ vm.saveNews() }, enabled = !vm.busy) {
                Icon(
                    if (vm.detail.optBoolean("is_saved")) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                    null,
                    Modifier.size(20.dp)
                )
                Text(if (vm.detail.optBoolean("is_saved")) " Disimpan" else " Simpan")
            }
            TextButton({ showComments = true }) {
                Icon(Icons.Outlined.ChatBubbleOutline, null, Modifier.size(20.dp))
                Text(" Komentar")
            }
        }
        // Share sits outside the interactions check and is shown for every news item, sharing the
        // web_url text of detail.
        TextButton({ share(context, vm.detail.text("web_url")) }) {
            Icon(Icons.Outlined.Share, null, Modifier.size(20.dp)); Text(" Bagikan")
        }
    }
    // When the dialog closes, NewsDiscussion leaves composition and its remembered state,
    // including any pending deleteId, is discarded.
    if (showComments) NewsDiscussion(vm, { showComments = false })
}

/**
 * Lists vm.comments with paging, lets a signed-in user post, and gates each deletion behind a
 * confirmation dialog.
 */
@Composable
private fun NewsDiscussion(vm: AppModel, close: () -> Unit) {
    var body by rememberSaveable { mutableStateOf("") }
    // The key is created once per draft and survives recreation, so resending the same draft
    // reuses it. It is replaced only in the commentNews callback, together with clearing the body.
    var key by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Holds the id of the comment awaiting confirmation; null means the confirmation dialog is
    // hidden.
    var deleteId by remember { mutableStateOf<Int?>(null) }
    // Turning off the platform default width lets the Surface span the screen, minus its 12dp
    // padding, instead of the standard dialog width.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth().fillMaxHeight(.85f).padding(12.dp),
            RoundedCornerShape(24.dp)
        ) {
            // imePadding keeps the input field and send button above the soft keyboard.
            Column(Modifier.padding(16.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Obrolan sekitar",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge
                    )
                    IconButton(close) {
                        Icon(Icons.Default.Close, "Tutup")
                    }
                }
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Rows are keyed by comment id so they keep their identity when pages are
                    // appended or a comment is removed. LazyColumn requires these keys to be
                    // unique.
                    items(vm.comments, key = { it.optInt("id") }) { comment ->
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A blank foto_url falls back to a generic placeholder avatar. If
                                // the user object is absent, null is passed as the model.
                                AsyncImage(
                                    comment.objectOrNull("user")?.text("foto_url")
                                        ?.ifBlank { "https://www.gravatar.com/avatar/?s=72&d=mp" },
                                    null,
                                    Modifier
                                        .size(34.dp)
                                        .clip(
                                            RoundedCornerShape(
                                                10.dp
                                            )
                                        )
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    // Shows "Anggota" when the user object or its nama is missing
                                    // or blank.
                                    Text(
                                        comment.objectOrNull("user")?.text("nama").orEmpty().ifBlank { "Anggota" },
                                        fontWeight = FontWeight.SemiBold
                                    ); Text(
                                        shortDate(comment.text("created_at")),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Muted
                                    )
                                }
                                // Shown only when the comment carries can_delete. Tapping only
                                // records the id; deletion waits for the confirmation dialog
                                // below.
                                if (comment.optBoolean("can_delete")) IconButton(
                                    { deleteId = comment.optInt("id") },
                                    Modifier.size(36.dp)
                                ) {
                                    Icon(Icons.Outlined.DeleteOutline, "Hapus komentar", tint = MaterialTheme.colorScheme.error)
                                }
                            }
                            Text(comment.text("body"), color = Ink)
                        }
                    }
                    // Waiting for loading to finish keeps the empty message from flashing during
                    // the first fetch.
                    if (vm.comments.isEmpty() && !vm.loading) item {
                        EmptyState(
                            "Belum ada komentar pada kabar ini.", ""
                        )
                    }
                    if (vm.hasMore) item {
                        // Disabled while loading, so repeated taps cannot overlap requests for
                        // more comments.
                        TextButton({ vm.refresh(true) }, enabled = !vm.loading) {
                            Text(
                                "Muat komentar lagi"
                            )
                        }
                    }
                    // Placed as the last item, so the status appears beneath the comments.
                    item { LoadingOrError(vm) }
                }
                // Guests get a login button instead of the input. It closes the dialog before
                // opening the login screen.
                if (vm.user == null) MainButton("Masuk untuk berkomentar") {
                    close(); vm.open(
                    "login"
                )
                }
                else {
                    Field(
                        body,
                        { if (it.length <= 500) body = it },
                        "Tulis komentar…",
                        singleLine = false
                    )
                    // Sending needs a non-blank body and no request in flight; the label switches
                    // while busy.
                    MainButton(
                        if (vm.busy) "Mengirim…" else "Kirim",
                        !vm.busy && body.isNotBlank()
                    ) {
                        vm.commentNews(
                            body,
                            key
                        ) {
                            // Clearing the draft and issuing a fresh key together means the next
                            // comment never reuses the previous key.
                            body = ""; key = UUID.randomUUID()
                                .toString()
                        }
                    }
                }
            }
        }
    }
    // The confirmation is composed outside the Dialog and captures the pending id. Dismissing or
    // cancelling just clears deleteId.
    deleteId?.let { commentId ->
        AlertDialog(
            { deleteId = null },
            confirmButton = {
                TextButton({
                    // deleteId is cleared right after the call, so the confirmation closes without
                    // waiting for the deletion to finish.
                    vm.deleteNewsComment(
                        commentId
                    ); deleteId = null
                }, enabled = !vm.busy) {
                    Text("Hapus")
                }
            },
            dismissButton = { TextButton({ deleteId = null }) { Text("Batal") } },
            title = { Text("Hapus komentar?") })
    }
}

/**
 * Shows the saved news from vm.items as a paged list. Each row opens the news screen with its slug
 * and title.
 */
@Composable
fun SavedNewsScreen(vm: AppModel) {
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The title and LoadingOrError share the first item, so status shows at the top here,
        // unlike the comment dialog where it is last.
        item {
            Text(
                "Kabar tersimpan",
                style = MaterialTheme.typography.headlineSmall
            ); LoadingOrError(vm)
        }
        // These rows have no key, so LazyColumn tracks them by position.
        items(vm.items) { news ->
            NewsRow(
                news
            ) { vm.open("news", text(news, "slug"), text(news, "title")) }
        }
        // The empty message appears only after loading ends with no items.
        if (vm.items.isEmpty() && !vm.loading) item {
            EmptyState(
                "Anda belum menyimpan pengumuman maupun kegiatan.", ""
            )
        }
        // Shown while the model reports more pages; disabled during loading so fetches do not
        // overlap.
        if (vm.hasMore) item {
            TextButton({ vm.refresh(true) }, enabled = !vm.loading) { Text("Muat tersimpan lagi") }
        }
    }
}
