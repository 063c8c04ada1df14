/*
 * Opens at most one in-app web view at a time, as a fragment laid over the activity's content,
 * after checking the target and packing it into a Bundle: either "url", or "htmlString" plus
 * "loadType", with an optional "configuration". There are two parallel sets of entry points. The
 * listener-based ones report through GpmWebViewListener, and the callback-based ones report
 * through GpmWebViewCallback. Both go through the same already-open guard, store their receiver
 * and scheme lists in shared state, then post fragment creation to the UI thread. While a view is
 * open, shouldHandleCustomSchemeForEvent, raiseCallback and closeProcess forward scheme matches,
 * page loads and close events to the stored receiver. closeProcess resets all shared state, which
 * is what lets the next show go ahead.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewListener
import java.util.Locale

/**
 * GPM WebView Manager
 *
 */
object WebViewManager {

    /**
     * Used as the log tag and as the first argument of every GpmWebViewException built here.
     */
    private const val TAG = "WebViewManager"

    /**
     * The single live fragment, where null means nothing is shown. Only closeProcess sets it back
     * to null; close does not.
     */
    private var webFragment: WebViewFragment? = null
    // Set while a show is posted to the UI thread and has not yet assigned webFragment.
    private var isShowPending = false

    /**
     * Receiver for listener-based shows; set by showWebViewDeprecated and cleared by closeProcess.
     */
    private var eventListener: GpmWebViewListener? = null
    /**
     * Receiver for callback-based shows; set by showWebView and cleared by closeProcess.
     */
    private var eventCallback: GpmWebViewCallback? = null

    /**
     * Prefixes that shouldHandleCustomSchemeForEvent compares, ignoring case, against the start of
     * each URL it is given.
     */
    private var savedSchemeList: MutableList<String>? = null
    /**
     * Entries of the form "scheme|command" or "scheme|command|argument", which
     * customSchemePostCommand splits on "|".
     */
    private var savedSchemeCommandList: MutableList<String>? = null

    // Deprecated
    @Deprecated("This function is deprecated. Use [GpmWebViewCallback] instead.")
    fun showUrl(
            activity: Activity,
            url: String,
            configuration: GpmWebViewConfiguration? = null,
            schemeList: List<String>? = null,
            listener: GpmWebViewListener? = null
    ) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  (${url})")
            listener?.onOpenEvent(GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."))
            return
        }
        val host = Uri.parse(url).host
        if (host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            listener?.onOpenEvent(GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."))
            return
        }

        // These keys become the fragment's arguments; the configuration is stored only when one is
        // given.
        val bundle = Bundle()
        bundle.putString("url", url)
        configuration?.let { bundle.putSerializable("configuration", it) }

        showWebViewDeprecated(activity, bundle, schemeList, listener)
    }

    @Deprecated("This function is deprecated. Use [GpmWebViewCallback] instead.")
    fun showHtmlFile(
            activity: Activity,
            filepath: String,
            configuration: GpmWebViewConfiguration? = null,
            schemeList: List<String>? = null,
            listener: GpmWebViewListener? = null
    ) {
        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  (${filepath})")
            listener?.onOpenEvent(GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid file path."))
            return
        }

        val bundle = Bundle()
        bundle.putString("url", filepath)
        configuration?.let { bundle.putSerializable("configuration", it) }

        showWebViewDeprecated(activity, bundle, schemeList, listener)
    }

    @Deprecated("This function is deprecated. Use [GpmWebViewCallback] instead.")
    fun showHtmlString(
            activity: Activity,
            htmlString: String,
            configuration: GpmWebViewConfiguration? = null,
            schemeList: List<String>? = null,
            listener: GpmWebViewListener? = null
    ) {
        // Only an empty string is rejected; the HTML content itself is not checked.
        if (htmlString.isEmpty()) {
            Logger.w(TAG, "Invalid HTML string.")
            listener?.onOpenEvent(GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid HTML string."))
            return
        }

        val bundle = Bundle()
        bundle.putString("htmlString", htmlString)
        // loadType marks this bundle as holding raw HTML; the URL and file shows leave it unset.
        bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)
        configuration?.let { bundle.putSerializable("configuration", it) }

        showWebViewDeprecated(activity, bundle, schemeList, listener)
    }

    /**
     * Same checks as the deprecated showUrl, but errors go out as an OPEN event with null data.
     * The configuration's schemeCommandList is also passed on, so scheme commands can run.
     */
    fun showUrl(
            activity: Activity,
            url: String,
            configuration: GpmWebViewConfiguration? = null,
            schemeList: List<String>? = null,
            callback: GpmWebViewCallback? = null
    ) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  (${url})")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."))
            return
        }
        val host = Uri.parse(url).host
        if (host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."))
            return
        }

        val bundle = Bundle()
        bundle.putString("url", url)
        configuration?.let { bundle.putSerializable("configuration", it) }

        // A null configuration means no scheme commands are saved for this show.
        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
    }

    fun showHtmlFile(
            activity: Activity,
            filepath: String,
            configuration: GpmWebViewConfiguration? = null,
            schemeList: List<String>? = null,
            callback: GpmWebViewCallback? = null
    ) {
        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  (${filepath})")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid file path."))
            return
        }

        val bundle = Bundle()
        bundle.putString("url", filepath)
        configuration?.let { bundle.putSerializable("configuration", it) }

        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
    }

    fun showHtmlString(
            activity: Activity,
            htmlString: String,
            configuration: GpmWebViewConfiguration? = null,
            schemeList: List<String>? = null,
            callback: GpmWebViewCallback? = null
    ) {
        if (htmlString.isEmpty()) {
            Logger.w(TAG, "Invalid HTML string.")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid HTML string."))
            return
        }

        val bundle = Bundle()
        bundle.putString("htmlString", htmlString)
        bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)
        configuration?.let { bundle.putSerializable("configuration", it) }

        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, callback)
    }

    /**
     * Removes the fragment but leaves the shared state alone; closeProcess is what resets it.
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state. Does nothing when no fragment is tracked.
     */
    fun close(activity: Activity) {
        activity.runOnUiThread {
            webFragment?.let {
                activity.fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }

    /**
     * False when no fragment is tracked.
     */
    val isActive: Boolean
        get() {
            return webFragment?.isActive() ?: false
        }

    fun canGoBack(): Boolean {
        return webFragment?.canGoBack() ?: false
    }

    fun canGoForward(): Boolean {
        return webFragment?.canGoForward() ?: false
    }

    /**
     * Returns null when no fragment is tracked and Unit otherwise, so the caller can tell whether
     * the call reached a fragment.
     */
    fun goBack(): Unit? {
        return webFragment?.goBack()
    }

    fun goForward(): Unit? {
        return webFragment?.goForward()
    }

    /**
     * Posted to the UI thread. webFragment is read when the runnable runs, so if closeProcess has
     * cleared it by then, the call does nothing.
     */
    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread {
            webFragment?.setPosition(x, y)
        }
    }

    fun setSize(activity: Activity, width: Int, height: Int) {
        activity.runOnUiThread {
            webFragment?.setSize(width, height)
        }
    }

    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        activity.runOnUiThread {
            webFragment?.setMargins(left, top, right, bottom)
        }
    }

    /**
     * These getters read the fragment on the caller's thread and return 0 when none is tracked.
     */
    fun getX(): Int {
        return webFragment?.getX() ?: 0
    }

    fun getY(): Int {
        return webFragment?.getY() ?: 0
    }

    fun getWidth(): Int {
        return webFragment?.getWidth() ?: 0
    }

    fun getHeight(): Int {
        return webFragment?.getHeight() ?: 0
    }

    /**
     * Runs on the UI thread and is silently dropped when nothing is open.
     */
    fun evaluateJavaScript(activity: Activity, jsString: String) {
        activity.runOnUiThread {
            webFragment?.evaluateJavaScript(jsString)
        }
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW. Any exception, such as no matching
     * activity, is logged and not rethrown.
     */
    fun openWebBrowser(activity: Activity, url: String) {
        try {
            Uri.parse(url)?.let {
                Logger.d(TAG, "openWebBrowser : $url")
                activity.startActivity(Intent(Intent.ACTION_VIEW, it))
            } ?: run {
                Logger.w(TAG, "scheme Syntax exception : $url")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : " + e.message)
        }
    }

    /***************************************************************************
     * Private
     **************************************************************************/
    // Runs every command registered for the scheme, in list order
    private fun customSchemePostCommand(url: String) {
        savedSchemeCommandList?.let { list ->
            list.forEach { value ->
                val paramList = value.split("|")

                // Entries with fewer than two fields, or with an unknown command name, are
                // skipped.
                if ((paramList.size >= 2) && (url.equals(paramList[0], true))) {
                    when (paramList[1]) {
                        "close" -> {
                            // close needs an Activity, so the fragment's host activity is used; if
                            // the fragment has none, nothing happens.
                            webFragment?.activity?.let {
                                close(it)
                            }
                        }
                        "loadUrl" -> {
                            // The argument is field 2 only, so an argument that itself contains
                            // "|" is cut at its first "|".
                            if (paramList.size > 2) {
                                val urlString = paramList[2]
                                // Called on the current thread, not posted to the UI thread.
                                webFragment?.loadUrl(urlString)
                            }
                        }
                        "executeJavascript" -> {
                            if (paramList.size > 2) {
                                val javascriptString = paramList[2]
                                webFragment?.activity?.let {
                                    evaluateJavaScript(it, javascriptString)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first saved prefix that starts the URL, compared in lower case under the default
     * locale. On a match it notifies both receivers, runs that prefix's commands and returns true.
     * It returns false when nothing matches or no list is saved.
     */
    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        Logger.d(TAG, "shouldHandleCustomScheme : $url")
        savedSchemeList?.let { list ->
            list.find { string ->
                url.lowercase(Locale.getDefault()).startsWith(string.lowercase(Locale.getDefault()))
            }?.run {
                // Custom Scheme Event
                eventListener?.onSchemeEvent(url, null)
                eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)

                // this is the matched prefix string, not the URL.
                customSchemePostCommand(this)

                return true
            }
            return false
        } ?: run {
            return false
        }
    }

    /**
     * Sends CLOSE to whichever receiver is set, then clears every shared field. Clearing
     * webFragment is what lets the already-open guard pass on the next show.
     */
    fun closeProcess(error: GpmWebViewException?) {
        Logger.d(TAG, "closeProcess : $error")

        eventListener?.onCloseEvent(error)
        eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, error)

        savedSchemeList = null
        savedSchemeCommandList = null
        eventListener = null
        eventCallback = null
        webFragment = null
    }

    /**
     * The listener has only a page-load hook, so every other event type reaches only the callback.
     */
    fun raiseCallback(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {
        if (eventType == GpmWebViewCallbackType.PAGE_LOAD) {
            eventListener?.onPageLoadEvent(data)
        }

        eventCallback?.onEvent(eventType, data, exception)
    }

    @Deprecated("This function is deprecated. Use [GpmWebViewCallback] instead.")
    private fun showWebViewDeprecated(
        activity: Activity,
        bundle: Bundle,
        schemeList: List<String>? = null,
        listener: GpmWebViewListener? = null
    ) {
        // isShowPending covers the gap between posting and the runnable assigning webFragment;
        // without it, two quick shows from a background thread could both pass.
        if (webFragment != null || isShowPending) {
            Logger.w(TAG, "WebView already open.")
            listener?.onOpenEvent(GpmWebViewException(TAG, GpmWebViewErrorCode.ALREADY_OPEN, "WebView already open."))
            return
        }

        // Receiver and schemes are stored before posting, so events raised as soon as the fragment
        // starts can find them.
        eventListener = listener
        // The deprecated path never saves scheme commands.
        setSchemeEvent(schemeList, null)

        isShowPending = true
        activity.runOnUiThread {
            // The fragment is created and tracked on the UI thread. Open success is reported right
            // after commit, which is asynchronous, so the fragment may not be attached yet.
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            webFragment = fragment
            isShowPending = false
            activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment, WebViewFragment.TAG).commitAllowingStateLoss()
            listener?.onOpenEvent(null)
        }
    }

    private fun showWebView(
            activity: Activity,
            bundle: Bundle,
            schemeList: List<String>? = null,
            schemeCommandList: List<String>? = null,
            callback: GpmWebViewCallback? = null
    ) {
        if (webFragment != null || isShowPending) {
            Logger.w(TAG, "WebView already open.")
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, GpmWebViewException(TAG, GpmWebViewErrorCode.ALREADY_OPEN, "WebView already open."))
            return
        }

        eventCallback = callback
        setSchemeEvent(schemeList, schemeCommandList)

        isShowPending = true
        activity.runOnUiThread {
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            webFragment = fragment
            isShowPending = false
            // Adding to android.R.id.content lays the fragment over the activity's root content,
            // under WebViewFragment.TAG.
            activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment, WebViewFragment.TAG).commitAllowingStateLoss()
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
        }
    }

    /**
     * Each list is copied, so later changes by the caller have no effect here. A null list leaves
     * the previously saved list in place.
     */
    private fun setSchemeEvent(schemeList: List<String>?, schemeCommandList: List<String>?) {
        schemeList?.let {
            val newSavedSchemeList = it.toMutableList()
            savedSchemeList = newSavedSchemeList
            newSavedSchemeList.forEach { scheme ->
                Logger.d(TAG, "scheme add : $scheme")
            }
        }
        schemeCommandList?.let {
            val newSchemeCommandList = it.toMutableList()
            savedSchemeCommandList = newSchemeCommandList
            newSchemeCommandList.forEach { scheme ->
                Logger.d(TAG, "schemeCommand add : $scheme")
            }
        }
    }

    /**
     * webFragment is checked before posting and again inside the runnable. A warning is logged
     * when no fragment is tracked.
     */
    fun setOrientation(activity: Activity, orientation: Int) {
        webFragment?.let {
            activity.runOnUiThread {
                webFragment?.setOrientation(orientation)
            }
        } ?: run {
            Logger.w(TAG, "WebView instance is null.")
            return
        }
    }
}
