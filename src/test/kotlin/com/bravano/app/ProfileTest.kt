/*
 * Walks the signed-in profile end to end. Before the app launches, the test uses an API token to
 * post 19 stories and save one story directly on the stub server. It then checks the posts feed's
 * paging, the saved grid opening a story, the removal of favourites down to the empty message, the
 * links for a plain user, and the sign-out that clears the stored token. The steps run in one
 * order, since each tab relies on the data arranged at the start.
 */
package com.bravano.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** A story tile of the profile's grid: clickable, with no text of its own. */
    private val tile = SemanticsMatcher("story tile") {
        // A node matches only if it is clickable and carries neither Text nor ContentDescription,
        // so text buttons and icon buttons are left out.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    private fun back() = compose.onNodeWithContentDescription("Kembali").performClick()

    @Test
    fun profileShowsItsFeedsWithPagingOpensAndRemovesFavouritesAndSignsOut() {
        // Budi has 2 stories; 19 more make 21, one more than a page. He also saves Dewi's story 3.
        val token = server.token(USER, USER_PASSWORD)
        // Bytes of a seeded image, reused as the photo for every posted story.
        val png = URL("${server.root}storage/seed/cover-sari.png").readBytes()
        // 19 new stories plus the user's 2 seeded ones make 21, one more than a page of 20.
        repeat(19) {
            server.call("POST", "stories", token, MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("body", "Cerita ke-${it + 1}")
                .addFormDataPart("photos[]", "a.png", png.toRequestBody("image/png".toMediaType())).build())
        }
        // Marks story 3 as saved for this user through the reaction endpoint.
        server.call("PUT", "stories/3/reactions/save", token, jsonBody(JSONObject().put("active", true)))
        compose.launchToHome()
        compose.signIn(USER, USER_PASSWORD)
        listOf("Budi Santoso", "@budi", "Suka jalan pagi keliling Gadingrejo.").forEach { compose.waitForText(it) }

        // Postingan: my stories, 20 a page.
        val vm = compose.model
        // The first page holds 20 stories.
        compose.waitForModel { vm.items.size == 20 }
        compose.scrollDownTo("Muat lebih banyak", exact = true)
        compose.press("Muat lebih banyak")
        // The second page adds the one remaining story, and the load-more button disappears.
        compose.waitForModel { vm.items.size == 21 && !vm.loading }
        compose.onAllNodes(hasText("Muat lebih banyak")).assertCountEquals(0)

        // Tersimpan: the saved story, which opens.
        compose.scrollDownTo("Tersimpan", exact = true)
        compose.press("Tersimpan")
        // Waits until the tile matcher finds three nodes, then opens the first.
        compose.waitUntil(10_000) { compose.onAllNodes(tile).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(tile).onFirst().performClick()
        compose.waitForText("Ngopi sore sambil nunggu hujan")
        back()

        // Favorit: the favourite places, one opens; removing both leaves the empty message.
        compose.press("Favorit")
        compose.waitForText("Kopi Senja Pringsewu")
        compose.tap("Bukit Pangonan")
        compose.waitForText("Bukit kecil dengan jalur jalan kaki")
        back()
        compose.waitForText("Hapus dari favorit")
        // Removes the first favourite, then waits until one remove button is left before pressing
        // it.
        compose.onAllNodes(hasText("Hapus dari favorit")).onFirst().performClick()
        compose.waitForText("Dihapus dari favorit.")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Hapus dari favorit")).fetchSemanticsNodes().size == 1 }
        compose.press("Hapus dari favorit")
        compose.waitForText("Belum ada tempat favorit.")

        // Links: a plain user is pointed to the account type; saved news; sign out after asking.
        compose.scrollDownTo("Daftarkan tempat", exact = true)
        // For a plain user this leads to the account-type screen.
        compose.press("Daftarkan tempat")
        compose.waitForText("Jenis akun")
        back()
        compose.scrollDownTo("Kabar tersimpan", exact = true)
        compose.press("Kabar tersimpan")
        compose.waitForText("Anda belum menyimpan pengumuman")
        back()
        compose.scrollDownTo("Keluar", exact = true)
        compose.press("Keluar")
        compose.press("Ya, keluar")
        compose.waitForText("Sampai ketemu lagi!")
        compose.waitForText("Masuk / daftar")
        // After sign-out the persisted token is gone as well.
        assertNull(TokenVault(compose.app).read())
    }
}
