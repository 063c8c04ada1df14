package com.caltato.webview.internal

import android.webkit.WebView

/**
 * Asked first for every URL the page navigates to; true means the URL was handled.
 */
interface WebViewListener {
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
