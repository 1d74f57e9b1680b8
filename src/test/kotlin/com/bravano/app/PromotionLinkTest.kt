/*
 * Tests promotion links two ways. Through the UI, the seed's promo link is changed to a site path
 * that matches no screen of the app; tapping the promo must start an ACTION_VIEW intent for that
 * path on the server root, while the model stays on home. A table of inputs then pins down how
 * promotionUri resolves links against the API base and which ones it refuses with null.
 */
package com.bravano.app

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs on a seed whose promotion links to a page of the API host that is no screen of the app. */
@RunWith(RobolectricTestRunner::class)
class PromotionLinkTest {
    /**
     * seedFile edits the seed JSON before the server starts, here replacing the promo's link.
     */
    @get:Rule(order = 0) val server = StubServer(seedFile { getJSONObject("presentation").getJSONObject("promo").put("link", "/acara/festival-kopi") })
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aLinkToNoScreenOfTheAppOpensOutside() {
        // Skips the launch flow straight to home.
        compose.tap("Lewati")
        compose.waitFor(hasContentDescription("Promo Kopi Senja"))
        compose.onNode(hasContentDescription("Promo Kopi Senja")).performClick()
        val link = compose.started()
        // The leading slash resolves the path against the server root, not against the API path.
        assertEquals(Intent.ACTION_VIEW to "${server.root}acara/festival-kopi", link.action to link.dataString)
        // The app's own screen is unchanged.
        assertEquals(Screen("home"), compose.model.screen)
    }

    @Test
    fun promotionLinksResolveAgainstTheApiAndOnlyPlainWebLinksPass() {
        val base = "https://sekitar.example/api/v1/"
        // A leading slash replaces the base path; a bare path is appended after api/v1/; a leading
        // double slash keeps the base's https; a space, user info, a non-http scheme or a missing
        // host give null; a non-ASCII letter is percent-encoded. Each link also serves as the
        // assertion message.
        mapOf(
            "/tempat/kopi-senja" to "https://sekitar.example/tempat/kopi-senja",
            "kabar/x" to "https://sekitar.example/api/v1/kabar/x",
            "http://toko.example/promo?a=1" to "http://toko.example/promo?a=1",
            "//toko.example/promo" to "https://toko.example/promo",
            "https://sekitar.example/cerita/kopi susu" to null,
            "https://sekitar.example/tempat/kopié" to "https://sekitar.example/tempat/kopi%C3%A9",
            "https://tamu@sekitar.example/tempat/x" to null,
            "javascript:alert(1)" to null,
            "ftp://sekitar.example/promo.png" to null,
            "https:///tanpa-host" to null,
        ).forEach { (link, uri) -> assertEquals(link, uri, promotionUri(base, link)?.toString()) }
    }
}
