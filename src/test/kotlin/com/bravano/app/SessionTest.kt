/*
 * Tests a token the server rejects. A rule ordered between the server and the activity stores a
 * stale token before the app starts. The app must drop that token, show the sign-in entry, and not
 * show the server's raw "Unauthenticated." message. After a real sign-in, the token is revoked on
 * the server behind the app's back, and the next protected actions must sign the user out and send
 * them to login.
 */
package com.bravano.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0) val server = StubServer()
    /** A token from an earlier session, stored before the app starts. */
    @get:Rule(order = 1) val staleToken = object : ExternalResource() {
        // Saved before the activity rule runs, so the app reads this token at launch.
        override fun before() = TokenVault(ApplicationProvider.getApplicationContext()).save("token-yang-sudah-dicabut")
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aTokenTheServerNoLongerAcceptsSignsTheUserOut() {
        compose.launchToHome()
        // The app clears the rejected token from its store.
        compose.waitForModel { compose.model.api.tokens.read() == null }
        compose.openTab("Profil")
        compose.waitForText("Masuk / daftar")
        assertFalse(compose.showing("Unauthenticated."))
        compose.signIn(USER, USER_PASSWORD)
        // Logs out directly on the server with the app's current token, so the app still holds a
        // token that no longer works.
        assertEquals("Berhasil keluar.", server.call("POST", "auth/logout", compose.model.api.tokens.read()).getString("message"))
        compose.tap("Favorit")
        compose.waitForText("Masuk / daftar")
        // The failed favourites request has cleared the user.
        assertNull(compose.model.user)
        compose.openTab("Eksplor")
        compose.tap("Posyandu Keliling Hadir di Ambarawa")
        compose.tap(" Simpan")
        // Saving while signed out leads to the login screen.
        compose.waitForText("Hai, ketemu lagi.")
    }
}
