/*
 * Tests the SAPA chat in two ways. Through the UI, a signed-out question leads to login, and once
 * signed in the answers list places that open; the send button stays disabled for a one-letter
 * question. Directly on an AppModel, a small local HttpServer returns replies the stub cannot
 * give, so the test can check how suggestions are built from a reply and what a failed ask leaves
 * in the chat. The direct test drives the main looper itself through until.
 */
package com.bravano.app

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SapaTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sapaAnswersWithPlacesThatOpenAndSendsSignedOutUsersToLogin() {
        compose.launchToHome()
        compose.tap("SAPA Sekitar adalah ruang ngobrol komunitas.")
        // Signed out, asking leads to the login screen.
        compose.tap("Spill tempat ngopi dong")
        compose.waitForText("Hai, ketemu lagi.")
        compose.logInHere(USER, USER_PASSWORD)
        compose.openTab("Home")
        compose.tap("SAPA Sekitar adalah ruang ngobrol komunitas.")
        compose.tap("Spill tempat ngopi dong")
        compose.waitForText("Aku nemu 1 tempat yang cocok: Kopi Senja Pringsewu (Kuliner")
        compose.waitFor(hasText("KULINER"))
        compose.waitForText("Spill tempat ngopi dong")

        // The send button is matched as a clickable node whose text is "S".
        val send = hasText("S") and hasClickAction()
        compose.typeInto("Tanya SAPA", "b")
        // A single letter is not enough to enable sending.
        compose.onNode(send).assertIsNotEnabled()
        // The input is inserted after the "b" already typed, which gives "bengkel motor", the text
        // awaited below.
        compose.onNode(hasSetTextAction()).performTextInput("engkel motor")
        compose.onNode(send).assertIsEnabled().performClick()
        compose.waitForText("Bengkel Jaya Motor (")
        compose.waitForText("bengkel motor")
        compose.press("Bengkel Jaya Motor")
        compose.waitForText("Jl. Lintas Adiluwih, Adiluwih")
    }

    /** AppModel.ask against a small server whose answers the stub's cannot be (other slugs, a failure). */
    @Test
    fun suggestionsTakeTheSlugFromTheDetailUrlAndAFailedAskKeepsTheQuestion() {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val asked = exchange.requestBody.readBytes().decodeToString()
            // Any path other than /sapa returns a user, so the model counts as signed in; a
            // question containing "gagal" gets a 503 with a message; any other question gets two
            // results, one with a detail URL and a different slug, and one with an empty detail
            // and no slug.
            val (code, body) = when {
                !exchange.requestURI.path.endsWith("/sapa") -> 200 to JSONObject().put("data", JSONObject().put("id", 2).put("name", "Budi"))
                asked.contains("gagal") -> 503 to JSONObject().put("message", "SAPA sedang istirahat.")
                else -> 200 to JSONObject().put("message", "Ini dia.").put("results", JSONArray()
                    .put(JSONObject().put("name", "Kopi").put("slug", "bukan-ini").put("detail", "http://x/api/v1/places/kopi-senja").put("photo", "http://x/kopi.png").put("category", "Kuliner"))
                    .put(JSONObject().put("name", "Tanpa alamat").put("detail", "")))
            }
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        try {
            // Always returns a token, so the model fetches the user at start.
            val tokens = object : TokenStore { override fun read() = "token"; override fun save(value: String) {}; override fun clear() {} }
            val model = AppModel(RuntimeEnvironment.getApplication(), Api("http://127.0.0.1:${http.address.port}/api/v1/", tokens))
            // Waits for that user load before asking, so the ask is not mixed with startup
            // requests.
            until { model.user != null && !model.loading }
            model.ask("ada kopi?")
            until { !model.busy }
            // The slug comes from the last segment of the detail URL, not from the slug field, and
            // an empty detail gives an empty slug.
            assertEquals(listOf("kopi-senja", ""), model.suggestions.map { it.getString("slug") })
            // "photo" is carried over as photo_url, and the plain category string becomes an
            // object with a name.
            assertEquals("http://x/kopi.png", model.suggestions[0].getString("photo_url"))
            assertEquals("Kuliner", model.suggestions[0].getJSONObject("category").getString("name"))
            // true marks the user's message and false marks the reply.
            assertEquals(listOf(true to "ada kopi?", false to "Ini dia."), model.chat)
            model.ask("gagal")
            until { !model.busy }
            // The failed question stays in the chat with no reply added, and the server's message
            // becomes the notice.
            assertEquals(listOf(true to "ada kopi?", false to "Ini dia.", true to "gagal"), model.chat)
            assertEquals("SAPA sedang istirahat.", model.notice)
            // The suggestions from the earlier answer remain.
            assertEquals(2, model.suggestions.size)
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            http.stop(0)
        }
    }

    /** Runs the main looper until [done] (the requests themselves run on IO threads). */
    private fun until(done: () -> Boolean) {
        // A 10-second deadline, after which check throws "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper runs callbacks posted by the IO work, and the short sleep
            // gives those threads time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
