package com.bravano.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** A field as text; a missing or null field is empty. */
fun text(o: JSONObject, name: String): String = if (o.isNull(name)) "" else o.optString(name)

fun obj(o: JSONObject, name: String): JSONObject = o.optJSONObject(name) ?: JSONObject()

fun list(o: JSONObject, name: String): List<JSONObject> = o.optJSONArray(name).items { getJSONObject(it) }

fun strings(o: JSONObject, name: String): List<String> = o.optJSONArray(name).items { getString(it) }

private fun <T> JSONArray?.items(read: JSONArray.(Int) -> T): List<T> = if (this == null) emptyList() else (0 until length()).map { read(it) }

@JvmName("textOf")
fun JSONObject.text(name: String) = text(this, name)

@JvmName("objOf")
fun JSONObject.obj(name: String) = obj(this, name)

@JvmName("listOf")
fun JSONObject.list(name: String) = list(this, name)

@JvmName("stringsOf")
fun JSONObject.strings(name: String) = strings(this, name)

fun JSONObject.objectOrNull(name: String): JSONObject? = optJSONObject(name)

/** Opens a link in whatever app takes it; a blank link or none to take it does nothing. */
fun openLink(context: Context, url: String) {
    if (url.isBlank()) return
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}

fun share(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** "2026-03-05T10:00:00+07:00" gives "5 Mar 2026"; text that is no date stays as it is. */
fun shortDate(value: String): String =
    runCatching { OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale("id"))) }.getOrDefault(value)
