package com.caltato.webviewplugin

import android.app.Activity
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.caltato.communicator.GpmCommunicatorPlugin
import com.caltato.communicator.vo.GpmCommunicatorMessage
import com.caltato.webview.GpmWebView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.R
import com.caltato.webviewplugin.vo.WebViewMessage
import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Unity host: sends requests to GpmWebViewPlugin through the communicator and keeps
 * every message the plug-in sends back.
 */
abstract class PluginTestBase {

    protected lateinit var activity: Activity
    /**
     * Kept in arrival order; tests index into it and clear it between phases.
     */
    protected val events = mutableListOf<WebViewMessage>()

    @Before
    fun startPlugin() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        GpmWebViewPlugin()
        GpmCommunicatorPlugin.setHostListener { events.add(Gson().fromJson(it.data, WebViewMessage::class.java)) }
    }

    @After
    fun closeView() {
        GpmWebView.close(activity)
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun message(scheme: String, data: String?, callback: Int) = GpmCommunicatorMessage(
        "GPM_WEBVIEW",
        Gson().toJson(WebViewMessage().also { it.scheme = "gpmwebview://$scheme"; it.data = data; it.callback = callback }),
        ""
    )

    protected fun send(scheme: String, data: String? = null, callback: Int = 1) {
        GpmCommunicatorPlugin.requestAsync(message(scheme, data, callback))
        // Idling from the main thread makes a request's work visible as soon as send() returns.
        // Requests from other threads stay queued until a test calls idle().
        if (Looper.myLooper() == Looper.getMainLooper()) idle() // the host's own thread leaves the UI thread waiting
    }

    /**
     * Queries carry callback 0 and read the answer's data; a missing answer fails the test.
     */
    protected fun ask(scheme: String): String = GpmCommunicatorPlugin.requestSync(message(scheme, null, 0))!!.data

    /** A show request; [configuration] and [extra] are added to the JSON configuration and payload. */
    protected fun show(scheme: String, data: String, configuration: String = "", extra: String = "", callback: Int = 1) =
        send(scheme, """{"data":"$data","configuration":{"backgroundColor":"#FFFFFF","navigationBarColor":"#4B96E6",""" +
                """"isNavigationBarVisible":true,"isBackButtonVisible":true$configuration}$extra}""", callback)

    /** Stands in for the page: the WebView reaches [url] and loads it. */
    protected fun page(url: String) {
        // The history entry is pushed first, so back and forward state already sees the URL. The
        // two client callbacks then follow in the order of a real load.
        shadowOf(webView).pushEntryToHistory(url)
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
    }

    /**
     * callbackType is an ordinal into GpmWebViewCallbackType, so 2 maps to PAGE_STARTED; a message
     * without it fails here.
     */
    protected fun types() = events.map { GpmWebViewCallbackType.values()[it.callbackType] }

    protected fun <T : android.view.View> view(id: Int): T? = activity.findViewById(id)

    /**
     * Looked up on every access, so after a close and a new show it finds the new WebView; with no
     * view open it fails.
     */
    protected val webView: WebView get() = view(R.id.webview)!!
    protected val client: WebViewClient get() = shadowOf(webView).webViewClient
    protected val chromeClient: WebChromeClient get() = shadowOf(webView).webChromeClient
}
