/*
 * Plays the host's side of the web view plug-in. request() turns a scheme, payload and callback id
 * into Gson JSON inside a GpmCommunicatorMessage. async() sends it with requestAsync, and sync()
 * prints the data of a requestSync answer. The host listener prints every event the plug-in sends
 * back. The run opens a page, asks isActive, closes, asks again, then shows an ftp URL, which the
 * plug-in's tests expect to be refused with INVALID_URL.
 */
import android.app.Activity;
import android.os.Looper;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webviewplugin.GpmWebViewPlugin;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example start: does the Unity host's part, under Robolectric, and prints what the plug-in
 * answers. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart
{
    private static final String CONFIGURATION = "{\"style\":0,\"backgroundColor\":\"#FFFFFF\","
            + "\"navigationBarColor\":\"#4B96E6\",\"isNavigationBarVisible\":true,\"isBackButtonVisible\":true}";

    @Test
    public void run()
    {
        // The activity is set before the plug-in is built, in the same order PluginTestBase uses.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new GpmWebViewPlugin();
        GpmCommunicatorPlugin.setHostListener(message -> System.out.println("  event  <- " + message.data));

        async("gpmwebview://showUrl", "{\"data\":\"https://example.com\",\"configuration\":" + CONFIGURATION + "}", 1);
        sync("gpmwebview://isActive");
        async("gpmwebview://close", null, 0);
        sync("gpmwebview://isActive");
        async("gpmwebview://showUrl", "{\"data\":\"ftp://example.com\",\"configuration\":" + CONFIGURATION + "}", 2);
    }

    private static GpmCommunicatorMessage request(String scheme, String data, int callback)
    {
        WebViewMessage message = new WebViewMessage();
        message.scheme = scheme;
        message.data = data;
        message.callback = callback;
        String json = new Gson().toJson(message);
        System.out.println("request  -> " + json);
        return new GpmCommunicatorMessage("GPM_WEBVIEW", json, "");
    }

    private static void async(String scheme, String data, int callback)
    {
        GpmCommunicatorPlugin.requestAsync(request(scheme, data, callback));
        // Runs the work queued on the main looper, so the view has opened or closed and its events
        // are printed before the next isActive question.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sync(String scheme)
    {
        System.out.println("  answer <- " + GpmCommunicatorPlugin.requestSync(request(scheme, null, 0)).data);
    }
}
