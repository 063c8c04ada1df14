package com.caltato.webview

/**
 * The plug-in maps the configuration's style ordinal onto these values.
 */
enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
