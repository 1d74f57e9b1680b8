/*
 * Exercises the login screen against the stub server, reaching it from the home tab through
 * "Profil" and "Masuk / daftar". One test walks through a refused login, a refused sign-up, a
 * successful owner sign-up and the stored token's fate across fresh AppModel instances. The other
 * checks when the submit buttons become enabled.
 */
package com.bravano.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signUpAsOwnerAfterTheServerRefusesAndStaySignedInAcrossARestart() {
        compose.launchToHome()
        compose.tap("Profil")
        compose.tap("Masuk / daftar")
        compose.typeInto("Email", OWNER)
        compose.typeInto("Password", "salah12345")
        // The password is not OWNER_PASSWORD, so the server refuses the login and the app shows
        // the refusal text.
        compose.press("Masuk")
        compose.waitForText("Email atau kata sandi salah.")
        compose.tap("Baru di sini? Buat akun")
        compose.typeInto("Nama kamu", "Rina Ayu")
        // Replacement is used rather than input because the field still holds OWNER; USER is
        // already registered, so sign-up is refused.
        compose.field("Email").performTextReplacement(USER)
        // onNode needs exactly one match, so the owner checkbox must stay the form's only
        // toggleable node.
        compose.onNode(isToggleable()).performClick()
        compose.press("Buat akun")
        compose.waitForText("Email sudah terdaftar.")
        compose.field("Email").performTextReplacement("rina@sekitar.test")
        compose.press("Buat akun")
        compose.waitForText("Hai, Rina Ayu. Selamat datang!")
        // The owner checkbox made an owner account: its profile links to the owner's places.
        compose.scrollDownTo("Tempat milikku", exact = true)

        // A restarted app reads the stored token and is signed in; once the server drops the
        // token, the next start clears it.
        val app = compose.app
        // The sign-up stored a token; a new AppModel on the same Application reads it by itself
        // and loads the user, which waitForModel lets the main looper deliver.
        val token = TokenVault(app).read()!!
        val again = AppModel(app)
        compose.waitForModel { again.user != null }
        assertEquals("Rina Ayu", again.user!!.text("name"))
        // The logout goes straight to the server with that token, so the app learns of it only
        // when the next AppModel starts.
        server.call("POST", "auth/logout", token)
        val later = AppModel(app)
        compose.waitForModel { TokenVault(app).read() == null }
        assertNull(later.user)
    }

    @Test
    fun theButtonWaitsForAnEmailAPasswordOfEightAndOnSignupAName() {
        compose.launchToHome()
        compose.tap("Profil")
        compose.tap("Masuk / daftar")
        val masuk = hasText("Masuk") and hasClickAction()
        compose.waitFor(masuk)
        compose.onNode(masuk).assertIsNotEnabled()
        compose.typeInto("Password", "12345678")
        compose.onNode(masuk).assertIsNotEnabled()
        compose.typeInto("Email", "   ")
        compose.onNode(masuk).assertIsNotEnabled()
        compose.field("Email").performTextReplacement("a@b.co")
        compose.onNode(masuk).assertIsEnabled()
        compose.field("Password").performTextReplacement("1234567")
        compose.onNode(masuk).assertIsNotEnabled()
        compose.tap("Baru di sini? Buat akun")
        compose.field("Password").performTextReplacement("12345678")
        val daftar = hasText("Buat akun") and hasClickAction()
        compose.onNode(daftar).assertIsNotEnabled()
        compose.typeInto("Nama kamu", "Rina")
        compose.onNode(daftar).assertIsEnabled()
    }
}
