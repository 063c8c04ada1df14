package com.caltato.webview

/**
 * The events sent to [GpmWebViewCallback]. The plug-in sends the ordinal, so the order is part
 * of the wire contract.
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    PAGE_STARTED,
    PAGE_LOAD,
    SCHEME,
    GO_BACK,
    GO_FORWARD,
    MULTI_WINDOW_OPEN,
    MULTI_WINDOW_CLOSE
}
