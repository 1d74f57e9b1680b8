/*
 * Checks news and comments against a seed extended to 21 news and 21 festival comments. The
 * Eksplor list pages in 20s and stops after the last page. A detail loads its article HTML,
 * toggles saving, shares its link, and pages, adds and deletes comments. Saved news are listed
 * under Profil. The model's refresh ignores duplicate or pointless page requests.
 */
package com.bravano.app

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs on a seed with 21 news (two pages of 20) and 21 comments on the festival news. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    @get:Rule(order = 0) val server = StubServer(seedFile {
        val news = getJSONArray("news")
        // published_at falls as i rises (day 16 - i), so item 15 is the oldest. Ordered newest
        // first, item 14 closes page one and item 15 alone fills page two, as the first test
        // expects.
        for (i in 1..15) news.put(JSONObject().put("id", 100 + i).put("slug", "arsip-$i").put("title", "Kabar arsip $i").put("category", "Arsip")
            .put("content_html", "<p>Arsip $i</p>").put("cover", "").put("source_name", "Redaksi").put("published_at", "2025-01-%02dT08:00:00+07:00".format(16 - i)))
        val comments = getJSONArray("news_comments")
        // Ids 3..21 add 19 comments to the festival news, making the class comment's 21. The test
        // expects "Wah, nggak sabar!" to show only after "Muat komentar lagi" loads the rest.
        for (i in 3..21) comments.put(JSONObject().put("id", i).put("news", FESTIVAL).put("user_id", 1).put("body", "Komentar ke-$i").put("created_at", "2025-03-11T08:00:00+07:00"))
    })
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun exploreListsNewsAndLoadsTheNextPageUntilTheLast() {
        compose.launchToHome()
        compose.openTab("Eksplor")
        compose.waitForText("Berita dan kegiatan terbaru dari Pringsewu.")
        compose.scrollDownTo("Muat berikutnya")
        compose.onNodeWithText("Kabar arsip 14").assertExists()
        compose.tap("Muat berikutnya")
        compose.waitForModel { compose.model.items.size == 21 }
        compose.scrollDownTo("Kabar arsip 15")
        assertFalse(compose.model.hasMore)
        assertFalse(compose.showing("Muat berikutnya"))
    }

    @Test
    fun newsDetailShowsTheArticleSavesItAndHandlesComments() {
        compose.launchToHome()
        compose.signIn(USER, USER_PASSWORD)
        compose.openTab("Eksplor")
        compose.tap("Festival Kuliner Pringsewu Kembali Digelar")
        compose.waitForText(" Simpan")
        compose.waitForModel { compose.article().contains("Festival kuliner tahunan kembali digelar") }
        compose.tap(" Simpan")
        compose.waitForText(" Disimpan")
        compose.tap(" Disimpan")
        compose.waitForText(" Simpan")
        compose.tap(" Bagikan")
        // Share wraps its send intent in a chooser, so the link sits in the chooser's
        // EXTRA_INTENT; the link is the server root, "kabar/" and the slug.
        assertEquals("${server.root}kabar/$FESTIVAL", compose.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        compose.tap(" Komentar")
        compose.waitForText("Komentar ke-21")
        compose.scrollDownTo("Muat komentar lagi")
        assertFalse(compose.showing("Wah, nggak sabar!"))
        compose.tap("Muat komentar lagi")
        compose.waitForModel { compose.model.comments.size == 21 }
        compose.scrollDownTo("Wah, nggak sabar!")
        compose.typeInto("Tulis komentar", "Ikut meramaikan, ya")
        compose.onNode(hasText("Kirim") and hasClickAction()).performClick()
        compose.waitForModel { compose.model.comments.any { it.text("body") == "Ikut meramaikan, ya" } }
        compose.scrollDownTo("Ikut meramaikan, ya")
        compose.onNode(hasContentDescription("Hapus komentar")).performClick()
        compose.waitForText("Hapus komentar?")
        compose.onNode(hasText("Hapus") and hasClickAction()).performClick()
        // The wait expects 20 comments, one page, rather than the 21 shown before the post.
        compose.waitForModel { compose.model.comments.size == 20 && compose.model.comments.none { it.text("body") == "Ikut meramaikan, ya" } }
    }

    @Test
    fun savedNewsAreListedUnderProfile() {
        compose.launchToHome()
        compose.signIn(USER, USER_PASSWORD)
        compose.openTab("Eksplor")
        compose.tap("Posyandu Keliling Hadir di Ambarawa")
        compose.tap(" Simpan")
        compose.waitForText(" Disimpan")
        compose.goBack()
        compose.openTab("Profil")
        compose.scrollDownTo("Kabar tersimpan")
        compose.tap("Kabar tersimpan")
        compose.tap("Posyandu Keliling Hadir di Ambarawa")
        compose.waitForText(" Disimpan")
    }

    @Test
    fun pagingAsksForTheNextPageOnceAndStopsAtTheLast() {
        compose.launchToHome()
        val model = compose.model
        compose.runOnUiThread { model.selectTab(1) }
        compose.waitForModel { !model.loading && model.items.size == 20 }
        assertEquals(1 to true, model.page to model.hasMore)
        // Both refresh(true) calls run in one UI-thread turn, yet only page 2 is fetched: the
        // result is 21 items on page 2, not a third page.
        compose.runOnUiThread { model.refresh(true); model.refresh(true) }
        compose.waitForModel { !model.loading }
        assertEquals(listOf(21, 2), listOf(model.items.size, model.page))
        assertFalse(model.hasMore)
        // With hasMore false, refresh(true) starts nothing, so loading is still false right after
        // the call.
        compose.runOnUiThread { model.refresh(true) }
        assertFalse(model.loading)
        // A plain refresh keeps the 21 items until the reload arrives, then resets to page 1 with
        // 20 items and hasMore true.
        compose.runOnUiThread { model.refresh() }
        assertEquals(21, model.items.size)
        compose.waitForModel { !model.loading }
        assertEquals(listOf(20, 1), listOf(model.items.size, model.page))
        assertTrue(model.hasMore)
    }
}

/**
 * Slug of the seeded festival news; the share link ends with it, and the added comments point at
 * it.
 */
private const val FESTIVAL = "festival-kuliner-pringsewu-2025"
