package com.bravano.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

/** The compose rule of a test that runs the app's MainActivity. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The app's own model, as MainActivity holds it. */
val AppRule.model: AppModel get() = ViewModelProvider(activity as ComponentActivity)[AppModel::class.java]

fun AppRule.waitFor(matcher: SemanticsMatcher, millis: Long = 10_000) =
    waitUntil(millis) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForText(text: String, millis: Long = 10_000) = waitFor(hasText(text, substring = true), millis)

fun AppRule.tap(text: String) {
    waitForText(text)
    onNodeWithText(text, substring = true).performClick()
}

/** Splash, onboarding skipped with Lewati, the home tab loaded, the opening promotion closed. */
fun AppRule.launchToHome() {
    waitForText("Lewati", 5_000)
    onNodeWithText("Lewati").performClick()
    waitForText("Kuliner")
    if (promotionShows()) onNode(hasContentDescription("Tutup promosi")).performClick()
}

/** Whether the opening promotion shows: it does once its image has loaded, which may be a moment after the home tab. */
fun AppRule.promotionShows() = runCatching { waitFor(hasContentDescription("Tutup promosi"), 3_000) }.isSuccess

fun AppRule.typeInto(label: String, value: String) {
    waitFor(hasSetTextAction() and hasText(label, substring = true))
    onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(value)
}

/** Signs in through the app's login screen, from the Profil tab (see logInHere). */
fun AppRule.signIn(email: String, password: String) {
    tap("Profil")
    tap("Masuk / daftar")
    logInHere(email, password)
}

const val OWNER = "owner@sekitar.test"
const val OWNER_PASSWORD = "pemilik123"
const val USER = "warga@sekitar.test"
const val USER_PASSWORD = "warga1234"
