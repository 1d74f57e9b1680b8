/*
 * UI tests of stories on a seed extended to 21 stories and one extra save. They cover paging the
 * story feed, opening the user's own and saved feeds from the profile grid, and the story detail:
 * photos, likes, saving, comments, reports and deletion. A final test checks that signed-out
 * reactions lead to login and that only the author gets a delete button.
 */
package com.bravano.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs on a seed with 21 stories (two pages of 20: "Cerita lama 17" is the oldest) and story 3 saved by Budi. */
@RunWith(RobolectricTestRunner::class)
class StoryTest {
    @get:Rule(order = 0) val server = StubServer(seedFile {
        val stories = getJSONArray("stories")
        // Adds 17 stories numbered 101 to 117 for user 3, with day 28 − i; i = 17 gets day 11, the
        // earliest of them.
        for (i in 1..17) stories.put(JSONObject().put("id", 100 + i).put("user_id", 3).put("body", "Cerita lama $i").put("tags", JSONArray())
            .put("photos", JSONArray()).put("created_at", "2025-01-%02dT08:00:00+07:00".format(28 - i)))
        // Adds a save pairing story 3 with user 2.
        getJSONArray("saves").put(JSONArray().put(3).put(2))
    })
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun storyFeedPagesAndTheProfileOpensOwnAndSavedFeeds() {
        compose.launchToHome()
        compose.openTab("Cerita")
        compose.waitForText("Pagi cerah di Bukit Pangonan")
        compose.scrollDownTo("Cerita lainnya")
        // The oldest story is not on the first page.
        assertFalse(compose.showing("Cerita lama 17"))
        compose.press("Cerita lainnya")
        // Loading the second page brings the total to 21.
        compose.waitUntil { compose.model.items.size == 21 }
        compose.scrollDownTo("Cerita lama 17")
        assertFalse(compose.showing("Cerita lainnya"))

        // Budi's own stories (1 and 4) and his saved one (3), through the profile grid's blank tile.
        compose.signIn(USER, USER_PASSWORD)
        // After sign-in, the profile lists the user's two stories.
        compose.waitUntil { compose.model.items.size == 2 }
        compose.tapGridTile(2)
        compose.waitForText("Ceritaku")
        compose.waitForText("Car free day minggu ini ramai")
        compose.waitForText("Pagi cerah di Bukit Pangonan")
        // The saved story does not appear in the user's own feed.
        assertFalse(compose.showing("Ngopi sore"))
        compose.onNode(hasContentDescription("Kembali")).performClick()
        compose.press("Tersimpan")
        compose.waitUntil { compose.model.items.size == 1 }
        compose.tapGridTile(1)
        compose.waitForText("Cerita tersimpan")
        compose.waitForText("Ngopi sore sambil nunggu hujan reda.")
        // The saved feed holds only the saved story.
        assertFalse(compose.showing("Pagi cerah"))
    }

    // The report dialog (an AlertDialog with a text field) never gets idle under Robolectric on screens wider
    // than 320dp (robolectric/robolectric#8460), so this test runs 320dp wide.
    @Config(qualifiers = "w320dp-h891dp")
    @Test
    fun storyDetailShowsPhotosReactsTakesACommentAndAReportAndDeletesTheAuthorsStory() {
        compose.launchToHome()
        compose.signIn(USER, USER_PASSWORD)
        compose.openTab("Cerita")
        compose.tap("Pagi cerah di Bukit Pangonan")
        compose.waitForText("Keren fotonya!")
        compose.onNode(hasContentDescription("Foto 1")).performClick()
        compose.waitForText("Foto 1 dari 1")
        compose.onNode(hasContentDescription("Tutup")).performClick()
        compose.tap(" 2 Suka")
        // Liking raises the count from 2 to 3.
        compose.waitForText(" 3 Suka")
        compose.tap(" Simpan")
        compose.waitForText(" Disimpan")
        assertTrue("saving keeps the like count", compose.showing(" 3 Suka"))
        compose.scrollDownTo("Tulis komentar")
        compose.typeInto("Tulis komentar", "Kabutnya cantik")
        compose.press("Kirim")
        // The new comment raises the count of replies to 2.
        compose.waitForText("2 tanggapan warga")
        compose.scrollDownTo("Kabutnya cantik")
        compose.scrollDownTo(" Laporkan")
        compose.tap(" Laporkan")
        compose.typeInto("Apa yang perlu diperiksa admin?", "Foto orang lain")
        compose.press("Kirim laporan")
        compose.noticeShown("Laporan diterima. Terima kasih!")
        // Delete is offered because the signed-in user wrote this story.
        compose.tap(" Hapus")
        compose.waitForText("Hapus cerita ini?")
        compose.press("Hapus")
        compose.waitForText("Cerita dihapus.")
        compose.waitForText("Stok keripik cokelat baru saja keluar")
        // After deletion, the feed shows another story and the deleted one is gone.
        assertFalse(compose.showing("Pagi cerah di Bukit Pangonan"))
    }

    @Test
    fun signedOutReactionsLeadToLoginAndOnlyTheAuthorMayDelete() {
        compose.launchToHome()
        compose.openTab("Cerita")
        compose.waitForText("Pagi cerah di Bukit Pangonan")
        compose.scrollDownTo("Ngopi sore sambil nunggu hujan reda.")
        compose.tap("Ngopi sore sambil nunggu hujan reda.")
        compose.waitForText(" 1 Suka")
        // Signed out, no delete button is shown on the story.
        assertFalse(compose.showing(" Hapus"))
        compose.scrollDownTo("Masuk untuk berkomentar")
        compose.scrollDownTo(" 1 Suka")
        // A signed-out like leads to the login screen instead of counting.
        compose.tap(" 1 Suka")
        compose.waitForText("Hai, ketemu lagi.")
        compose.logInHere(USER, USER_PASSWORD)
        compose.openTab("Cerita")
        compose.waitForText("Pagi cerah di Bukit Pangonan")
        compose.scrollDownTo("Ngopi sore sambil nunggu hujan reda.")
        compose.tap("Ngopi sore sambil nunggu hujan reda.")
        // Once signed in, the story already shows as saved, matching the seed's save for story 3.
        compose.waitForText(" Disimpan")
        // Even signed in, this user is not the author, so there is still no delete button.
        assertFalse(compose.showing(" Hapus"))
    }
}
