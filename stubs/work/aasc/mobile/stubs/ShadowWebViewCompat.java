/*
 * Stand-in for the phone's WebView message channel (androidx.webkit's addWebMessageListener):
 * it keeps each listener with its origin rules, and deliver() posts a page message to it as the
 * WebView would, only from an origin the rules allow.
 */
package work.aasc.mobile.stubs;

import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    private static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();
    private static final Map<String, Set<String>> RULES = new HashMap<>();

    @Implementation
    protected static void addWebMessageListener(
            WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebViewCompat.WebMessageListener listener) {
        LISTENERS.put(jsObjectName, listener);
        RULES.put(jsObjectName, allowedOriginRules);
    }

    /** True when a listener took the message. */
    public static boolean deliver(WebView webView, String jsObjectName, String data, String origin,
                                  boolean isMainFrame, JavaScriptReplyProxy reply) {
        WebViewCompat.WebMessageListener listener = LISTENERS.get(jsObjectName);
        Set<String> rules = RULES.get(jsObjectName);
        if (listener == null || !(rules.contains("*") || rules.contains(origin))) return false;
        listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame, reply);
        return true;
    }

    public static boolean listens(String jsObjectName) {
        return LISTENERS.containsKey(jsObjectName);
    }
}
