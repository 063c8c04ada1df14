package com.caltato.webview

/**
 * Receives the events of a WebView opened by the deprecated show methods.
 */
interface GpmWebViewListener {
    fun onOpenEvent(exception: GpmWebViewException?)

    fun onCloseEvent(exception: GpmWebViewException?)

    fun onSchemeEvent(schemeCommand: String?, exception: GpmWebViewException?)

    fun onPageLoadEvent(url: String?)
}
