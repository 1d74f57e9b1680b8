/*
 * Submits a new place: an optional photo becomes a temporary file, is sent with the text fields as
 * one multipart POST, and then the view switches to the owner list with a notice.
 */
package com.bravano.app

import android.net.Uri
import java.io.File

internal suspend fun AppModel.savePlaceJob(photo: Uri?, name: String, categoryId: String, address: String, description: String, whatsapp: String) {
    val photos = mutableListOf<File>()
    try {
        photo?.let { photos += PhotoUpload.prepare(getApplication(), it) }
        // Every text field except categoryId is trimmed before sending.
        val fields = mutableMapOf("name" to name.trim(), "category_id" to categoryId, "address" to address.trim(), "description" to description.trim(), "whatsapp" to whatsapp.trim())
        api.request("owner/places", "POST", multipart = PhotoUpload.body(fields, photos, "main_photo"))
        if (history.isNotEmpty()) history.removeAt(history.lastIndex)
        screen = Screen("owner", title = "Tempat milikku")
        query = ""
        refresh()
        notice = "Tempat dikirim untuk diperiksa admin."
    } finally {
        // Temporary photo files are deleted even when preparing or sending throws.
        photos.forEach { it.delete() }
    }
}
