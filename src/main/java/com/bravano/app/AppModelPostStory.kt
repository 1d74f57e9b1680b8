/*
 * Prepares each photo as a file, posts them in one form with body, tags and submission key, then
 * goes back with a notice.
 */
package com.bravano.app

import android.net.Uri

import java.io.File

internal suspend fun AppModel.postStoryJob(photos: List<Uri>, body: String, tags: String, submission: String) {
    val files = mutableListOf<File>()
    try {
        photos.forEach { files += PhotoUpload.prepare(getApplication(), it) }
        val form = PhotoUpload.body(mapOf("body" to body, "tags" to tags, "submission_key" to submission), files)
        api.request("stories", "POST", null, form)
        back()
        notice = "Ceritamu sudah tayang!"
    } finally {
        // Runs even on failure, so any files prepared before the error are removed.
        files.forEach(File::delete)
    }
}
