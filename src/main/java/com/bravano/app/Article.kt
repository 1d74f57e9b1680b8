/*
 * Shows the news article held in vm.detail. Until the detail has an id, it hands off to
 * LoadingOrError. Otherwise it builds one HTML page from the detail's fields and renders it in a
 * WebView below NewsActions. Navigations from the page go to openLink instead of loading inside
 * the WebView.
 */
package com.bravano.app

import android.net.Uri
import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun NewsScreen(vm: AppModel) {
    val detail = vm.detail
    // A detail without an "id" key counts as not loaded, so none of the page building below runs.
    if (!detail.has("id")) {
        LoadingOrError(vm)
        return
    }
    val baseUri = Uri.parse(vm.api.base)
    // Only the scheme and authority of the API base are kept, so any path segments of the base are
    // dropped. Relative links and images in the article then resolve against the server root.
    val baseUrl = "${baseUri.scheme}://${baseUri.authority}/"
    // Keyed on exactly the five fields the page reads, so the HTML string is rebuilt only when one
    // of them changes.
    val html = remember(detail.text("content_html"), detail.text("title"), detail.text("cover_url"), detail.text("published_at"), detail.text("source_name")) {
        val cover = detail.text("cover_url").takeIf { it.isNotBlank() }
        // A blank cover_url yields no img tag at all. Title, date, source and cover URL are
        // HTML-escaped, while content_html is inserted as markup. The date keeps only its first
        // ten characters, e.g. the date part of an ISO timestamp.
        val coverTag = cover?.let { "<img class='cover' src='${TextUtils.htmlEncode(it)}'>" }.orEmpty()
        """<!doctype html><html lang="id"><meta name="viewport" content="width=device-width, initial-scale=1">
        <style>body{margin:18px;color:#19382b;font:17px/1.72 sans-serif;overflow-wrap:anywhere}h1{font-size:27px;line-height:1.25}img{max-width:100%;height:auto;border-radius:14px}.cover{width:100%;max-height:42vh;object-fit:cover}small{color:#52665c}a{color:#097044}</style>
        <body>$coverTag<h1>${TextUtils.htmlEncode(detail.text("title"))}</h1><small>${TextUtils.htmlEncode(detail.text("published_at").take(10))}</small>
        <article>${detail.text("content_html")}</article><footer>${TextUtils.htmlEncode(detail.text("source_name"))}</footer></body></html>"""
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        NewsActions(vm)
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = {
                WebView(it).apply {
                    // Scripts and file and content access are switched off for everything this
                    // WebView loads.
                    settings.javaScriptEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    webViewClient = object : WebViewClient() {
                        // Here `it` is the factory's Context. Every navigation the page attempts
                        // is passed to openLink, and returning true stops the WebView from loading
                        // it itself.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            openLink(it, request.url.toString())
                            return true
                        }
                    }
                }
            },
            update = {
                if (it.tag != html) {
                    // The tag remembers the last HTML loaded, so recompositions with an unchanged
                    // page skip reloading.
                    it.tag = html
                    it.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
                }
            },
            onRelease = { it.destroy() },
        )
    }
}
