/*
 * Carries a web-side sign-in request through a browser Custom Tab and settles it with either the
 * callback link or a cancel. start() checks the address and callback prefix, stores the call and
 * launches the tab, and the lifecycle hooks then race to finish it. A matching VIEW intent
 * resolves with the link. A pause followed by a resume schedules a delayed cancel, which checks
 * pending, away and generation again when it fires.
 */
package work.aasc.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Sign-in runs in a real browser: a Custom Tab over HTTPS. This plugin opens
// it and resolves the pending call with the callback deep link, or with
// "cancelled" when the person comes back to the app without one.
@CapacitorPlugin(name = "AuthSession")
class AuthSessionPlugin : Plugin() {

    private var pending: PluginCall? = null
    private var prefix = AuthSessionRules.DEFAULT_CALLBACK_PREFIX
    // A cancel resolves only when the activity stays back for CANCEL_DELAY_MS
    // without pausing again and without a matching deep link. The generation
    // counter makes a delayed cancel from an earlier sign-in stale.
    private var generation = 0
    /**
     * Set only by a pause during a pending sign-in, so a resume without that pause schedules
     * nothing.
     */
    private var away = false
    private val main = Handler(Looper.getMainLooper())

    @PluginMethod
    fun start(call: PluginCall) = fromShellOnly(call) {
        val url = AuthSessionRules.startUrl(call.getString("url"))
        val expect = AuthSessionRules.prefix(call.getString("callbackPrefix"))
        if (url == null || expect == null) return@fromShellOnly call.reject("Bad sign-in address", "BAD_URL")

        // Only one sign-in at a time.
        if (pending != null) return@fromShellOnly call.reject("busy", "BUSY")

        pending = call
        prefix = expect
        away = false
        generation++
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(activity, Uri.parse(url))
        } catch (_: ActivityNotFoundException) {
            // Clearing the slot lets a later start() through instead of failing as busy.
            pending = null
            call.reject("No browser to sign in with.", "FAILED")
        }
    }

    // The deep link comes back as a new intent, not an activity result. Its
    // URL is forwarded whole to the web side.
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        // Intents that don't match are ignored and leave the call waiting for a later link or the
        // cancel.
        val call = pending ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        val data = intent.dataString
        if (!AuthSessionRules.callbackMatches(data, prefix)) return
        pending = null
        call.resolve(JSObject().put("url", data))
    }

    override fun handleOnPause() {
        super.handleOnPause()
        if (pending != null) away = true
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Back from the browser: cancel after a short wait unless a callback,
        // another pause or a newer sign-in comes first.
        if (pending == null || !away) return
        away = false
        // Example: a link resolves call 3, then start() begins call 4 within 800 ms. Generation is
        // now 4, so the old runnable leaves call 4 alone.
        val expected = generation
        main.postDelayed({
            val call = pending
            if (call != null && expected == generation && !away) {
                pending = null
                call.resolve(JSObject().put("cancelled", true))
            }
        }, CANCEL_DELAY_MS)
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Removes this handler's pending cancel so it cannot fire after the activity is gone.
        main.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val CANCEL_DELAY_MS = 800L
    }
}
