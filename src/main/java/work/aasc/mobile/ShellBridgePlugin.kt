/*
 * Exposes native phone features to the web shell through Capacitor. These cover cookies, an origin
 * allow-list, scanning, biometrics, share and widget hand-off, and LAN discovery. Each method runs
 * its body through fromShellOnly or fromShellOnlyInBackground. It then settles the PluginCall with
 * resolve or reject, often later from a callback. allowOrigins replaces the allowed set that
 * shouldOverrideLoad reads, so plain-http loads stay in the WebView only after the shell has sent
 * its list.
 */
package work.aasc.mobile

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.CookieManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

@CapacitorPlugin(name = "ShellBridge")
class ShellBridgePlugin : Plugin() {
    /**
     * Replaced whole rather than mutated, and volatile, so readers such as shouldOverrideLoad see
     * a complete set once allowOrigins assigns it.
     */
    @Volatile private var allowed: Set<String> = emptySet()

    internal fun allows(origin: String): Boolean = origin in allowed

    @PluginMethod
    fun setSessionCookie(call: PluginCall) = fromShellOnly(call) {
        val origin = ShellRules.macOrigin(call.getString("origin"))
        val token = call.getString("token")
        // A missing maxAgeSeconds becomes 0, which lies outside 1..COOKIE_MAX_AGE_MAX and is
        // therefore rejected.
        val age = call.getInt("maxAgeSeconds") ?: 0
        if (origin == null || !ShellRules.isSessionToken(token) || age !in 1..ShellRules.COOKIE_MAX_AGE_MAX) {
            call.reject("Bad session cookie", "BAD_COOKIE")
            return@fromShellOnly
        }
        writeCookie(
            call, origin,
            "auth_token=$token; Path=/; Max-Age=$age; HttpOnly; SameSite=Strict",
        )
    }

    @PluginMethod
    fun clearSessionCookie(call: PluginCall) = fromShellOnly(call) {
        val origin = ShellRules.macOrigin(call.getString("origin"))
        if (origin == null) {
            call.reject("Bad origin", "BAD_COOKIE")
            return@fromShellOnly
        }
        // An empty value with Max-Age=0 expires the existing auth_token for that origin.
        writeCookie(call, origin, "auth_token=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict")
    }

    // Resolves only once the store has the write.
    private fun writeCookie(call: PluginCall, origin: String, cookie: String) {
        val jar = CookieManager.getInstance()
        jar.setCookie(origin, cookie) { success ->
            jar.flush()
            if (success) call.resolve() else call.reject("The cookie wasn't stored", "FAILED")
        }
    }

    @PluginMethod
    fun allowOrigins(call: PluginCall) = fromShellOnly(call) {
        val next = (call.getArray("origins")?.toList<Any>() ?: emptyList()).map {
            ShellRules.macOrigin(it as? String)
        }
        // One unusable entry, including a non-string, rejects the whole list and leaves the
        // previous set in place. An absent array gives an empty set and clears it.
        if (next.any { it == null }) {
            call.reject("Bad origin", "BAD_ORIGIN")
            return@fromShellOnly
        }
        allowed = next.filterNotNull().toSet()
        call.resolve()
    }

    @PluginMethod
    fun scanQr(call: PluginCall) = fromShellOnly(call) {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(activity, options).startScan()
            .addOnSuccessListener { barcode ->
                call.resolve(JSObject().put("value", barcode.rawValue))
            }
            .addOnCanceledListener { call.resolve(JSObject()) }
            .addOnFailureListener {
                call.reject("The scanner isn't available on this phone.", "SCANNER_UNAVAILABLE")
            }
    }

    // Push can work only when this build carries the project's
    // credentials.
    @PluginMethod
    fun pushConfigured(call: PluginCall) = fromShellOnly(call) {
        // getIdentifier returns 0 when no string resource with that name is bundled.
        val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
        call.resolve(JSObject().put("configured", id != 0))
    }

    @PluginMethod
    fun takeShare(call: PluginCall) = fromShellOnlyInBackground(call) {
        call.resolve(JSObject().put("share", ShareInbox.take(context.contentResolver)))
    }

    // The device credential joins strong biometrics only from Android 11;
    // below that, any biometric class is accepted.
    private val authenticators: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else BiometricManager.Authenticators.BIOMETRIC_WEAK

    @PluginMethod
    fun biometricStatus(call: PluginCall) = fromShellOnly(call) {
        call.resolve(
            JSObject().put(
                "available",
                BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS,
            ),
        )
    }

    @PluginMethod
    fun authenticate(call: PluginCall) = fromShellOnly(call) {
        val host = activity as? FragmentActivity
        if (host == null) {
            call.reject("No screen to ask on", "FAILED")
            return@fromShellOnly
        }
        // device-credential prompts may not set a negative button
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(PromptRules.title(call.getString("reason")))
            .setAllowedAuthenticators(authenticators)
        // Below Android 11 the prompt has no device-credential option, so it needs this cancel
        // button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) info.setNegativeButtonText("Cancel")
        val prompt = object : BiometricPrompt.AuthenticationCallback() {
            // Only success or an error settles the call. A rejected attempt is not handled here,
            // so the prompt keeps listening.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                call.resolve()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                call.reject(errString.toString(), "FAILED")
            }
        }
        BiometricPrompt(host, ContextCompat.getMainExecutor(context), prompt)
            .authenticate(info.build())
    }

    // boot_count may be missing; the id is then null
    @PluginMethod
    fun bootId(call: PluginCall) = fromShellOnly(call) {
        // getInt returns the -1 default when the setting is absent.
        val raw = Settings.Global.getInt(context.contentResolver, "boot_count", -1)
        call.resolve(JSObject().put("bootId", if (raw >= 0) raw.toString() else null))
    }

    @PluginMethod
    fun writeWidget(call: PluginCall) = fromShellOnly(call) {
        val raw = call.getString("json")
        if (WidgetRules.parse(raw) == null) {
            call.reject("Bad widget model", "BAD_WIDGET")
            return@fromShellOnly
        }
        // The raw string is stored, not a parsed model, once parse has shown it readable. apply
        // writes asynchronously.
        context.getSharedPreferences(WidgetRules.PREFS, android.content.Context.MODE_PRIVATE)
            .edit().putString(WidgetRules.KEY, raw).apply()
        // re-render any widgets already placed
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, AascWidgetProvider::class.java))
        // Rendering is skipped when no widget is placed, and the stored model is kept either way.
        if (ids.isNotEmpty()) AascWidgetProvider.render(context, manager, ids)
        call.resolve()
    }

    @PluginMethod
    fun discoverMacs(call: PluginCall) = fromShellOnly(call) {
        // The requested timeout passes through DiscoveryRules.browseMs before browsing, and the
        // call resolves from the browse callback.
        LanDiscovery(context).browse(DiscoveryRules.browseMs(call.getInt("timeoutMs"))) { services ->
            val found = JSArray()
            services.forEach { found.put(JSObject().put("host", it.host).put("port", it.port)) }
            // this phone's own IPv4 addresses
            call.resolve(JSObject().put("services", found).put("local", JSArray(localIpv4())))
        }
    }

    // Plain-http loads of an allowed origin stay in the WebView; anything
    // else is left to the default handling.
    override fun shouldOverrideLoad(url: Uri): Boolean? {
        // Returning null leaves the decision to the default handling. Only http URLs whose origin
        // is in allowed return false.
        if (url.scheme != "http") return null
        val mac = ShellRules.originOf(url.toString()) ?: return null
        return if (mac in allowed) false else null
    }
}
