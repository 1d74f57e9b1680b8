package com.bravano.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** A copy of stubs/seed.json changed by [edit], for a StubServer(seed). */
fun seedFile(edit: JSONObject.() -> Unit): File = File.createTempFile("seed", ".json").apply {
    deleteOnExit()
    writeText(JSONObject(File("stubs/seed.json").readText()).apply(edit).toString())
}

/** The seed plus 40 published UMKM places "Lapak Warga 01".."40" without coordinates (51 published in all). */
fun placesSeed() = seedFile {
    val places = getJSONArray("places")
    for (i in 1..40) places.put(JSONObject().put("id", 100 + i).put("slug", "lapak-warga-$i").put("name", "Lapak Warga %02d".format(i))
        .put("category_id", 10).put("owner_id", JSONObject.NULL).put("status", "published").put("verified", false)
        .put("district", "Pringsewu").put("address", "Pasar Lama").put("latitude", JSONObject.NULL).put("longitude", JSONObject.NULL)
        .put("photo", "").put("gallery", JSONArray()).put("business_links", JSONArray()).put("products", JSONArray())
        .put("updated_at", "2025-01-01T08:00:00+07:00"))
}

/** The bottom tab [label] (its icon and text carry the same label). */
fun AppRule.openTab(label: String) {
    waitFor(hasText(label) and hasContentDescription(label))
    onNode(hasText(label) and hasContentDescription(label)).performClick()
}

/** Scrolls the screen's vertical list until [text] (with [exact], a node showing just [text]) is composed. */
fun AppRule.scrollDownTo(text: String, exact: Boolean = false) {
    waitForIdle()
    onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .performScrollToNode(hasText(text, substring = !exact))
}

fun AppRule.showing(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** Signs in on the login screen already shown, and waits until the welcome snackbar (over the screen's foot) is gone. */
fun AppRule.logInHere(email: String, password: String) {
    typeInto("Email", email)
    typeInto("Password", password)
    press("Masuk")
    waitFor(hasText("Edit profil") and hasClickAction())
    waitForModel(15_000) { model.notice == null }
}


/** Waits for the notice [text] and until its snackbar (over the screen's bottom) is gone. */
fun AppRule.noticeShown(text: String) {
    waitForText(text)
    waitForModel(15_000) { model.notice == null }
}

/** Taps the icon tile of a CategoryTile, above its [label] (the label itself is not clickable). */
fun AppRule.tapTileAbove(label: String) {
    waitForText(label)
    waitForIdle()
    val bounds = onNode(hasText(label)).fetchSemanticsNode().boundsInRoot
    onRoot().performTouchInput { click(Offset(bounds.center.x, bounds.top - 34.dp.toPx())) }
}

/** Taps the profile grid's tile at [position] (0-based, row by row); tiles past the stories are blank. */
fun AppRule.tapGridTile(position: Int) {
    waitForIdle()
    val height = with(density) { 104.dp.roundToPx() }
    val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    val tiles = nodes.indices.filter { nodes[it].size.height == height }.sortedWith(compareBy({ nodes[it].boundsInRoot.top }, { nodes[it].boundsInRoot.left }))
    onAllNodes(hasClickAction())[tiles[position]].performClick()
}
