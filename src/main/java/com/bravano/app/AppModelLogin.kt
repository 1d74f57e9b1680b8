/*
 * Logs in, or registers when a name is given, then saves the returned token, stores the user and
 * opens tab 4.
 */
package com.bravano.app

import android.os.Build

import org.json.JSONObject

internal suspend fun AppModel.loginJob(email: String, password: String, name: String, owner: Boolean) {
    val body = JSONObject()
        .put("email", email.trim())
        .put("password", password)
        .put("device_name", "Android ${Build.MODEL.take(60)}")
    // Registration reuses the password as its confirmation and sends the role owner or user.
    val route = if (name.isBlank()) "auth/login" else "auth/register"
    if (name.isNotBlank()) {
        body.put("name", name.trim())
            .put("password_confirmation", password)
            .put("role", if (owner) "owner" else "user")
    }
    val response = obj(api.request(route, method = "POST", body = body), "data")
    api.tokens.save(response.getString("token"))
    user = obj(response, "user")
    notice = "Hai, ${user?.let { text(it, "name") }}. Selamat datang!"
    selectTab(4)
}
