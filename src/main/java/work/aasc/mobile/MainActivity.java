package work.aasc.mobile;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Null until onCreate runs, hence the null checks in the touch and pause handlers.
     */
    private DictationBridge dictation;

    // When the app was last backgrounded — drives the lock check
    // on return.
    private long pausedAt = 0;

    // A push tap already navigated the webview; the resume that
    // follows must not also request a resume path.
    private boolean returningForTap = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must register before super.onCreate() installs the bridge.
        registerPlugin(DeviceVaultPlugin.class);
        registerPlugin(ShellBridgePlugin.class);
        registerPlugin(AuthSessionPlugin.class);
        registerPlugin(CallLayerPlugin.class);
        // A share that launched us cold is waiting on getIntent().
        ShareInbox.INSTANCE.accept(getIntent(), getPackageName());
        super.onCreate(savedInstanceState);
        // Keep app content out of the recents screenshot.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            setRecentsScreenshotEnabled(false);
        }

        // The WebView only hands downloads to a listener that is set.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setDownloadListener(this::onDownload);
        }

        dictation = new DictationBridge(this);
        if (getBridge() != null) dictation.install(getBridge());

        // The page may decide where back goes, or leave it to us.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // An active call layer gets the first chance at back.
                CallLayerPlugin call = CallLayerPlugin.active;
                if (call != null && call.handleBack()) return;
                WebView wv = (getBridge() == null)
                        ? null : getBridge().getWebView();
                if (wv == null
                        || !BackRules.INSTANCE.asksPage(
                            getBridge().getLocalUrl(), wv.getUrl())) {
                    capacitorBack(this);
                    return;
                }
                // The script returns 'none' when the page has no handler or the handler throws, so
                // a page without one still gets native back.
                wv.evaluateJavascript(
                    "(function(){try{return typeof window.__aascNativeBack"
                        + "==='function'?window.__aascNativeBack():'none'}"
                        + "catch(e){return 'none'}})()", result -> {
                    BackRules.Answer answer = BackRules.INSTANCE.answer(result);
                    // Any answer other than LEAVE or NONE counts as consumed by the page.
                    if (answer == BackRules.Answer.LEAVE) {
                        // Background rather than finish.
                        moveTaskToBack(true);
                    } else if (answer == BackRules.Answer.NONE) {
                        capacitorBack(this);
                    }
                    // Page consumed it: nothing else to do.
                });
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first finger down of each gesture is reported, and the event always continues
        // to super.
        if (dictation != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) dictation.onTouchDown();
        return super.dispatchTouchEvent(event);
    }

    // Hands accepted WebView downloads to DownloadManager, saved under
    // the name DownloadRules derives, and reports a failed save.
    private void onDownload(String url, String userAgent, String contentDisposition, String mimeType, long length) {
        WebView wv = (getBridge() == null) ? null : getBridge().getWebView();
        if (wv == null) return;
        // Rejected downloads are dropped silently and get no toast.
        if (!DownloadRules.INSTANCE.accepts(url, wv.getUrl(), getBridge().getLocalUrl())) return;

        // "download" is the fallback name handed to fileName.
        String filename = DownloadRules.INSTANCE.fileName(contentDisposition, "download");
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager does not share the WebView's cookies, so the
            // session cookie is carried across by hand.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            // The DownloadManager.Request constructor rejects non-HTTP(S) URIs, and that failure
            // lands here too.
            Toast.makeText(this, "Couldn't save " + filename, Toast.LENGTH_LONG).show();
        }
    }

    private void capacitorBack(OnBackPressedCallback callback) {
        // Disabled: the dispatcher will walk to Capacitor's base
        // callback below us, which does the actual back.
        callback.setEnabled(false);
        // Disabling first keeps the dispatcher from calling this same callback again and looping;
        // it is re-enabled right after so the next back press reaches the page again.
        getOnBackPressedDispatcher().onBackPressed();
        callback.setEnabled(true);
    }

    // Shares and notification taps on a running app arrive here;
    // the webview is navigated in place.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share is checked before push extras and returns early, so one intent is never handled
        // as both.
        if (ShareInbox.INSTANCE.accept(intent, getPackageName())
                && getBridge() != null) {
            getBridge().getWebView().loadUrl(
                    getBridge().getLocalUrl() + "/?share=1");
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || !PushRules.INSTANCE.isTap(extras.keySet())) return;
        if (getBridge() == null || getBridge().getWebView() == null) return;
        String url = PushRules.INSTANCE.tapUrl(
                getBridge().getLocalUrl(), getBridge().getWebView().getUrl());
        // A null URL means no navigation, and the flag stays unset, so the next resume runs the
        // lock check as usual.
        if (url != null) {
            // This navigation is a resume — tell onResume so it
            // does not ask for another one.
            returningForTap = true;
            getBridge().getWebView().loadUrl(url);
        }
    }

    @Override
    public void onPause() {
        // Below API 33, FLAG_SECURE hides the content while paused.
        if (android.os.Build.VERSION.SDK_INT < 33) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (dictation != null) dictation.onPause();
        super.onPause();
        // Stamped after super.onPause() in wall-clock milliseconds; it stays 0 until the first
        // pause, and onResume passes it to both lock checks.
        pausedAt = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT < 33) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // The flag is consumed once and cleared here, so only the resume right after a tap skips
        // the call-layer and lock checks.
        if (returningForTap) { returningForTap = false; return; }
        // An active call layer does its own lock check.
        CallLayerPlugin call = CallLayerPlugin.active;
        if (call != null) {
            call.checkLock(pausedAt, System.currentTimeMillis());
        }
        String settings = getSharedPreferences(
                LockRules.PREFS, MODE_PRIVATE).getString(LockRules.SETTINGS_KEY, null);
        // settings is null when nothing was ever stored, and is passed on as null.
        String url = LockRules.INSTANCE.resumeUrl(settings, getBridge().getLocalUrl(),
                getBridge().getWebView().getUrl(), pausedAt, System.currentTimeMillis());
        if (url != null) getBridge().getWebView().loadUrl(url);
    }
}
