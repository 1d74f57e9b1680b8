/*
 * Updates the "me" profile with a multipart POST whose "_method" part asks for PUT, adding avatar
 * and cover parts only for non-null URIs, then reloads the user and goes back.
 */
package com.bravano.app

import android.net.Uri
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun AppModel.saveProfileJob(name: String, bio: String, location: String, photo: Uri?, cover: Uri?) {
    val files = mutableListOf<File>()
    try {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("_method", "PUT")
            .addFormDataPart("name", name).addFormDataPart("bio", bio).addFormDataPart("location", location)
        // Each prepared file is added to files before its part is built, so cleanup also covers it
        // if a later step fails.
        listOf("avatar" to photo, "cover_photo" to cover).forEach { (field, uri) ->
            uri?.let { PhotoUpload.prepare(getApplication(), it).also(files::add).also { file ->
                builder.addFormDataPart(field, file.name, file.asRequestBody("image/jpeg".toMediaType()))
            } }
        }
        api.request("me", "POST", multipart = builder.build())
        // The profile is fetched again so user holds what the server stored.
        user = api.request("me").obj("data")
        back()
        notice = "Profil diperbarui."
    } finally { files.forEach { it.delete() } }
}
