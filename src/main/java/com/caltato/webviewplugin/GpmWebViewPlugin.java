/*
 * Routes web view commands that arrive as JSON through the communicator plugin to static
 * GpmWebView calls, and reports web view events back the same way. The constructor registers a
 * receiver under the "GPM_WEBVIEW" domain. Synchronous requests come back through onSyncMessage as
 * a message holding one boolean or integer. Asynchronous requests go through onAsyncMessage to a
 * handler that parses a second JSON layer and acts on UnityPlayer.currentActivity. Listeners and
 * callbacks turn each web view event into a WebViewMessage JSON string and push it out with
 * GpmCommunicatorPlugin.sendResponseMessage, tagged with the caller's callback ID.
 */
package com.caltato.webviewplugin;

import android.graphics.Color;

import com.google.gson.Gson;
import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmSafeBrowsingConfiguration;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewCallback;
import com.caltato.webview.GpmWebViewCallbackType;
import com.caltato.webview.GpmWebViewConfiguration;
import com.caltato.webview.GpmWebViewException;
import com.caltato.webview.GpmWebViewListener;
import com.caltato.webview.GpmWebViewStyle;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Holds no web view state of its own: every query and command goes to GpmWebView's static methods,
 * and every reply is built fresh from the request or the event.
 */
public class GpmWebViewPlugin
{
    /**
     * Domain tag set on the receiver registration and on every outgoing message, sync or async, so
     * replies reach the same domain that sent the request.
     */
    private final String DOMAIN = "GPM_WEBVIEW";

    /**
     * Creating an instance is what wires the plugin in: until this constructor runs, no request
     * for this domain reaches the methods below.
     */
    public GpmWebViewPlugin()
    {
        // The anonymous receiver only forwards to the public handlers, so those handlers can also
        // be called directly with a hand-built message.
        GpmCommunicatorPlugin.addReceiver(DOMAIN, new GpmCommunicatorReceiver()
                {
                    @Override
                    public void onRequestMessageAsync(GpmCommunicatorMessage requestMessage)
                    {
                        onAsyncMessage(requestMessage);
                    }

                    @Override
                    public GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage requestMessage)
                    {
                        return onSyncMessage(requestMessage);
                    }
                }
        );
    }

    /**
     * Answers queries whose result is needed at once. The outer message's data is JSON for a
     * WebViewMessage, and its scheme selects one GpmWebView getter. The result goes back as plain
     * text in a new message, for example "true" or "320", not as JSON.
     */
    public GpmCommunicatorMessage onSyncMessage(GpmCommunicatorMessage requestMessage)
    {
        // A null scheme after parsing makes the String switch below throw NullPointerException.
        WebViewMessage webViewMessage = new Gson().fromJson(requestMessage.data, WebViewMessage.class);
        // Stays null when the scheme matches no case, so an unknown or async-only scheme sent here
        // returns null rather than an error message.
        GpmCommunicatorMessage responseMessage = null;
        switch (webViewMessage.scheme)
        {
            case ApiScheme.CAN_GO_BACK:
                responseMessage = getBooleanMessage(GpmWebView.canGoBack());
                break;
            case ApiScheme.CAN_GO_FORWARD:
                responseMessage = getBooleanMessage(GpmWebView.canGoForward());
                break;
            case ApiScheme.IS_ACTIVE:
                responseMessage = getBooleanMessage(GpmWebView.isActive());
                break;
            case ApiScheme.GET_X:
                responseMessage = getIntegerMessage(GpmWebView.getX());
                break;
            case ApiScheme.GET_Y:
                responseMessage = getIntegerMessage(GpmWebView.getY());
                break;
            case ApiScheme.GET_WIDTH:
                responseMessage = getIntegerMessage(GpmWebView.getWidth());
                break;
            case ApiScheme.GET_HEIGHT:
                responseMessage = getIntegerMessage(GpmWebView.getHeight());
                break;
        }

        // The caller gets either a value message built by getBooleanMessage or getIntegerMessage,
        // or null.
        return responseMessage;
    }

    /**
     * Handles commands that return nothing right away. The scheme picks a handler, and each
     * handler reads its own typed payload from webViewMessage.data. A scheme that matches no case
     * is silently ignored, and results, if any, come back later through sendResponseMessage.
     */
    public void onAsyncMessage(GpmCommunicatorMessage requestMessage)
    {
        // Same outer parse as onSyncMessage; the inner data field is left as a raw JSON string so
        // each handler can read it as its own type.
        WebViewMessage webViewMessage = new Gson().fromJson(requestMessage.data, WebViewMessage.class);
        // The sync-only schemes (canGoBack, getX and the rest) have no case here, so sending them
        // asynchronously does nothing.
        switch (webViewMessage.scheme)
        {
            case ApiScheme.SHOW_URL_DEPRECATED:
                GpmWebViewPlugin.this.showUrlDeprecated(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_FILE_DEPRECATED:
                GpmWebViewPlugin.this.showHtmlFileDeprecated(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_STRING_DEPRECATED:
                GpmWebViewPlugin.this.showHtmlStringDeprecated(webViewMessage);
                break;
            case ApiScheme.SHOW_URL:
                GpmWebViewPlugin.this.showUrl(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_FILE:
                GpmWebViewPlugin.this.showHtmlFile(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_STRING:
                GpmWebViewPlugin.this.showHtmlString(webViewMessage);
                break;
            case ApiScheme.SHOW_SAFE_BROWSING:
                GpmWebViewPlugin.this.showSafeBrowsing(webViewMessage);
                break;
            case ApiScheme.CLOSE:
                GpmWebViewPlugin.this.close();
                break;
            case ApiScheme.EXECUTE_JAVASCRIPT:
                GpmWebViewPlugin.this.executeJavaScript(webViewMessage);
                break;
            case ApiScheme.SET_FILE_DOWNLOAD_PATH:
                GpmWebViewPlugin.this.setFileDownloadPath();
                break;
            case ApiScheme.GO_BACK:
                GpmWebViewPlugin.this.goBack();
                break;
            case ApiScheme.GO_FORWARD:
                GpmWebViewPlugin.this.goForward();
                break;
            case ApiScheme.SET_POSITION:
                GpmWebViewPlugin.this.setPosition(webViewMessage);
                break;
            case ApiScheme.SET_SIZE:
                GpmWebViewPlugin.this.setSize(webViewMessage);
                break;
            case ApiScheme.SET_MARGINS:
                GpmWebViewPlugin.this.setMargins(webViewMessage);
                break;
            case ApiScheme.SHOW_WEB_BROWSER:
                GpmWebViewPlugin.this.showWebBrowser(webViewMessage);
                break;
        }
    }

    /**
     * Older show flow. Each event kind (open, close, scheme, page load) goes back under its own
     * callback scheme and its own callback ID, in contrast to showUrl, which sends every event
     * under one scheme and one ID.
     */
    public void showUrlDeprecated(final WebViewMessage webViewMessage)
    {
        // The payload carries the URL in data, the scheme list, and separate integer IDs for each
        // event kind, all read later by the listener methods.
        final ShowWebViewDeprecated showWebView = new Gson().fromJson(webViewMessage.data, ShowWebViewDeprecated.class);
        // Uses the ShowWebViewDeprecated overload, which does not pass schemeCommandList on to the
        // builder.
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebView.showUrlDeprecated(
                UnityPlayer.currentActivity,
                showWebView.data,
                configuration,
                showWebView.schemeList,
                new GpmWebViewListener()
                {
                    // Reports the result of opening the page: the error is set only when an
                    // exception arrives, so a reply with no error field means the open succeeded.
                    @Override
                    public void onOpenEvent(GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.CALLBACK;
                        // The open reply takes its ID from the outer message's callback, not from
                        // a field of the inner payload as the other three events do.
                        returnWebViewMessage.callback = webViewMessage.callback;
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }

                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    // Sends the close notice to closeCallback and also carries schemeEvent as text
                    // in extra, so the receiver learns which scheme handler belonged to the closed
                    // view, e.g. schemeEvent 3 becomes extra "3".
                    @Override
                    public void onCloseEvent(GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.CLOSE_CALLBACK;
                        returnWebViewMessage.callback = showWebView.closeCallback;
                        // Integer.toString on the int field never yields null, so extra is always
                        // present on close replies.
                        returnWebViewMessage.extra = Integer.toString(showWebView.schemeEvent);
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    // Forwards a scheme command caught by the web view as data, tagged with the
                    // schemeEvent ID; each matching navigation can send one reply.
                    @Override
                    public void onSchemeEvent(String schemeCommand, GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                        returnWebViewMessage.callback = showWebView.schemeEvent;
                        returnWebViewMessage.data = schemeCommand;
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    // Page load replies carry the loaded URL in data and never carry an error,
                    // since this listener method receives no exception.
                    @Override
                    public void onPageLoadEvent(String url)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                        returnWebViewMessage.callback = showWebView.pageLoadCallback;
                        returnWebViewMessage.data = url;
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }
                }
        );
    }

    /**
     * Same flow as showUrlDeprecated, with every listener method identical; only the GpmWebView
     * entry point differs, and data is passed on as a file reference instead of a URL.
     */
    public void showHtmlFileDeprecated(final WebViewMessage webViewMessage)
    {
        final ShowWebViewDeprecated showWebView = new Gson().fromJson(webViewMessage.data, ShowWebViewDeprecated.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebView.showHtmlFileDeprecated(
                UnityPlayer.currentActivity,
                showWebView.data,
                configuration,
                showWebView.schemeList,
                new GpmWebViewListener()
                {
                    @Override
                    public void onOpenEvent(GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.CALLBACK;
                        returnWebViewMessage.callback = webViewMessage.callback;
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }

                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    @Override
                    public void onCloseEvent(GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.CLOSE_CALLBACK;
                        returnWebViewMessage.callback = showWebView.closeCallback;
                        returnWebViewMessage.extra = Integer.toString(showWebView.schemeEvent);
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    @Override
                    public void onSchemeEvent(String schemeCommand, GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                        returnWebViewMessage.callback = showWebView.schemeEvent;
                        returnWebViewMessage.data = schemeCommand;
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    @Override
                    public void onPageLoadEvent(String url)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                        returnWebViewMessage.callback = showWebView.pageLoadCallback;
                        returnWebViewMessage.data = url;
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }
                }
        );
    }

    /**
     * Same flow as showUrlDeprecated, but data holds the HTML markup itself and is handed to
     * GpmWebView.showHtmlStringDeprecated.
     */
    public void showHtmlStringDeprecated(final WebViewMessage webViewMessage)
    {
        final ShowWebViewDeprecated showWebView = new Gson().fromJson(webViewMessage.data, ShowWebViewDeprecated.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebView.showHtmlStringDeprecated(
                UnityPlayer.currentActivity,
                showWebView.data,
                configuration,
                showWebView.schemeList,
                new GpmWebViewListener()
                {
                    @Override
                    public void onOpenEvent(GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.CALLBACK;
                        returnWebViewMessage.callback = webViewMessage.callback;
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }

                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    @Override
                    public void onCloseEvent(GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.CLOSE_CALLBACK;
                        returnWebViewMessage.callback = showWebView.closeCallback;
                        returnWebViewMessage.extra = Integer.toString(showWebView.schemeEvent);
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    @Override
                    public void onSchemeEvent(String schemeCommand, GpmWebViewException e)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                        returnWebViewMessage.callback = showWebView.schemeEvent;
                        returnWebViewMessage.data = schemeCommand;
                        if (e != null)
                        {
                            returnWebViewMessage.error = e.toString();
                        }
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }

                    @Override
                    public void onPageLoadEvent(String url)
                    {
                        WebViewMessage returnWebViewMessage = new WebViewMessage();
                        returnWebViewMessage.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                        returnWebViewMessage.callback = showWebView.pageLoadCallback;
                        returnWebViewMessage.data = url;
                        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
                        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
                    }
                }
        );
    }

    /**
     * Current show flow. One GpmWebViewCallback handles every event kind, and each is forwarded
     * through SendWebViewMessage under the outer message's callback ID, with the event kind
     * encoded as a number.
     */
    public void showUrl(final WebViewMessage webViewMessage)
    {
        final ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        // The callback captures webViewMessage, so events fired long after this method returns
        // still carry the original request's callback ID.
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback()
        {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String data, GpmWebViewException e)
            {
                // The enum's ordinal is sent as callbackType, so the receiver decodes event kinds
                // by position: reordering or inserting constants in GpmWebViewCallbackType changes
                // the numbers it sees.
                SendWebViewMessage(webViewMessage.callback, type.ordinal(), data, e);
            }
        };

        // Unlike the deprecated overload, this configuration also includes schemeCommandList, so
        // scheme commands can be set in two places: the configuration and the separate schemeList
        // argument.
        GpmWebView.showUrl(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewCallback);
    }

    /**
     * Identical to showUrl except that data names an HTML file passed to GpmWebView.showHtmlFile.
     */
    public void showHtmlFile(final WebViewMessage webViewMessage)
    {
        final ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback()
        {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String data, GpmWebViewException e)
            {
                SendWebViewMessage(webViewMessage.callback, type.ordinal(), data, e);
            }
        };

        GpmWebView.showHtmlFile(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewCallback);
    }

    /**
     * Identical to showUrl except that data is the HTML markup passed to
     * GpmWebView.showHtmlString.
     */
    public void showHtmlString(final WebViewMessage webViewMessage)
    {
        final ShowWebView showWebView = new Gson().fromJson(webViewMessage.data, ShowWebView.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback()
        {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String data, GpmWebViewException e)
            {
                SendWebViewMessage(webViewMessage.callback, type.ordinal(), data, e);
            }
        };

        GpmWebView.showHtmlString(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewCallback);
    }

    /**
     * Opens the URL in the safe browsing view, reporting events through the same
     * SendWebViewMessage path and callback-ID scheme as showUrl.
     */
    public void showSafeBrowsing(final WebViewMessage webViewMessage)
    {
        final ShowSafeBrowsing showSafeBrowsing = new Gson().fromJson(webViewMessage.data, ShowSafeBrowsing.class);
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback()
        {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String data, GpmWebViewException e)
            {
                SendWebViewMessage(webViewMessage.callback, type.ordinal(), data, e);
            }
        };

        // Only navigationBarColor reaches the builder; Color.parseColor accepts forms like
        // "#RRGGBB" and throws IllegalArgumentException on text it cannot read, e.g. "#FF0000"
        // gives 0xFFFF0000.
        GpmSafeBrowsingConfiguration configuration = new GpmSafeBrowsingConfiguration.Builder()
                .navigationBarColor(Color.parseColor(showSafeBrowsing.configuration.navigationBarColor))
                .build();
        // The URL comes from the url field here, not from data as in the other show handlers.
        GpmWebView.showSafeBrowsing(UnityPlayer.currentActivity, showSafeBrowsing.url, configuration, webViewCallback);
    }

    /**
     * Takes no payload; the request's data field is ignored for this scheme.
     */
    public void close()
    {
        GpmWebView.close(UnityPlayer.currentActivity);
    }

    /**
     * The script string goes to GpmWebView unchanged, and no result is sent back to the caller on
     * this path.
     */
    public void executeJavaScript(final WebViewMessage webViewMessage)
    {
        ExecuteJavaScript executeJavaScript = new Gson().fromJson(webViewMessage.data, ExecuteJavaScript.class);
        GpmWebView.executeJavaScript(UnityPlayer.currentActivity, executeJavaScript.script);
    }

    public void setFileDownloadPath()
    {}

    public void goBack()
    {
        GpmWebView.goBack();
    }

    public void goForward()
    {
        GpmWebView.goForward();
    }

    /**
     * Position, size and margins each arrive as their own small JSON object in data and go
     * straight to GpmWebView with the current activity.
     */
    public void setPosition(final WebViewMessage webViewMessage)
    {
        Position position = new Gson().fromJson(webViewMessage.data, Position.class);
        GpmWebView.setPosition(UnityPlayer.currentActivity, position.x, position.y);
    }

    /**
     * Width and height are passed as given, with no range check here.
     */
    public void setSize(final WebViewMessage webViewMessage)
    {
        Size size = new Gson().fromJson(webViewMessage.data, Size.class);
        GpmWebView.setSize(UnityPlayer.currentActivity, size.width, size.height);
    }

    /**
     * The four margins are passed in the order left, top, right, bottom, matching the field order
     * of Margins.
     */
    public void setMargins(final WebViewMessage webViewMessage)
    {
        Margins margins = new Gson().fromJson(webViewMessage.data, Margins.class);
        GpmWebView.setMargins(UnityPlayer.currentActivity, margins.left, margins.top, margins.right, margins.bottom);
    }

    /**
     * Hands the URL to GpmWebView.openWebBrowser; no callback ID is read, so no reply is sent.
     */
    public void showWebBrowser(final WebViewMessage webViewMessage)
    {
        ShowWebBrowser showWebBrowser = new Gson().fromJson(webViewMessage.data, ShowWebBrowser.class);
        GpmWebView.openWebBrowser(UnityPlayer.currentActivity, showWebBrowser.url);
    }

    /**
     * Copies each field of the payload's Configuration into the builder one by one. A style
     * outside GpmWebViewStyle's range throws ArrayIndexOutOfBoundsException, and a color string
     * Color.parseColor cannot read throws IllegalArgumentException, either of which stops the show
     * request before GpmWebView is called.
     */
    private GpmWebViewConfiguration getConfiguration(final ShowWebViewDeprecated showWebView)
    {
        // style is an index into GpmWebViewStyle.values(), so 0 picks the first constant; the
        // sender must keep the same order as the enum.
        return new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[showWebView.configuration.style])
                .orientation(showWebView.configuration.orientation)
                .isClearCookie(showWebView.configuration.isClearCookie)
                .isClearCache(showWebView.configuration.isClearCache)
                .backgroundColor(Color.parseColor(showWebView.configuration.backgroundColor))
                .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
                .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
                .title(showWebView.configuration.title)
                .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
                .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
                .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
                .userAgentString(showWebView.configuration.userAgentString)
                .addJavascript(showWebView.configuration.addJavascript)
                .hasPosition(showWebView.configuration.hasPosition)
                .positionX(showWebView.configuration.positionX)
                .positionY(showWebView.configuration.positionY)
                .hasSize(showWebView.configuration.hasSize)
                .sizeWidth(showWebView.configuration.sizeWidth)
                .sizeHeight(showWebView.configuration.sizeHeight)
                .hasMargins(showWebView.configuration.hasMargins)
                .marginsLeft(showWebView.configuration.marginsLeft)
                .marginsTop(showWebView.configuration.marginsTop)
                .marginsRight(showWebView.configuration.marginsRight)
                .marginsBottom(showWebView.configuration.marginsBottom)
                .build();
    }

    /**
     * Same field copy as the deprecated overload plus schemeCommandList; the two must be kept in
     * step when a configuration field is added.
     */
    private GpmWebViewConfiguration getConfiguration(final ShowWebView showWebView)
    {
        return new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[showWebView.configuration.style])
                .orientation(showWebView.configuration.orientation)
                .isClearCookie(showWebView.configuration.isClearCookie)
                .isClearCache(showWebView.configuration.isClearCache)
                .backgroundColor(Color.parseColor(showWebView.configuration.backgroundColor))
                .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
                .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
                .title(showWebView.configuration.title)
                .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
                .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
                .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
                .userAgentString(showWebView.configuration.userAgentString)
                .addJavascript(showWebView.configuration.addJavascript)
                .hasPosition(showWebView.configuration.hasPosition)
                .positionX(showWebView.configuration.positionX)
                .positionY(showWebView.configuration.positionY)
                .hasSize(showWebView.configuration.hasSize)
                .sizeWidth(showWebView.configuration.sizeWidth)
                .sizeHeight(showWebView.configuration.sizeHeight)
                .hasMargins(showWebView.configuration.hasMargins)
                .marginsLeft(showWebView.configuration.marginsLeft)
                .marginsTop(showWebView.configuration.marginsTop)
                .marginsRight(showWebView.configuration.marginsRight)
                .marginsBottom(showWebView.configuration.marginsBottom)
                .schemeCommandList(showWebView.configuration.schemeCommandList)
                .build();
    }

    /**
     * Builds the single reply shape used by the callback-based handlers: scheme WEBVIEW_CALLBACK,
     * the caller's ID, the event kind's ordinal in callbackType and the event's data string, all
     * serialized with Gson and sent without waiting for a reply.
     */
    private void SendWebViewMessage(Integer callback, Integer callbackType, String data, GpmWebViewException e)
    {
        WebViewMessage returnWebViewMessage = new WebViewMessage();
        returnWebViewMessage.scheme = CallbackScheme.WEBVIEW_CALLBACK;
        returnWebViewMessage.callback = callback;
        returnWebViewMessage.callbackType = callbackType;
        returnWebViewMessage.data = data;
        // extra is always cleared for this reply shape; only the deprecated close replies fill it.
        returnWebViewMessage.extra = null;
        // The error is sent as the exception's toString text, not as a structured object, so the
        // receiver sees only a string.
        if (e != null)
        {
            returnWebViewMessage.error = e.toString();
        }

        GpmCommunicatorMessage returnMessage = new GpmCommunicatorMessage(DOMAIN, new Gson().toJson(returnWebViewMessage), "");
        GpmCommunicatorPlugin.sendResponseMessage(returnMessage);
    }

    /**
     * Sync replies carry the bare value as text, "true" or "false", not a JSON object.
     */
    private GpmCommunicatorMessage getBooleanMessage(boolean value)
    {
        return new GpmCommunicatorMessage(DOMAIN, Boolean.toString(value), "");
    }

    /**
     * For example a width of 720 is sent as "720" and -5 as "-5".
     */
    private GpmCommunicatorMessage getIntegerMessage(int value)
    {
        return new GpmCommunicatorMessage(DOMAIN, Integer.toString(value), "");
    }

    /**
     * Request scheme strings; each must match exactly what the sender writes into
     * WebViewMessage.scheme, as matching is by String switch.
     */
    private class ApiScheme
    {
        public static final String SHOW_URL_DEPRECATED = "gpmwebview://showUrlDeprecated";
        public static final String SHOW_HTML_FILE_DEPRECATED = "gpmwebview://showHtmlFileDeprecated";
        public static final String SHOW_HTML_STRING_DEPRECATED = "gpmwebview://showHtmlStringDeprecated";
        public static final String SHOW_URL = "gpmwebview://showUrl";
        public static final String SHOW_HTML_FILE = "gpmwebview://showHtmlFile";
        public static final String SHOW_HTML_STRING = "gpmwebview://showHtmlString";
        public static final String SHOW_SAFE_BROWSING = "gpmwebview://showSafeBrowsing";
        public static final String CLOSE = "gpmwebview://close";
        public static final String EXECUTE_JAVASCRIPT = "gpmwebview://executeJavaScript";
        public static final String SET_FILE_DOWNLOAD_PATH = "gpmwebview://setFileDownloadPath";
        public static final String GO_BACK = "gpmwebview://goBack";
        public static final String GO_FORWARD = "gpmwebview://goForward";
        public static final String CAN_GO_BACK = "gpmwebview://canGoBack";
        public static final String CAN_GO_FORWARD = "gpmwebview://canGoForward";
        public static final String IS_ACTIVE = "gpmwebview://isActive";
        public static final String SET_POSITION = "gpmwebview://setPosition";
        public static final String SET_SIZE = "gpmwebview://setSize";
        public static final String SET_MARGINS = "gpmwebview://setMargins";
        public static final String GET_X = "gpmwebview://getX";
        public static final String GET_Y = "gpmwebview://getY";
        public static final String GET_WIDTH = "gpmwebview://getWidth";
        public static final String GET_HEIGHT = "gpmwebview://getHeight";
        public static final String SHOW_WEB_BROWSER = "gpmwebview://showWebBrowser";
    }

    /**
     * Scheme strings set on outgoing replies, letting the receiver tell which kind of event a
     * reply describes.
     */
    private class CallbackScheme
    {
        public static final String CALLBACK = "gpmwebview://callback";
        public static final String CLOSE_CALLBACK = "gpmwebview://closeCallback";
        public static final String SCHEME_EVENT_CALLBACK = "gpmwebview://schemeEvent";
        public static final String PAGE_LOAD_CALLBACK = "gpmwebview://pageLoadCallback";
        public static final String WEBVIEW_CALLBACK = "gpmwebview://webViewCallback";
    }

    /**
     * Payload for showSafeBrowsing: the URL plus a nested configuration object.
     */
    private class ShowSafeBrowsing
    {
        public String url;
        public ConfigurationSafeBrowsing configuration;
    }

    /**
     * Colors arrive as strings and go through Color.parseColor when used.
     */
    private class ConfigurationSafeBrowsing
    {
        public String navigationBarColor;
        public String navigationTextColor;
    }

    /**
     * Payload for the three deprecated show calls; the integer fields are callback IDs echoed back
     * in replies so the sender can match them to its own handlers.
     */
    private class ShowWebViewDeprecated
    {
        public String data;
        public Configuration configuration;
        public List<String> schemeList;
        public int callback = -1;
        public int closeCallback = -1;
        public int schemeEvent = -1;
        public int pageLoadCallback = -1;
    }

    /**
     * Payload for the current show calls; replies take their ID from the outer message's callback
     * instead of a field here.
     */
    private class ShowWebView
    {
        public String data;
        public Configuration configuration;
        public List<String> schemeList;
        public int callback = -1;
    }

    /**
     * View settings shared by both payload types, filled field by field by Gson from the request
     * JSON.
     */
    private class Configuration
    {
        /**
         * Index into GpmWebViewStyle.values(), not a name.
         */
        public int style;
        public int orientation;
        public boolean isClearCookie;
        public boolean isClearCache;
        public String backgroundColor;
        public boolean isNavigationBarVisible;
        public String navigationBarColor;
        public String title;
        public boolean isBackButtonVisible;
        public boolean isForwardButtonVisible;
        public boolean supportMultipleWindows;
        public String userAgentString;
        public String addJavascript;
        /**
         * The has flags are passed to the builder alongside their values, so zero coordinates and
         * a false flag travel as separate settings.
         */
        public boolean hasPosition;
        public int positionX;
        public int positionY;
        public boolean hasSize;
        public int sizeWidth;
        public int sizeHeight;
        public boolean hasMargins;
        public int marginsLeft;
        public int marginsTop;
        public int marginsRight;
        public int marginsBottom;
        public List<String> schemeCommandList;
    }

    /**
     * Payload for executeJavaScript; only the script text is read.
     */
    private class ExecuteJavaScript
    {
        public String script;
    }

    /**
     * Payload for setPosition, read as two integers.
     */
    private class Position
    {
        public int x;
        public int y;
    }

    private class Size
    {
        public int width;
        public int height;
    }

    private class Margins
    {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    /**
     * Payload for showWebBrowser; only url is read.
     */
    private class ShowWebBrowser
    {
        public String url;
    }
}
