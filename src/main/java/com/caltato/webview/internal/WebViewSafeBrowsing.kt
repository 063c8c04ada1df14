package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

/**
 * Opens a URL outside the WebView, in a browser tab (Custom Tabs protocol) with the configured
 * toolbar colour.
 */
object WebViewSafeBrowsing {

    private const val TAG = "WebViewSafeBrowsing"
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

    fun showUrl(
            activity: Activity,
            url: String,
            configuration: GpmSafeBrowsingConfiguration? = null,
            callback: GpmWebViewCallback? = null
    ) {
        if (!URLUtil.isNetworkUrl(url) || Uri.parse(url).host.isNullOrEmpty()) {
            Logger.w(TAG, "The URL should be started by 'http://' or 'https://' and have a host.  (${url})")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."))
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A session extra, even a null one, is what makes the browser open a custom tab.
        intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
        intent.putExtra(EXTRA_TOOLBAR_COLOR, (configuration ?: GpmSafeBrowsingConfiguration.Builder().build()).navigationBarColor)
        activity.startActivity(intent)
        callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
    }
}
