package com.bravano.app

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A request the server refused; [message] is the server's text and is shown to the user.
 */
class ApiFailure(val code: Int, override val message: String) : Exception(message)

/**
 * The JSON client of the server at [base]; the stored token goes with every request.
 */
class Api(val base: String, val tokens: TokenStore) {
    val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, multipart: MultipartBody? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val content = multipart ?: body?.toString()?.toRequestBody("application/json".toMediaType())
            val builder = Request.Builder().url(base + path).header("Accept", "application/json")
                .method(method, content ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody())
            tokens.read()?.let { builder.header("Authorization", "Bearer $it") }
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) throw ApiFailure(response.code, json.text("message").ifBlank { "Permintaan gagal (${response.code})." })
                json
            }
        }

    fun query(path: String, params: Map<String, String>): String =
        path + "?" + params.entries.joinToString("&") { (key, value) -> "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}" }
}
