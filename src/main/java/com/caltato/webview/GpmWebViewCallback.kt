package com.caltato.webview

/**
 * Receives every event of a WebView opened by the current show methods.
 */
interface GpmWebViewCallback {
    fun onEvent(callbackType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?)
}
