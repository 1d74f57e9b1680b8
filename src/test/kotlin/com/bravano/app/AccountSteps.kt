package com.bravano.app

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Asks the stub server directly, as another device would. */
fun StubServer.call(method: String, path: String, token: String? = null, body: RequestBody? = null): JSONObject {
    val request = Request.Builder().url("${root}api/v1/$path").header("Accept", "application/json")
        .method(method, body ?: if (method == "GET") null else ByteArray(0).toRequestBody())
    token?.let { request.header("Authorization", "Bearer $it") }
    return OkHttpClient().newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
}

fun jsonBody(o: JSONObject) = o.toString().toRequestBody("application/json".toMediaType())

fun StubServer.token(email: String, password: String): String =
    call("POST", "auth/login", body = jsonBody(JSONObject().put("email", email).put("password", password))).getJSONObject("data").getString("token")

/** Waits for the app's state; under Robolectric only waitForIdle runs the main looper's posted work. */
fun AppRule.waitForModel(millis: Long = 10_000, condition: () -> Boolean) = waitUntil(millis) { waitForIdle(); condition() }

/** Clicks the clickable node whose text is exactly [text], once no snackbar covers the screen's foot. */
fun AppRule.press(text: String) {
    waitForModel { model.notice == null }
    waitFor(hasText(text) and hasClickAction())
    onNode(hasText(text) and hasClickAction()).performClick()
}

fun AppRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** The app's Application as the model holds it (under Robolectric a later test's model may keep an earlier test's). */
val AppRule.app: Application get() = model.getApplication()
