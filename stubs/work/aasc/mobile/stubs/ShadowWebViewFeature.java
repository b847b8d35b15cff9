/*
 * Stand-in for the phone's WebView: its web message listener, which Robolectric's WebView doesn't
 * report. Every other feature stays unsupported, as Robolectric has it.
 */
package work.aasc.mobile.stubs;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
