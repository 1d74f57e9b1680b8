/*
 * Drives a first launch against the stub server: it skips onboarding with "Lewati", waits for the
 * home tab's "Kuliner" category, then expects "Sekitar Pringsewu" on screen.
 */
package com.bravano.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Order 0 makes the stub server the outer rule, so it is running before the order-1 rule
     * launches MainActivity and the app makes its first requests.
     */
    @get:Rule(order = 0) val server = StubServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchGoesFromOnboardingToTheHomeTabFilledByTheServer() {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Lewati")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lewati").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Kuliner")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sekitar Pringsewu").assertExists()
    }
}
