/*
 * Toggles like or save on the shown story by sending the opposite of its current flag, then
 * updates detail from the response.
 */
package com.bravano.app

import org.json.JSONObject

internal suspend fun AppModel.reactionJob(kind: String) {
    val key = if (kind == "like") "is_liked" else "is_saved"
    val result = api.request(
        "stories/${detail.optInt("id")}/reactions/$kind",
        "PUT",
        JSONObject().put("active", !detail.optBoolean(key))
    )
    // Copies detail before editing, so a new object is assigned rather than the old one changed.
    detail = JSONObject(detail.toString())
        .put(key, result.optBoolean("active"))
        .put(if (kind == "like") "likes_count" else "saves_count", result.optInt("count"))
}
