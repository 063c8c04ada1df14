/*
 * Each test sends show, close, query and layout requests through the helpers of PluginTestBase. It
 * then checks the collected events, the answers of ask() and the Robolectric shadows of the
 * WebView and activity. Requests sent from the main thread run at once, because send() idles
 * there. The two race cases send from another thread, so both requests wait until idle() is
 * called.
 */
package com.caltato.webviewplugin

import android.content.Intent
import android.graphics.Color
import android.widget.FrameLayout
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.GpmWebViewCallbackType.PAGE_LOAD
import com.caltato.webview.GpmWebViewCallbackType.PAGE_STARTED
import com.caltato.webview.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** The jobs as the host asks for them in messages. */
@RunWith(RobolectricTestRunner::class)
class GpmWebViewPluginTest : PluginTestBase() {

    @Test
    fun showUrlOpensTheViewAndReportsPageEvents() {
        show("showUrl", "https://example.com", callback = 7)
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        assertEquals("true", ask("isActive"))

        // page() fires onPageStarted and onPageFinished on the installed client, which yield
        // PAGE_STARTED and then PAGE_LOAD; the last carries the loaded URL as data.
        page("https://example.com")
        assertEquals(listOf(OPEN, PAGE_STARTED, PAGE_LOAD), types())
        // Events of the current show methods all arrive on the one webViewCallback scheme, so the
        // host tells shows apart by the callback id.
        assertTrue(events.all { it.callback == 7 && it.error == null && it.scheme == "gpmwebview://webViewCallback" })
        assertEquals("https://example.com", events.last().data)
    }

    @Test
    fun showUrlRejectsBadUrlsAndASecondShow() {
        // The first URL is neither http nor https and the second has no host; both are refused
        // with INVALID_URL and leave no view active.
        show("showUrl", "ftp://example.com")
        show("showUrl", "https://")
        assertEquals("false", ask("isActive"))
        show("showUrl", "https://example.com")
        show("showUrl", "https://example.org")

        // Each of the four shows, refused or not, answers with one OPEN event; a refusal shows
        // only in its error text.
        assertEquals(listOf(OPEN, OPEN, OPEN, OPEN), types())
        assertTrue(events[0].error.contains("INVALID_URL") && events[1].error.contains("INVALID_URL"))
        assertNull(events[2].error)
        assertTrue(events[3].error.contains("ALREADY_OPEN"))
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)

        // Two shows from the host's own thread, before the UI thread has run the first one
        send("close")
        // From this thread send() does not idle, so both shows are queued before the UI thread has
        // opened either.
        thread { show("showUrl", "https://example.net"); show("showUrl", "https://example.org") }.join()
        idle()
        assertEquals(listOf(CLOSE, OPEN, OPEN), types().drop(4))
        // The second show's ALREADY_OPEN arrives before the first show's successful OPEN, so the
        // second is refused while the first is still waiting, and one fragment is added.
        assertEquals(listOf(true, null), listOf(events[5].error?.contains("ALREADY_OPEN"), events[6].error))
        assertEquals(1, activity.fragmentManager.fragments.size)
    }

    @Test
    fun showHtmlFileLoadsOnlyAssetPages() {
        // A network URL is refused for an HTML file, while a file URL under android_asset is
        // loaded as given.
        show("showHtmlFile", "https://example.com/page.html")
        assertTrue(events.single().error.contains("INVALID_URL"))

        show("showHtmlFile", "file:///android_asset/page.html")
        assertNull(events.last().error)
        assertEquals("file:///android_asset/page.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun showHtmlStringLoadsTheMarkupAndRejectsAnEmptyOne() {
        // Empty markup is refused, and it reuses the INVALID_URL code.
        show("showHtmlString", "")
        assertTrue(events.single().error.contains("INVALID_URL"))

        show("showHtmlString", "<p>hi</p>")
        assertNull(events.last().error)
        assertEquals("<p>hi</p>", shadowOf(webView).lastLoadData.data)
    }

    @Test
    fun deprecatedShowsReportThroughTheirOwnCallbackSchemes() {
        // This JSON fragment is appended after the configuration, so closeCallback, schemeEvent
        // and pageLoadCallback become payload fields giving the ids the deprecated events use.
        val ids = ""","closeCallback":11,"schemeEvent":12,"pageLoadCallback":13"""
        show("showHtmlFileDeprecated", "page.html", extra = ids, callback = 10)
        show("showHtmlStringDeprecated", "<p>hi</p>", extra = ids, callback = 10)
        assertEquals("<p>hi</p>", shadowOf(webView).lastLoadData.data)
        send("close")
        show("showUrlDeprecated", "https://example.com", extra = ids, callback = 10)
        page("https://example.com")
        send("close")

        // Opens answer on the callback scheme with the request's id 10, closes on closeCallback
        // with 11, and page loads on pageLoadCallback with 13. page() yields no page-start event
        // here, and the last close carries the schemeEvent id in its extra.
        assertEquals(
            listOf("callback" to 10, "callback" to 10, "closeCallback" to 11, "callback" to 10, "pageLoadCallback" to 13, "closeCallback" to 11),
            events.map { it.scheme.removePrefix("gpmwebview://") to it.callback })
        assertTrue(events[0].error.contains("INVALID_URL"))
        assertNull(events[1].error)
        assertEquals("https://example.com", events[4].data)
        assertEquals("12", events[5].extra)

        // This is the same race as for showUrl, with two deprecated shows from another thread: one
        // is refused with ALREADY_OPEN and one fragment is added.
        thread { repeat(2) { show("showUrlDeprecated", "https://example.com", extra = ids, callback = 10) } }.join()
        idle()
        assertEquals(listOf(true, null), events.drop(6).map { it.error?.contains("ALREADY_OPEN") })
        assertEquals(1, activity.fragmentManager.fragments.size)
    }

    @Test
    fun showSafeBrowsingOpensABrowserTabWithTheToolbarColour() {
        // The configuration's colour string becomes the integer toolbar extra, red for this value.
        send("showSafeBrowsing", """{"url":"https://example.com","configuration":{"navigationBarColor":"#FF0000"}}""")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com", intent.dataString)
        assertEquals(Color.RED, intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))

        // Without a scheme the URL fails the network-URL check, so no activity starts and OPEN
        // carries INVALID_URL.
        send("showSafeBrowsing", """{"url":"example.com","configuration":{"navigationBarColor":"#FF0000"}}""")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf(OPEN, OPEN), types())
        assertNull(events[0].error)
        assertTrue(events[1].error.contains("INVALID_URL"))
    }

    @Test
    fun closeRemovesTheViewAndTheNextShowOpens() {
        show("showUrl", "https://example.com")
        send("close")
        assertEquals(listOf(OPEN, CLOSE), types())
        assertEquals("false", ask("isActive"))
        assertNull(view(R.id.webview))

        show("showUrl", "https://example.com")
        assertNull(events.last().error)
        assertEquals("true", ask("isActive"))
    }

    @Test
    fun executeJavaScriptRunsInThePage() {
        show("showUrl", "https://example.com")
        send("executeJavaScript", """{"script":"document.title = 'x';"}""")
        assertEquals("document.title = 'x';", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun historyMovesBackAndForward() {
        show("showUrl", "https://example.com")
        page("https://example.com")
        // One history entry leaves nothing to go back to; query answers come back as the strings
        // true or false.
        assertEquals("false", ask("canGoBack"))
        page("https://example.com/next")

        assertEquals("true", ask("canGoBack"))
        send("goBack")
        assertEquals("https://example.com", webView.url)
        assertEquals("true", ask("canGoForward"))
        send("goForward")
        assertEquals("https://example.com/next", webView.url)
        assertEquals("false", ask("canGoForward"))
    }

    @Test
    fun layoutRequestsMoveAndSizeTheView() {
        show("showUrl", "https://example.com")
        send("setPosition", """{"x":10,"y":20}""")
        // Positions and sizes set by requests are read back through the matching getters, as
        // strings.
        assertEquals("10", ask("getX"))
        assertEquals("20", ask("getY"))

        send("setSize", """{"width":200,"height":300}""")
        assertEquals("200", ask("getWidth"))
        assertEquals("300", ask("getHeight"))

        send("setMargins", """{"left":1,"top":2,"right":3,"bottom":4}""")
        // Margins land on the layout parameters of the WebView's parent frame, not on the WebView.
        val params = (webView.parent as android.view.View).layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(1, 2, 3, 4), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }

    @Test
    fun showWebBrowserStartsAViewIntent() {
        send("showWebBrowser", """{"url":"https://example.com"}""")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com", intent.dataString)
    }
}
