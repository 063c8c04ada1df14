package com.caltato.webview

/**
 * The error passed to callbacks and listeners. The plug-in sends toString() as the error text.
 */
class GpmWebViewException(
    val domain: String,
    val code: GpmWebViewErrorCode,
    message: String
) : Exception(message) {

    override fun toString(): String {
        return "GpmWebViewException(domain: $domain, code: $code, message: $message)"
    }
}
