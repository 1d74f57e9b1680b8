package com.bravano.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import org.robolectric.Shadows.shadowOf

/** The intent the app last handed to another app (openLink, share). */
fun AppRule.started(): Intent = shadowOf(activity).nextStartedActivity

/** The HTML the article's WebView was given. */
fun AppRule.article(): String {
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    return find(activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty()
}

/** The top bar's back button. */
fun AppRule.goBack() {
    waitFor(hasContentDescription("Kembali"))
    onNode(hasContentDescription("Kembali")).performClick()
}
