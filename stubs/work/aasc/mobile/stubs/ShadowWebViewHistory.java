/*
 * Stand-in for the phone's WebView history: each page loaded becomes an entry of its back-forward
 * list, as in a real WebView, so that canGoBack and goBack walk it. Robolectric's WebView keeps no
 * history of its own loads.
 */
package work.aasc.mobile.stubs;

import android.webkit.WebView;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewHistory extends ShadowWebView {
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
    }
}
