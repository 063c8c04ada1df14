package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing
import kotlin.jvm.JvmStatic

/**
 * Represents public methods for the plugin
 */
object GpmWebView {

    /**
     * Attempts to show the given URL.
     * @param activity The activity that owns the WebView.
     * @param url The target URL.
     * @param configuration The configuration for the WebView.
     * @param schemeList The list of custom schemes to be handled by the WebView.
     * @param eventListener The callback object for the WebView.
     */
    @JvmStatic
    fun showUrlDeprecated(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        eventListener: GpmWebViewListener? = null
    ) {
        // The listener's static type picks which WebViewManager.showUrl overload runs, so changing
        // the parameter type here would silently route the call to a different overload.
        WebViewManager.showUrl(activity, url, configuration, schemeList, eventListener)
    }

    /**
     * Loads the HTML content from the given file path.
     * @param activity The activity that owns the WebView.
     * @param filepath The file path.
     * @param configuration The configuration for the WebView.
     * @param schemeList The list of custom schemes to be handled by the WebView.
     * @param eventListener The callback object for the WebView.
     */
    @JvmStatic
    fun showHtmlFileDeprecated(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        eventListener: GpmWebViewListener? = null
    ) {
        // Delegates by parameter type, as in showUrlDeprecated. The Kotlin defaults of null only
        // help Kotlin callers, because without @JvmOverloads Java callers must pass all five
        // arguments.
        WebViewManager.showHtmlFile(activity, filepath, configuration, schemeList, eventListener)
    }

    /**
     * Loads the given string HTML content.
     * @param activity The activity that owns the WebView.
     * @param htmlString The HTML string.
     * @param configuration The configuration for the WebView.
     * @param schemeList The list of custom schemes to be handled by the WebView.
     * @param eventListener The callback object for the WebView.
     */
    @JvmStatic
    fun showHtmlStringDeprecated(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        eventListener: GpmWebViewListener? = null
    ) {
        // Same overload choice as the other deprecated entry points. Keep the eventListener type
        // distinct from GpmWebViewCallback so both forms stay separately callable.
        WebViewManager.showHtmlString(activity, htmlString, configuration, schemeList, eventListener)
    }

    /**
     * Attempts to show the given URL.
     * @param activity The activity that owns the WebView.
     * @param url The target URL.
     * @param configuration The configuration for the WebView.
     * @param schemeList The list of custom schemes to be handled by the WebView.
     * @param callback The callback object for the WebView.
     */
    @JvmStatic
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // The configuration, schemeList and callback are passed through unchanged, including null,
        // so any defaulting for them happens in the internal classes.
        WebViewManager.showUrl(activity, url, configuration, schemeList, callback)
    }

    /**
     * Loads the HTML content from the given file path.
     * @param activity The activity that owns the WebView.
     * @param filepath The file path.
     * @param configuration The configuration for the WebView.
     * @param schemeList The list of custom schemes to be handled by the WebView.
     * @param callback The callback object for the WebView.
     */
    @JvmStatic
    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // The filepath is forwarded as given. This method does no existence or format check.
        WebViewManager.showHtmlFile(activity, filepath, configuration, schemeList, callback)
    }

    /**
     * Loads the given string HTML content.
     * @param activity The activity that owns the WebView.
     * @param htmlString The HTML string.
     * @param configuration The configuration for the WebView.
     * @param schemeList The list of custom schemes to be handled by the WebView.
     * @param callback The callback object for the WebView.
     */
    @JvmStatic
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // The HTML string is forwarded as given, so an empty string reaches WebViewManager
        // unchanged.
        WebViewManager.showHtmlString(activity, htmlString, configuration, schemeList, callback)
    }

    /**
     * Attempts to show the given URL.
     * @param activity The activity that owns the SafeBrowsing WebView.
     * @param url The target URL.
     * @param configuration The configuration for the SafeBrowsing WebView.
     * @param callback The callback object for the WebView.
     */
    @JvmStatic
    fun showSafeBrowsing(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // This goes through WebViewSafeBrowsing rather than WebViewManager, and it takes no
        // schemeList. The close, navigation and layout methods below call only WebViewManager.
        WebViewSafeBrowsing.showUrl(activity, url, configuration, callback)
    }

    /**
     * Closes the WebView.
     * @param activity The activity that owns the WebView.
     */
    @JvmStatic
    fun close(activity: Activity) {
        // This is the only teardown entry point here, and it needs the owning activity, while the
        // query methods below do not.
        WebViewManager.close(activity)
    }

    /**
     * Returns whether the WebView is active or not.
     */
    @JvmStatic
    fun isActive(): Boolean {
        // This takes no activity, so the answer comes from state held inside WebViewManager.
        return WebViewManager.isActive
    }

    /**
     * Returns whether the WebView can go back in the web navigation history.
     */
    @JvmStatic
    fun canGoBack(): Boolean {
        // This is read from WebViewManager state without an activity, like isActive.
        return WebViewManager.canGoBack()
    }

    /**
     * Returns whether the WebView can go forward in the web navigation history.
     */
    @JvmStatic
    fun canGoForward(): Boolean {
        // This is read without an activity, like canGoBack.
        return WebViewManager.canGoForward()
    }

    /**
     * Moves back in the web navigation history.
     */
    @JvmStatic
    fun goBack() {
        // Unlike the layout setters, this needs no activity argument.
        WebViewManager.goBack()
    }

    /**
     * Moves forward in the web navigation history.
     */
    @JvmStatic
    fun goForward() {
        // This needs no activity, like goBack.
        WebViewManager.goForward()
    }

    /**
     * Sets the position of the WebView.
     * @param activity The activity that owns the WebView.
     * @param x The position of the WebView on the x axis.
     * @param y The position of the WebView on the y axis.
     */
    @JvmStatic
    fun setPosition(
        activity: Activity,
        x: Int,
        y: Int
    ) {
        // The coordinates are passed through as they are, with no range check or unit conversion
        // here.
        WebViewManager.setPosition(activity, x, y)
    }

    /**
     * Sets the size of the WebView.
     * @param activity The activity that owns the WebView.
     * @param width The WebView's width.
     * @param height The WebView's height.
     */
    @JvmStatic
    fun setSize(
        activity: Activity,
        width: Int,
        height: Int
    ) {
        // The width and height are forwarded unchanged. Zero or negative values are not rejected
        // at this layer.
        WebViewManager.setSize(activity, width, height)
    }

    /**
     * Sets the margin values of the WebView.
     * @param activity The activity that owns the WebView.
     * @param left The WebView's left margin.
     * @param top The WebView's top margin.
     * @param right The WebView's right margin.
     * @param bottom The WebView's bottom margin.
     */
    @JvmStatic
    fun setMargins(
        activity: Activity,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // All four margins are forwarded in left, top, right, bottom order, and
        // WebViewManager.setMargins must keep that same order.
        WebViewManager.setMargins(activity, left, top, right, bottom)
    }

    /**
     * Returns the position of the WebView on the x axis.
     */
    @JvmStatic
    fun getX(): Int {
        // This returns whatever WebViewManager holds, with no activity needed, unlike setPosition.
        return WebViewManager.getX()
    }

    /**
     * Returns the position of the WebView on the y axis.
     */
    @JvmStatic
    fun getY(): Int {
        // This is the counterpart of getX and has the same no-activity read.
        return WebViewManager.getY()
    }

    /**
     * Returns the WebView's width.
     */
    @JvmStatic
    fun getWidth(): Int {
        // This reads the stored value, which pairs with setSize.
        return WebViewManager.getWidth()
    }

    /**
     * Returns the WebView's height.
     */
    @JvmStatic
    fun getHeight(): Int {
        // This reads the stored value, which pairs with setSize.
        return WebViewManager.getHeight()
    }

    /**
     * Executes the given JavaScript code on the WebView's content.
     * @param activity The activity that owns the WebView.
     * @param script The JavaScript's code.
     */
    @JvmStatic
    fun executeJavaScript(
        activity: Activity,
        script: String
    ) {
        // The public name differs from the delegate, which is evaluateJavaScript. The script is
        // passed through unchanged.
        WebViewManager.evaluateJavaScript(activity, script)
    }

    /**
     * Changes the WebView's orientation.
     * @param activity The activity that owns the WebView.
     * @param orientation The orientation to be set.
     */
    @JvmStatic
    fun setOrientation(
        activity: Activity,
        orientation: Int
    ) {
        // The orientation is an Int and is not validated here, so its meaning is defined by
        // WebViewManager.setOrientation.
        WebViewManager.setOrientation(activity, orientation)
    }

    /**
     * Opens the given URL in a web browser.
     * @param activity The activity to be used.
     * @param url The URL to be opened.
     */
    @JvmStatic
    fun openWebBrowser(
        activity: Activity,
        url: String
    ) {
        // This goes through WebViewManager even though it opens an external browser rather than
        // the WebView.
        WebViewManager.openWebBrowser(activity, url)
    }
}
