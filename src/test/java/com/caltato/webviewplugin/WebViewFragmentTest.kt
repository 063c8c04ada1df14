/*
 * Drives the open view from its page side. Tests call the WebViewClient and WebChromeClient the
 * plug-in installed, click the navigation bar's buttons, and check events, the WebView's shadow
 * and the started intents. Show configurations add fields such as schemeCommandList, style or
 * supportMultipleWindows, and payload extras add schemeList or schemeEvent. Some cases set up
 * Robolectric package, dialog or provider state to reach the paths that open other apps, pick
 * files or ask for permissions.
 */
package com.caltato.webviewplugin

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.GO_BACK
import com.caltato.webview.GpmWebViewCallbackType.GO_FORWARD
import com.caltato.webview.GpmWebViewCallbackType.MULTI_WINDOW_CLOSE
import com.caltato.webview.GpmWebViewCallbackType.MULTI_WINDOW_OPEN
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.GpmWebViewCallbackType.PAGE_LOAD
import com.caltato.webview.GpmWebViewCallbackType.PAGE_STARTED
import com.caltato.webview.GpmWebViewCallbackType.SCHEME
import com.caltato.webview.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** The jobs the view and its page drive: schemes, controls, windows, links, files and permissions. */
@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest : PluginTestBase() {

    private fun click(id: Int) {
        view<View>(id)!!.performClick()
        idle()
    }

    @Test
    fun customSchemesRaiseEventsAndRunTheirCommands() {
        // schemeCommandList sits in the configuration and schemeList in the payload. Each command
        // is a scheme, a bar and a command name, optionally followed by a bar and an argument.
        show("showUrl", "https://example.com", ""","schemeCommandList":["myapp://|close"]""", ""","schemeList":["myapp://"]""")
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"))
        // A listed scheme is kept from loading and raises SCHEME with the URL as data; then its
        // close command runs, which the idle lets finish.
        assertTrue(client.shouldOverrideUrlLoading(webView, "myapp://done"))
        idle()
        assertEquals(listOf(OPEN, SCHEME, CLOSE), types())
        assertEquals("myapp://done", events[1].data)

        events.clear()
        show("showUrlDeprecated", "https://example.com", extra = ""","schemeList":["myapp://"],"schemeEvent":12""")
        // On the deprecated path the scheme match ignores case. The event goes to schemeEvent with
        // id 12, and its data keeps the URL's own case.
        assertTrue(client.shouldOverrideUrlLoading(webView, "MYAPP://done"))
        // An unlisted scheme is also kept from loading, but it raises no event.
        assertTrue(client.shouldOverrideUrlLoading(webView, "other://done"))
        assertEquals(listOf("gpmwebview://callback", "gpmwebview://schemeEvent"), events.map { it.scheme })
        assertEquals(12, events[1].callback)
        assertEquals("MYAPP://done", events[1].data)
    }

    @Test
    fun schemeCommandsLoadUrlsAndRunScriptsOfTheMatchedSchemeOnly() {
        val commands = """["myapp://|loadUrl|https://example.com/next","myapp://|executeJavascript|run()","other://|close"]"""
        show("showUrl", "https://example.com", ""","schemeCommandList":$commands""", ""","schemeList":["myapp://","other://"]""")
        // Both commands of the matched scheme run, while the other scheme's close does not, so the
        // view stays active.
        client.shouldOverrideUrlLoading(webView, "myapp://go")
        idle()
        assertEquals("https://example.com/next", shadowOf(webView).lastLoadedUrl)
        assertEquals("run()", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals("true", ask("isActive"))
    }

    @Test
    fun navigationBarAndTitleFollowTheConfiguration() {
        // The configured title wins over the page's title, and it is set even while the bar is
        // hidden.
        show("showUrl", "https://example.com", ""","isNavigationBarVisible":false,"title":"Hello"""")
        assertEquals(View.GONE, view<View>(R.id.navigation_bar)!!.visibility)
        chromeClient.onReceivedTitle(webView, "Page")
        assertEquals("Hello", view<TextView>(R.id.title_view)!!.text.toString())
        send("close")

        show("showUrl", "https://example.com")
        assertEquals(View.VISIBLE, view<View>(R.id.navigation_bar)!!.visibility)
        chromeClient.onReceivedTitle(webView, "Page")
        assertEquals("Page", view<TextView>(R.id.title_view)!!.text.toString())
    }

    @Test
    fun backAndForwardButtonsFollowTheHistory() {
        show("showUrl", "https://example.com", ""","isForwardButtonVisible":true""")
        page("https://example.com")
        // Back is disabled on the first page, and forward stays disabled until something lies
        // ahead.
        assertFalse(view<View>(R.id.back_button)!!.isEnabled)
        page("https://example.com/next")
        assertTrue(view<View>(R.id.back_button)!!.isEnabled)
        assertFalse(view<View>(R.id.forward_button)!!.isEnabled)

        click(R.id.back_button)
        assertEquals("https://example.com", webView.url)
        // The shadow's goBack fires no client callbacks, so the page start a real load would
        // report is fired here; its PAGE_STARTED appears between GO_BACK and GO_FORWARD.
        client.onPageStarted(webView, webView.url, null)
        assertTrue(view<View>(R.id.forward_button)!!.isEnabled)
        click(R.id.forward_button)
        assertEquals("https://example.com/next", webView.url)
        assertEquals(listOf(OPEN, PAGE_STARTED, PAGE_LOAD, PAGE_STARTED, PAGE_LOAD, GO_BACK, PAGE_STARTED, GO_FORWARD), types())
    }

    @Test
    fun closeButtonAndBackOnTheFirstPageCloseTheView() {
        show("showUrl", "https://example.com")
        click(R.id.close_button)
        assertEquals(listOf(OPEN, CLOSE), types())
        assertEquals("false", ask("isActive"))

        show("showUrl", "https://example.com")
        assertNull(events.last().error)
        page("https://example.com")
        // With no earlier page, back closes the view instead of navigating.
        click(R.id.back_button)
        assertEquals(CLOSE, types().last())
        assertEquals("false", ask("isActive"))
    }

    @Test
    fun popupTakesItsMarginsPositionAndSize() {
        fun margins(configuration: String): List<Int> {
            // style 1 is the POPUP ordinal; a popup's frame is placed through the margins of the
            // WebView's parent.
            show("showUrl", "https://example.com", ""","style":1$configuration""")
            val params = (webView.parent as View).layoutParams as FrameLayout.LayoutParams
            send("close")
            return listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
        }
        val decor = activity.window.decorView
        // With no position, size or margins, a popup is inset by 50 on every side.
        assertEquals(listOf(50, 50, 50, 50), margins(""))
        // Position sets left and top, and size fixes the rest: right = decor width - 100 - 10, so
        // a 480-wide decor gives 370.
        assertEquals(listOf(10, 20, decor.width - 100 - 10, decor.height - 200 - 20),
            margins(""","hasPosition":true,"positionX":10,"positionY":20,"hasSize":true,"sizeWidth":100,"sizeHeight":200"""))
        // Explicit margins win over the position, so left is 1 rather than positionX 10.
        assertEquals(listOf(1, 2, 3, 4),
            margins(""","hasPosition":true,"positionX":10,"hasMargins":true,"marginsLeft":1,"marginsTop":2,"marginsRight":3,"marginsBottom":4"""))
    }

    @Test
    fun configurationSetsColourUserAgentCookiesCacheAndAddedScript() {
        // A cookie is stored first, so the clearing has something to remove.
        CookieManager.getInstance().setCookie("https://example.com", "a=b")
        show("showUrl", "https://example.com", ""","backgroundColor":"#FF0000","userAgentString":"TestAgent/1",""" +
                """"isClearCookie":true,"isClearCache":true,"addJavascript":"init()"""")
        assertEquals(Color.RED, shadowOf(webView).backgroundColor)
        assertEquals("TestAgent/1", webView.settings.userAgentString)
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        assertTrue(shadowOf(webView).wasClearCacheCalled())

        // addJavascript does not run at show time, only once the page has finished loading.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        page("https://example.com")
        assertEquals("init()", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun popUpWindowsOpenInASecondWebView() {
        // Builds the message the platform would pass, with a WebViewTransport as its object. The
        // pop-up WebView is read back from the transport only when onCreateWindow accepts.
        fun openWindow(): WebView? {
            val transport = webView.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).also { it.obj = transport }
            return if (chromeClient.onCreateWindow(webView, false, true, message)) transport.webView else null
        }
        show("showUrl", "https://example.com")
        // Without supportMultipleWindows the request is refused.
        assertNull(openWindow())
        send("close")
        // Clearing drops the first show's OPEN and CLOSE, so the list starts with the second show.
        events.clear()

        show("showUrl", "https://example.com", ""","supportMultipleWindows":true""")
        val window = openWindow()!!
        // While a pop-up is open, executeJavaScript targets it instead of the page.
        send("executeJavaScript", """{"script":"inWindow()"}""")
        assertEquals("inWindow()", shadowOf(window).lastEvaluatedJavascript)

        // With a pop-up open, the close button runs window.close() in the pop-up and raises
        // MULTI_WINDOW_CLOSE, not CLOSE; later scripts go to the page again.
        click(R.id.close_button)
        assertEquals("window.close();", shadowOf(window).lastEvaluatedJavascript)
        send("executeJavaScript", """{"script":"inPage()"}""")
        assertEquals("inPage()", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals(listOf(OPEN, MULTI_WINDOW_OPEN, MULTI_WINDOW_CLOSE), types())
    }

    @Test
    fun linksWithOtherSchemesStartIntents() {
        show("showUrl", "https://example.com")
        // Each link must be kept from the WebView, and the intent it led to is taken from the
        // application shadow.
        fun follow(url: String): Intent? {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            return shadowOf(activity.application).nextStartedActivity
        }
        val appLink = "intent://open#Intent;scheme=app;package=com.example.app;end"
        // With the package not installed, the intent link leads to a market link for that package.
        assertEquals("market://details?id=com.example.app", follow(appLink)!!.dataString)

        val main = ComponentName("com.example.app", "com.example.app.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(main)
        shadowOf(activity.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) })
        // Once the package has a launcher activity, the started intent names that package.
        assertEquals("com.example.app", follow(appLink)!!.`package`)
        // A component named in the link is dropped and BROWSABLE is added, which keeps the package
        // only.
        val named = follow("intent://open#Intent;scheme=app;package=com.example.app;component=com.example.app/.Hidden;end")!!
        assertEquals(listOf("com.example.app", null, true),
            listOf(named.`package`, named.component, named.hasCategory(Intent.CATEGORY_BROWSABLE)))

        assertEquals("market://details?id=com.example.app", follow("market://details?id=com.example.app")!!.dataString)
        val mail = follow("mailto:someone@example.com")!!
        assertEquals(Intent.ACTION_VIEW to "mailto:someone@example.com", mail.action to mail.dataString)
        // An intent link with nothing in it is left to the WebView to load, as is an https link.
        assertFalse(client.shouldOverrideUrlLoading(webView, "intent:#Intent;end"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"))
    }

    @Test
    fun fileUploadStartsAChooserAndReturnsItsResult() {
        show("showUrl", "https://example.com")
        val results = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Returning true takes over the chooser, and the params' intent is started for a result.
        assertTrue(chromeClient.onShowFileChooser(webView, { results.add(it) }, params))

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The platform's WebView provider parses the result; as root Robolectric has none, so one stands in.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            if (args[0] == android.app.Activity.RESULT_OK) arrayOf((args[1] as Intent).data!!) else null
        }
        // Every call on the provider returns the statics proxy.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        // The provider goes into WebViewFactory's static so that parsing the chooser result
        // reaches the proxies; the finally block clears it so later tests start without it.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
        try {
            val file = Uri.parse("content://files/1")
            // Delivering the result to the activity reaches the view's result handling, which
            // passes the parsed URIs to the callback; single() shows it was called once.
            shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(file))
            assertArrayEquals(arrayOf(file), results.single())
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
        }
    }

    @Test
    fun downloadsAreQueuedWithTheDownloadManager() {
        show("showUrl", "https://example.com")
        shadowOf(webView).downloadListener.onDownloadStart("https://example.com/file.zip", "TestAgent/1",
            "attachment; filename=file.zip", "application/zip", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("https://example.com/file.zip"), request.uri)
        // The title is the filename from the content disposition, and the user agent becomes a
        // request header.
        assertEquals("file.zip", request.title)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent/1" })
    }

    @Test
    fun permissionRequestsAreGrantedOrDeniedInADialog() {
        show("showUrl", "https://example.com")
        val answers = mutableListOf<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://example.com")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("grant " + resources.joinToString()) }
            override fun deny() { answers.add("deny") }
        }
        // Each permission request opens a dialog: the positive button grants the requested
        // resources, and the negative one denies.
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            chromeClient.onPermissionRequest(request)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            idle()
        }
        assertEquals(listOf("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers)
    }
}
