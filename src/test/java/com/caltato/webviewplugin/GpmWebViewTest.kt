/*
 * Calls GpmWebView's methods directly and idles the main looper after each one, so the queued work
 * has run before the view or activity is checked.
 */
package com.caltato.webviewplugin

import android.content.pm.ActivityInfo
import android.view.View
import com.caltato.webview.GpmWebView
import com.caltato.webview.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The calls a Kotlin or Java caller makes on GpmWebView itself. */
@RunWith(RobolectricTestRunner::class)
class GpmWebViewTest : PluginTestBase() {

    @Test
    fun showWithoutAConfigurationUsesTheDefaults() {
        GpmWebView.showUrl(activity, "https://example.com")
        idle()
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        // Without a configuration the navigation bar is shown.
        assertEquals(View.VISIBLE, view<View>(R.id.navigation_bar)!!.visibility)
        GpmWebView.close(activity)
        idle()

        GpmWebView.showHtmlString(activity, "<p>hi</p>")
        idle()
        assertEquals("<p>hi</p>", shadowOf(webView).lastLoadData.data)
    }

    @Test
    fun setOrientationMapsTheCodesOntoTheActivity() {
        GpmWebView.showUrl(activity, "https://example.com")
        idle()
        // Pairs each integer orientation code with the ActivityInfo value it should set; code 5 is
        // expected to leave the orientation unspecified.
        val codes = mapOf(
            1 to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            2 to ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            3 to ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            4 to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            8 to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            12 to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            13 to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
            5 to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        )
        // Each code is applied in turn to the activity of the open view, and requestedOrientation
        // is read back after idling.
        for ((code, orientation) in codes) {
            GpmWebView.setOrientation(activity, code)
            idle()
            assertEquals(orientation, activity.requestedOrientation)
        }
    }
}
