/*
 * Shows a web page inside a full-screen or popup dialog and reports page, navigation and window
 * events to WebViewManager through raiseCallback. onCreateView reads the configuration from the
 * arguments, inflates the layout and wires the close and navigation buttons. It then sets up the
 * WebView with the two inner client classes, loads either an HTML string or a URL, and applies the
 * popup margins. While a popup window opened by the page is showing, subWebViewActive routes
 * navigation, scripts and button state to the child WebView; onCreateWindow sets that flag, and
 * onCloseWindow and the close paths clear it. File chooser callbacks wait in fields until
 * onActivityResult answers them once and clears them.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R

import java.net.URISyntaxException
import java.net.URLEncoder

internal class WebViewFragment : DialogFragment() {

    private lateinit var parentLayout: FrameLayout
    /**
     * Fixed title from the configuration; when it is non-empty it replaces any title the page
     * reports.
     */
    private var titleText: String? = null
    private lateinit var configuration: GpmWebViewConfiguration
    /**
     * Pending callback for the older file chooser; set by openFileChooser and answered and cleared
     * in onActivityResult.
     */
    private var fileUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending callback for the Lollipop file chooser; at most one is kept, and an older one is
     * answered with null before it is replaced.
     */
    private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var listener: WebViewListener
    /**
     * Set in onPageStarted and cleared at the end of onPageFinished, so the PAGE_LOAD callback and
     * the injected script run only for a finish that follows a start.
     */
    private var isPageStarted = false
    /**
     * Inflated root view; the position, size, margin and download code read it, so they need
     * onCreateView to have run first.
     */
    private lateinit var theView: View
    /**
     * True from the end of onCreateView until onDestroy; callers read it through isActive.
     */
    private var active = false
    /**
     * Exists only after onCreateWindow has run; getWebView reads it only while subWebViewActive is
     * set, so it is never read before assignment.
     */
    private lateinit var subWebView: WebView
    private var subWebViewActive = false

    private lateinit var webView: WebView

    private lateinit var titleView: TextView

    private lateinit var backButton: View

    private lateinit var forwardButton: View

    private lateinit var closeButton: View

    private lateinit var navigationBar: View

    // While a popup window is open, navigation and scripts target its WebView.
    private fun getWebView(): WebView {
        return if (subWebViewActive) subWebView else webView
    }

    /**
     * While a child window is open, the close button closes that window through script and raises
     * MULTI_WINDOW_CLOSE instead of dismissing the dialog.
     */
    private fun setCloseButton(parentView: View) {
        closeButton = parentView.findViewById(R.id.close_button)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (subWebViewActive) {
                    evaluateJavaScript("window.close();")
                    updateStepButtonEnabled()
                    subWebViewActive = false
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null, null)
                    return
                }
                val activity = getActivity()
                if (activity != null) {
                    close(activity)
                }
            }
        })
    }

    /**
     * Reads configuration, so it must run after onCreateView has assigned it.
     */
    private fun setNavigationBar(parentView: View) {
        titleView = parentView.findViewById(R.id.title_view)
        backButton = parentView.findViewById(R.id.back_button)
        forwardButton = parentView.findViewById(R.id.forward_button)
        navigationBar = parentView.findViewById(R.id.navigation_bar)
        navigationBar.visibility = if (configuration.isNavigationBarVisible) View.VISIBLE else
            View.GONE
        backButton.visibility = if (configuration.isBackButtonVisible) View.VISIBLE else View.GONE
        forwardButton.visibility = if (configuration.isForwardButtonVisible) View.VISIBLE else
            View.GONE
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        forwardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onForwardPressed()
            }
        })
        titleText = configuration.title
        // Passing null shows the configured title, or nothing until the page reports one.
        updateTitleTextView(null)
        // webView is not assigned yet at this point, so this call returns at its isInitialized
        // check; the buttons are refreshed later by the page callbacks.
        updateStepButtonEnabled()
        navigationBar.setBackgroundColor(configuration.navigationBarColor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a translucent, full-screen theme with no title bar, so only the inflated layout
        // shows over the activity.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        parentLayout = FrameLayout(getActivity())
        // A missing configuration falls back to the builder's defaults.
        configuration = arguments.getSerializable(
                BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration? ?: GpmWebViewConfiguration.Builder().build()
        // POPUP style uses the popup layout; every other style uses the default layout.
        var styleLayoutResId = R.layout.fragment_web
        when (configuration.style) {
            GpmWebViewStyle.POPUP -> styleLayoutResId = R.layout.fragment_web_popup
            else -> {}
        }
        val rootView = inflater.inflate(styleLayoutResId, container, false)
        // The buttons are wired before webView is looked up, which is why updateStepButtonEnabled
        // guards against an unassigned webView.
        setCloseButton(rootView)
        setNavigationBar(rootView)
        parentLayout.addView(rootView)
        webView = rootView.findViewById(R.id.webview)
        // Cookies and cache are cleared before the first load so that the new page starts without
        // them.
        if (configuration.isClearCookie) {
            clearCookies(rootView.context)
        }
        if (configuration.isClearCache) {
            webView.clearCache(true)
            webView.clearHistory()
        }
        webView.setWebViewClient(GpmWebViewClient())
        webView.setWebChromeClient(GpmWebChromeClient())
        webView.setBackgroundColor(configuration.backgroundColor)
        val webSettings = webView.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.setSupportMultipleWindows(configuration.supportMultipleWindows)
        webSettings.setDomStorageEnabled(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setUseWideViewPort(true)
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowContentAccess(true)
        if (!TextUtils.isEmpty(configuration.userAgentString)) {
            webSettings.setUserAgentString(configuration.userAgentString)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
        }
        // The manager decides whether a URL is a custom scheme for an event; true makes
        // handleUrlLoading stop the load.
        listener = object : WebViewListener {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return WebViewManager.shouldHandleCustomSchemeForEvent(url)
            }
        }
        // Any load type other than the HTML string value is treated as a URL; the !! throws if the
        // matching key is missing from the arguments.
        val loadType = arguments.getString(BUNDLE_KEY_LOAD_TYPE)
        if (loadType == WebViewLoadType.HTML_STRING.value) {
            val htmlString = arguments.getString(BUNDLE_KEY_HTML_STRING)!!
            webView.loadData(htmlString, "text/html", "utf-8")
        } else {
            val url = arguments.getString(BUNDLE_KEY_URL)!!
            webView.loadUrl(url)
        }
        webView.setDownloadListener(downloadListener)

        var left = 0
        var top = 0
        var right = 0
        var bottom = 0
        // Popup insets start at 50 on each side. A position replaces left and top, for example
        // (100, 200). A size then derives right and bottom from the decor view: a 600x400 popup on
        // a 1080x1920 window gives right = 1080-600-100 = 380 and bottom = 1920-400-200 = 1320.
        // Explicit margins override all four.
        if (configuration.style == GpmWebViewStyle.POPUP) {
            left = POPUP_MARGIN
            top = POPUP_MARGIN
            if (configuration.hasPosition) {
                left = configuration.positionX
                top = configuration.positionY
            }
            right = POPUP_MARGIN
            bottom = POPUP_MARGIN
            if (configuration.hasSize) {
                val window = getActivity().getWindow()
                val decorView = window.getDecorView()
                right = decorView!!.getWidth() - configuration.sizeWidth - left
                bottom = decorView!!.getHeight() - configuration.sizeHeight - top
            }
            if (configuration.hasMargins) {
                left = configuration.marginsLeft
                top = configuration.marginsTop
                right = configuration.marginsRight
                bottom = configuration.marginsBottom
            }
        }
        // If the root has no layout params, the margins are skipped.
        val layoutParams = rootView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.setMargins(left, top, right, bottom)
        theView = rootView
        // Marks the fragment as showing and starts with no child window, even when the view is
        // recreated.
        active = true
        subWebViewActive = false
        return parentLayout
    }

    /**
     * On API 22 and above, cookies are removed asynchronously and flushed. Older versions go
     * through CookieSyncManager, which needs a context, so nothing is cleared there when context
     * is null.
     */
    fun clearCookies(context: Context?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else if (context != null) {
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    /**
     * Clears both flags before the superclass teardown and then tells WebViewManager to close the
     * process.
     */
    override fun onDestroy() {
        active = false
        subWebViewActive = false
        super.onDestroy()
        Logger.d(TAG, "onDestroy")
        WebViewManager.closeProcess(null)
    }

    /**
     * The key listener is set again on each resume and runs onBackPressed only on ACTION_DOWN. It
     * returns true for both down and up, so the dialog never handles back itself.
     */
    override fun onResume() {
        super.onResume()
        val dialog = getDialog()
        if (dialog != null) {
            dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event!!.action == KeyEvent.ACTION_DOWN) {
                            onBackPressed()
                        }
                        return true
                    }
                    return false
                }
            })
        }
    }

    /**
     * On KitKat and above the script runs with its result ignored; older versions load it as a
     * URL-encoded javascript: URL. Both target the child window when one is open.
     */
    fun evaluateJavaScript(jsString: String) {
        val webView = getWebView()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsString, ValueCallback<String> { })
        } else {
            webView.loadUrl("javascript:" + URLEncoder.encode(jsString))
        }
    }

    fun canGoBack(): Boolean {
        val webView = getWebView()
        return webView.canGoBack()
    }

    fun canGoForward(): Boolean {
        val webView = getWebView()
        return webView.canGoForward()
    }

    /**
     * Stops any load in progress before stepping back in history.
     */
    fun goBack() {
        val webView = getWebView()
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
        }
    }

    fun goForward() {
        val webView = getWebView()
        if (webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()
        }
    }

    /**
     * Back steps through history first and raises GO_BACK. With no history left, it closes an open
     * child window. Otherwise it removes the dialog through the companion close.
     */
    private fun onBackPressed() {
        val webView = getWebView()
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
            WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_BACK, null, null)
        } else {
            if (subWebViewActive) {
                evaluateJavaScript("window.close();")
                updateStepButtonEnabled()
                subWebViewActive = false
                return
            }
            val activity = getActivity()
            if (activity != null) {
                Companion.close(activity)
            }
        }
    }

    private fun onForwardPressed() {
        val webView = getWebView()
        if (webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()
            WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_FORWARD, null, null)
        }
    }

    /**
     * The client callbacks can call this before views exist, so each lateinit field is checked
     * first. Enabled buttons use alpha 1.0 and disabled ones 0.3, based on the history of the
     * active WebView.
     */
    private fun updateStepButtonEnabled() {
        if (!::webView.isInitialized) {
            return
        }
        val webView = getWebView()
        if (::backButton.isInitialized) {
            backButton.isEnabled = webView.canGoBack()
            backButton.setAlpha(if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA)
        }
        if (::forwardButton.isInitialized) {
            forwardButton.isEnabled = webView.canGoForward()
            forwardButton.setAlpha(if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA)
        }
    }

    /**
     * Configured title wins; for example, a titleText of "Help" stays shown whatever the page
     * reports, while an empty one shows the page title.
     */
    private fun updateTitleTextView(title: String?) {
        if (::titleView.isInitialized) {
            titleView.text = if (TextUtils.isEmpty(titleText)) title else titleText
        }
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * Setting x and y moves the root by translation on top of its laid-out position and margins.
     */
    fun setPosition(x: Int, y: Int) {
        theView.x = x.toFloat()
        theView.y = y.toFloat()
        theView.requestLayout()
    }

    /**
     * Changes only width and height; with no layout params it just requests a layout.
     */
    fun setSize(width: Int, height: Int) {
        val layoutParams = theView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.width = width
        layoutParams?.height = height
        theView.requestLayout()
    }

    /**
     * Width and height are reset to MATCH_PARENT, so the margins alone define the box and any
     * earlier setSize is dropped.
     */
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        val layoutParams = theView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.setMargins(left, top, right, bottom)
        theView.requestLayout()
    }

    /**
     * The float position is truncated to an Int.
     */
    fun getX(): Int {
        return theView.x.toInt()
    }

    fun getY(): Int {
        return theView.y.toInt()
    }

    fun getWidth(): Int {
        return theView.width
    }

    fun getHeight(): Int {
        return theView.height
    }

    /**
     * Loads into the child window while it is open, otherwise into the main WebView.
     */
    fun loadUrl(url: String) {
        getWebView().loadUrl(url)
    }

    /**
     * One instance serves the main WebView and each child window gets its own, so pageStartedTime
     * is tracked per WebView client.
     */
    inner class GpmWebViewClient : WebViewClient() {

        private var pageStartedTime: Long = 0

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_STARTED, url, null)
            pageStartedTime = System.currentTimeMillis()
            updateStepButtonEnabled()
            isPageStarted = true
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Measures from the last onPageStarted on this client; it is logged only.
            val callTime = System.currentTimeMillis() - pageStartedTime
            Logger.d(TAG, "Page loading time: " + callTime + "ms")
            // PAGE_LOAD is raised only after a matching start and for a non-empty URL.
            if (isPageStarted) {
                updateStepButtonEnabled()
                if (url != null && url.isNotEmpty()) {
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
                }
            }
            super.onPageFinished(view, url)
            if (isPageStarted) {
                // The configured script runs after the superclass finish handling. Before KitKat
                // the text is loaded as a URL, so it runs there only if it is itself a javascript:
                // URL.
                if (configuration.addJavascript != null) {
                    val js = configuration.addJavascript!!
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view?.evaluateJavascript(js, ValueCallback<String> { })
                    } else {
                        view!!.loadUrl(js)
                    }
                }
            }
            isPageStarted = false
        }

        /**
         * Both overloads send the URL to handleUrlLoading, so newer and older WebViews make the
         * same decision.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return handleUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrlLoading(view, url)
        }

        private fun handleUrlLoading(view: WebView, url: String): Boolean {
            if (listener.shouldOverrideUrlLoading(view, url)) {
                return true
            }
            if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                return false
            }
            if (url.startsWith("intent:")) {
                try {
                    // Parsing an intent: URL can throw; the catch below logs the error and lets
                    // the WebView try the URL itself.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // A page may start only browsable activities, never a component it names.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val packageManager = view.context.getPackageManager()
                    // A launch intent exists only for an installed package. A URL with no package
                    // makes the !! throw, and the catch turns that into false.
                    val launchIntent = packageManager.getLaunchIntentForPackage(intent.`package`!!)
                    if (launchIntent != null) {
                        // Starts the parsed intent with its added category and cleared component
                        // and selector, not the launch intent.
                        view.context.startActivity(intent)
                    } else {
                        // The package is not installed, so the store details page for it is opened
                        // instead.
                        val uri = Uri.parse("market://details?id=" + intent.`package`!!)
                        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
                        view.context.startActivity(marketIntent)
                    }
                    return true
                } catch (e: Exception) {
                    Logger.d(TAG, "package Exception : " + e.message)
                    return false
                }
            } else if (url.startsWith("market://")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        view.context.startActivity(intent)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    Logger.d(TAG, "URISyntaxException : " + e.message)
                    return false
                } catch (e: Exception) {
                    Logger.d(TAG, "market:// Exception : " + e.message)
                    return false
                }
            } else {
                try {
                    val parsedAction = Uri.parse(url)
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, parsedAction))
                } catch (e: URISyntaxException) {
                    Logger.d(TAG, "URISyntaxException : " + e.message)
                } catch (e: Exception) {
                    Logger.d(TAG, "Unknown scheme Exception : " + e.message)
                }
                return true
            }
        }

        /**
         * The newer overload is called only on M and above, and its superclass version can forward
         * to the older one. The version checks in both overloads make each error get logged once.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?,
                                     error: WebResourceError) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.d(TAG,
                        "onReceivedError(url :" + request?.getUrl() + ", errorCode : " + error.errorCode + ", description : " + error.description + ")")
            }
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?,
                                     failingUrl: String?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.d(TAG,
                        "onReceivedError(Deprecated)(url : " + failingUrl + ", errorCode : " + errorCode + ", description : " + description + ")")
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * HTTP error statuses are logged only; the page still shows the response.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?,
                                         errorResponse: WebResourceResponse?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger.d(TAG,
                        "onReceivedHttpError(url : " + request?.getUrl() + ", code : " + errorResponse?.statusCode + ")")
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    inner class GpmWebChromeClient : WebChromeClient() {

        /**
         * Passes the page title on; updateTitleTextView shows it only when no fixed title is
         * configured.
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            updateTitleTextView(title)
        }

        /**
         * Detaches the child from the WebView it was added to, clears the flag so that routing
         * returns to the main WebView, destroys it and refreshes the buttons.
         */
        override fun onCloseWindow(window: WebView?) {
            super.onCloseWindow(window)
            val parentView = window?.getParent()
            if (parentView is WebView) {
                parentView.removeView(window)
            }
            subWebViewActive = false
            window?.destroy()
            updateStepButtonEnabled()
        }

        /**
         * A child window is created only when the main WebView allows multiple windows, which the
         * configuration sets. The new WebView is nested inside the requesting WebView and handed
         * over through the transport message; sendToTarget completes the request. Returning true
         * tells the WebView that the window now exists.
         */
        override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
        ): Boolean {
            if (webView.getSettings().supportMultipleWindows()) {
                subWebViewActive = true
                subWebView = WebView(getActivity())
                val webSettings = subWebView.getSettings()
                webSettings.setJavaScriptEnabled(true)
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
                webSettings.setSupportMultipleWindows(configuration.supportMultipleWindows)
                if (!TextUtils.isEmpty(configuration.userAgentString)) {
                    webSettings.setUserAgentString(configuration.userAgentString)
                }
                val layoutParams = subWebView.layoutParams as FrameLayout.LayoutParams?
                layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                view?.addView(subWebView)
                subWebView.webViewClient = GpmWebViewClient()
                subWebView.webChromeClient = this
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.webView = subWebView
                resultMsg?.sendToTarget()
                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null, null)
                return true
            }
            // The default handling creates no window.
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        /**
         * Asks the user with the origin and requested resources. OK grants every requested
         * resource, while Cancel or dismissing the dialog denies. Without an activity the request
         * is denied at once.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val activity = getActivity()
                if (activity == null) {
                    request.deny()
                    return
                }
                AlertDialog.Builder(activity)
                        .setMessage(request.origin.toString() + "\n" + request.resources.joinToString("\n"))
                        .setPositiveButton(android.R.string.ok) { _, _ -> request.grant(request.resources) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                        .setOnCancelListener { request.deny() }
                        .show()
            }
        }

        /**
         * Only forwards the cancellation to the superclass on Lollipop and above.
         */
        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.onPermissionRequestCanceled(request)
            }
        }

        // File chooser entry point used by WebViews before Lollipop.
        override fun openFileChooser(
                uploadFile: ValueCallback<Uri>,
                acceptType: String,
                capture: String
        ) {
            // Keeps the callback and opens a chooser for any openable content; the answer arrives
            // in onActivityResult under request code 1001.
            fileUploadMessage = uploadFile
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.setType("*/*")
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_REQUEST_CODE)
        }

        /**
         * Handles only Lollipop and above; returning false elsewhere means the request was not
         * handled.
         */
        override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An earlier request still waiting is answered with null, so it is cancelled
                // rather than left open.
                if (fileUploadPathCallback != null) {
                    fileUploadPathCallback!!.onReceiveValue(null)
                    fileUploadPathCallback = null
                }
                fileUploadPathCallback = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    startActivityForResult(intent, FILECHOOSER_REQUEST_CODE_LOLLIPOP)
                } catch (e: ActivityNotFoundException) {
                    fileUploadPathCallback = null
                    return false
                }
                return true
            } else {
                return false
            }
        }
    }

    /**
     * On Lollipop and above only request code 1002 is answered; parseResult turns the result code
     * and intent into a Uri array, which is null on cancel. Older versions answer 1001 with the
     * intent's data Uri and pass other codes to the superclass. Each pending callback is cleared
     * after use.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP) {
                if (fileUploadPathCallback != null) {
                    val results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                    fileUploadPathCallback!!.onReceiveValue(results)
                }
                fileUploadPathCallback = null
            }
        } else {
            if (requestCode == FILECHOOSER_REQUEST_CODE) {
                val result = if (intent == null) null else intent.data
                if (fileUploadMessage != null) {
                    fileUploadMessage!!.onReceiveValue(result)
                }
                fileUploadMessage = null
            } else {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    /**
     * Stores the value in the configuration and maps it to an activity orientation. For example, 4
     * gives landscape and 13 gives full sensor, while unlisted values such as 5 keep UNSPECIFIED.
     * Without an activity, only the stored value changes.
     */
    fun setOrientation(orientation: Int) {
        configuration.orientation = orientation
        var screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        when (orientation) {
            1 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            4 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            8 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            12 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            13 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        val activity = getActivity()
        activity?.setRequestedOrientation(screenOrientation)
    }

    /**
     * Each read builds a new listener. It enqueues a system download with the page's cookies for
     * that URL and the WebView's user agent, names the file from the URL, content disposition and
     * MIME type, and saves it to the public Downloads folder with a notification shown during and
     * after the download.
     */
    private val downloadListener: DownloadListener
        get() {
            return DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimeType)
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                request.addRequestHeader("User-Agent", userAgent)
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, contentDisposition, mimeType))
                val downloadManager = theView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
            }
        }

    /**
     * TAG identifies the single dialog in the fragment manager, so open and close find each
     * other's fragment.
     */
    companion object {
        const val BUNDLE_KEY_LOAD_TYPE = "loadType"
        const val BUNDLE_KEY_CONFIGURATION = "configuration"
        const val BUNDLE_KEY_URL = "url"
        const val BUNDLE_KEY_HTML_STRING = "htmlString"
        const val TAG = "WebViewFragment"
        const val FILECHOOSER_REQUEST_CODE = 1001
        const val FILECHOOSER_REQUEST_CODE_LOLLIPOP = 1002
        const val BUTTON_ENABLE_ALPHA = 1.0f
        const val BUTTON_DISABLE_ALPHA = 0.3f
        const val POPUP_MARGIN = 50

        /**
         * The bundle must carry the keys that onCreateView reads; a missing URL or HTML string
         * makes its !! throw once the view is created.
         */
        fun open(activity: Activity, bundle: Bundle): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.setArguments(bundle)
            fragment.show(activity.fragmentManager.beginTransaction(), TAG)
            return fragment
        }

        /**
         * Removes the fragment found under TAG and commits; it does nothing when none is shown.
         */
        fun close(activity: Activity) {
            val fragment = activity.fragmentManager.findFragmentByTag(TAG)
            if (fragment != null) {
                val transaction = activity.fragmentManager.beginTransaction()
                transaction.remove(fragment)
                transaction.commit()
            }
        }
    }
}
