/*
 * Tests sign-in with Google through a browser. The first test follows the loop end to end. The
 * login screen starts a VIEW intent for the stub server's page with a challenge, and the page's
 * 302 points back to the app with a code. Passing that link to onNewIntent signs the user in and
 * drops the stored verifier. The second test calls the model's beginGoogle and finishGoogle
 * directly. It checks the verifier against the challenge and uses busy to see which callback links
 * start a sign-in.
 */
package com.bravano.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The verifier is kept here under google_verifier between beginGoogle and the callback.
     */
    private val prefs get() = compose.app.getSharedPreferences("android_display", Context.MODE_PRIVATE)

    /** The browser's part: the sign-in page answers with a redirect to the app's callback. */
    private fun callback(page: String): Uri {
        val connection = URL(page).openConnection() as HttpURLConnection
        // Without this the connection would follow the redirect, and the test needs the 302 and
        // its Location header.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Uri.parse(connection.getHeaderField("Location"))
    }

    @Test
    fun googleSignInOpensTheServerPageInABrowserAndTheCallbackSignsIn() {
        compose.launchToHome()
        compose.tap("Profil")
        compose.tap("Masuk / daftar")
        compose.tap("Lanjutkan dengan Google")
        val browser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val page = browser.data.toString()
        assertTrue(page, page.startsWith("${server.root}auth/google/android?challenge="))
        val back = callback(page)
        assertTrue("$back", "$back".startsWith("bravano://google/complete?code="))
        // MainActivity is singleTask: the browser's link reaches the running activity's onNewIntent.
        val launch = compose.activity.intent
        // Called by reflection because onNewIntent is protected in Activity.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(compose.activity, Intent(Intent.ACTION_VIEW, back))
        compose.waitForText("Dewi Google")
        // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
        compose.activity.intent = launch
        assertNull(prefs.getString("google_verifier", null))
    }

    @Test
    fun theCallbackNeedsTheAppLinkA64LetterCodeAndTheStoredVerifierWhoseHashIsTheChallenge() {
        compose.launchToHome()
        val vm = compose.model
        val code = "a".repeat(64)
        vm.finishGoogle(Uri.parse("bravano://google/complete?code=$code"))
        // Before beginGoogle no verifier is stored, so even a well-formed link starts nothing.
        assertFalse("no verifier stored yet", vm.busy)

        vm.beginGoogle(compose.activity)
        val challenge = shadowOf(compose.activity).nextStartedActivity.data!!.getQueryParameter("challenge")
        val verifier = prefs.getString("google_verifier", null)!!
        assertTrue(verifier, Regex("[0-9a-f]{64}").matches(verifier))
        // Hex of the SHA-256 digest of the verifier's bytes, two lower-case digits per byte (a
        // byte of -1 gives ff).
        val sha = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, challenge)

        // Each link breaks one rule: scheme, host, path, a missing code, a code of 63 letters, or
        // 64 characters that include a non-letter.
        listOf(
            "https://google/complete?code=$code",
            "bravano://accounts/complete?code=$code",
            "bravano://google/done?code=$code",
            "bravano://google/complete",
            "bravano://google/complete?code=${code.drop(1)}",
            "bravano://google/complete?code=${code.drop(1)}-",
        ).forEach {
            vm.finishGoogle(Uri.parse(it))
            assertFalse(it, vm.busy)
        }
        // A well-formed code the server doesn't know: its message is shown and the verifier is kept.
        vm.finishGoogle(Uri.parse("bravano://google/complete?code=$code"))
        // busy turning true shows that this link did start a sign-in.
        assertTrue(vm.busy)
        compose.waitForText("Kode masuk Google tidak valid atau sudah kedaluwarsa.")
        assertNull(vm.user)
        assertEquals(verifier, prefs.getString("google_verifier", null))
    }
}
