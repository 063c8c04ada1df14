package com.caltato.webview.internal

/**
 * Tells the fragment how to load its content. A bundle with no load type loads its "url" entry.
 */
enum class WebViewLoadType(val value: String) {
    HTML_STRING("htmlString")
}
