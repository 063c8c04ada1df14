/*
 * Codes of a refused show; the plug-in's error text carries their names.
 */
package com.caltato.webview

enum class GpmWebViewErrorCode {
    INVALID_URL,
    ALREADY_OPEN
}
