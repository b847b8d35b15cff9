package work.aasc.mobile

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

// The shell is a web page, and a web page can be navigated anywhere. So a bridge
// method must not trust being asked: it checks where the WebView stands, and
// refuses when that isn't the app's own loaded page. Deciding belongs to
// ShellRules; this file is only the fetching and the drop.

/** Run [work] only if the WebView is showing the app's own page; otherwise
 *  reject. */
fun Plugin.fromShellOnly(call: PluginCall, work: () -> Unit) {
    // Everything here reads the WebView, which lives on the UI thread.
    bridge.executeOnMainThread {
        // A null URL fails the check below, so a WebView with no page is refused.
        val here = bridge.webView?.url
        if (!ShellRules.isShellPage(here, bridge.localUrl)) {
            // The refusal settles the call, so the shell's promise never hangs.
            call.reject("Only the AASC app's own page may use this.", "ORIGIN_REFUSED")
            return@executeOnMainThread
        }
        try {
            // The check and the work run in one main-thread task, so the page cannot change
            // between them.
            work()
        } catch (e: Exception) {
            // Never let an exception reach the bridge unanswered: that leaves
            // the shell's promise pending.
            call.reject("The phone couldn't do that.", "FAILED")
        }
    }
}

/**
 * Run [work] on a worker thread, only once the WebView has been shown to be the
 * app's own page.
 *
 * The page is checked once, by [fromShellOnly] on the UI thread; the worker
 * thread does not read the WebView.
 */
fun Plugin.fromShellOnlyInBackground(call: PluginCall, work: () -> Unit) = fromShellOnly(call) {
    // A new thread runs per call; work must not read the WebView, which belongs to the UI thread.
    Thread {
        try {
            work()
        } catch (e: Exception) {
            // Same contract as above: the shell's promise must always settle.
            call.reject("The phone couldn't do that.", "FAILED")
        }
    }.start()
}
