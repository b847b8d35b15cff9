/*
 * The start: this app on a phone, which Robolectric is here, with the page's and the person's part
 * read from standard input, one event a line, and what comes back printed. Nothing more: the app
 * runs as it would, with the stand-ins beside this file for what Robolectric lacks.
 *
 *   mvn -q test-compile exec:java
 *
 * Events (the app starts with the first one):
 *   Plugin.method {json}       a page call, posted through the page's bridge as the page posts it
 *   launch [INTENT]            start the app, with an intent as it comes in (cold)
 *   share FILE... [| TEXT]     a share of image files (served by another app) and/or text
 *   push | view URL            a push-notification tap | a VIEW link
 *   link URL                   a link followed in the top WebView
 *   back [ANSWER]              the Back button, and the page's answer when the page is asked
 *   pause | resume [MINUTES]   leave the app | come back after so many minutes away
 *   download URL MIME [CONTENT-DISPOSITION]   a download handed to the WebView
 *   biometric pass|fail        the person at the biometric prompt
 *   wait MS                    time passes, so delayed work runs
 *   widget add | widget        place a widget on the home screen | show what each one shows
 *   mac NAME IPV4 PORT         a Mac announces itself on the LAN
 *   qr TEXT | qr back | qr none   what the camera sees at the next scan
 *   touch                      a finger touches the screen
 *   dictate ORIGIN [sub] {json}   a page message to aascDictation, from a frame of ORIGIN
 *   mic [FILE]                 the sound the microphone hears (none: silence)
 *   microphone grant|deny      the person answers the microphone permission
 *   move FROM TO               a vault ciphertext moved under another name on the phone's disk
 */
package work.aasc.mobile.stubs

import android.Manifest
import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import com.getcapacitor.MessageHandler
import java.io.File
import java.net.InetAddress
import java.security.Security
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import work.aasc.mobile.AascWidgetProvider
import work.aasc.mobile.MainActivity
import work.aasc.mobile.R
import kotlin.system.exitProcess

class Phone {
    private val heard = ConcurrentLinkedQueue<String>()
    private var controller: ActivityController<MainActivity>? = null
    private var resumed = false
    private var nextCallback = 0
    private val macs = mutableListOf<NsdServiceInfo>()
    private val handed = mutableSetOf<Pair<Any, Any>>()
    private var permissionAsked: Any? = null

    val activity: MainActivity get() = controller!!.get()
    val webView: WebView get() = activity.bridge.webView

    init {
        Security.addProvider(AndroidKeyStoreProvider())
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" },
        )
        Robolectric.setupContentProvider(SharedFiles::class.java, SharedFiles.AUTHORITY)
    }

    // A reply channel into the page: what the page hears is printed.
    private inner class Page(private val channel: String) : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { heard += "$channel hears: $message" }
        override fun postMessage(bytes: ByteArray) { heard += "$channel hears ${bytes.size} bytes" }
    }

    fun event(line: String): String {
        val out = mutableListOf<String>()
        val verb = line.trim().substringBefore(' ')
        val rest = line.trim().substringAfter(' ', "")
        if (controller == null) {
            start(if (verb == "launch") intent(rest) else null)
            if (verb == "launch") return report(out, null)
        }
        val before = Snapshot()
        var awaited: String? = null
        when (verb) {
            "launch" -> out += "the app is running already"
            "share", "push", "view" -> deliver(intent(line.trim()))
            "link" -> link(rest, out)
            "back" -> back(rest, out)
            "pause" -> if (resumed) { controller!!.pause(); resumed = false }
            "resume" -> {
                idle(Duration.ofMinutes(rest.ifEmpty { "0" }.toLong()))
                if (!resumed) { controller!!.resume(); resumed = true }
            }
            "download" -> {
                val (url, mime, disposition) = (rest.split(' ', limit = 3) + listOf("", "")).take(3)
                shadowOf(webView).downloadListener.onDownloadStart(url, "Phone", disposition.ifEmpty { null }, mime, 0)
            }
            "biometric" -> runCatching {
                if (rest == "pass") ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts. Try again later.")
            }.onFailure { out += "no biometric prompt is showing" }
            "wait" -> idle(Duration.ofMillis(rest.toLong()))
            "widget" -> widgets(rest == "add", out)
            "mac" -> rest.split(' ').let { (name, host, port) ->
                macs += NsdServiceInfo().apply {
                    serviceName = name; serviceType = SERVICE_TYPE
                    hostAddresses = listOf(InetAddress.getByName(host)); this.port = port.toInt()
                }
            }
            "qr" -> when (rest) {
                "back" -> ShadowGmsBarcodeScanning.sight = ShadowGmsBarcodeScanning.Sight.BACK_OUT
                "none" -> ShadowGmsBarcodeScanning.sight = ShadowGmsBarcodeScanning.Sight.NO_SCANNER
                else -> { ShadowGmsBarcodeScanning.sight = ShadowGmsBarcodeScanning.Sight.CODE; ShadowGmsBarcodeScanning.code = rest }
            }
            "touch" -> listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 100f, 100f, 0))
            }
            "dictate" -> {
                val origin = rest.substringBefore(' ')
                val sub = rest.substringAfter(' ').startsWith("sub ")
                val message = rest.substringAfter(' ').removePrefix("sub ")
                if (!ShadowWebViewCompat.deliver(webView, "aascDictation", message, origin, !sub, Page("aascDictation"))) {
                    out += "aascDictation takes no message from $origin"
                }
            }
            "mic" -> ShadowMicrophone.sound = rest.ifEmpty { null }?.let { File(it).toPath() }
            "microphone" -> microphone(rest == "grant")
            "move" -> rest.split(' ').let { (from, to) ->
                val disk = activity.getSharedPreferences("", Context.MODE_PRIVATE)
                disk.edit().remove(from).putString(to, disk.getString(from, null)).commit()
            }
            else -> if ('.' in verb) awaited = call(verb, rest.ifEmpty { "{}" }, out) else out += "unknown event: $verb"
        }
        settle(awaited)
        return report(out, before)
    }

    fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        resumed = true
        settle(null)
    }

    // A page call, posted through whichever channel the bridge chose; the callback id to await.
    private fun call(target: String, options: String, out: MutableList<String>): String? {
        val id = "${++nextCallback}"
        val message = JSONObject()
            .put("type", "message").put("callbackId", id)
            .put("pluginId", target.substringBefore('.')).put("methodName", target.substringAfter('.'))
            .put("options", JSONObject(options)).toString()
        if (ShadowWebViewCompat.listens("androidBridge")) {
            val origin = Uri.parse(webView.url).let { "${it.scheme}://${it.host}" + if (it.port != -1) ":${it.port}" else "" }
            if (!ShadowWebViewCompat.deliver(webView, "androidBridge", message, origin, true, Page("page"))) {
                out += "the bridge takes no message from $origin"
                return null
            }
        } else {
            (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message)
        }
        return "\"callbackId\":\"$id\""
    }

    private fun intent(words: String): Intent? {
        val verb = words.substringBefore(' ')
        val rest = words.substringAfter(' ', "")
        return when (verb) {
            "push" -> Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("google.message_id", "0:1")
            "view" -> Intent(Intent.ACTION_VIEW, Uri.parse(rest))
            "share" -> {
                val text = rest.substringAfter('|', "").trim().ifEmpty { null }
                val files = ArrayList(rest.substringBefore('|').split(' ').filter { it.isNotBlank() }.map {
                    if (it.startsWith("content:")) Uri.parse(it)
                    else Uri.parse("content://${SharedFiles.AUTHORITY}${File(it).absolutePath}")
                })
                val send = Intent(if (files.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
                send.type = if (files.isEmpty()) "text/plain" else "image/*"
                text?.let { send.putExtra(Intent.EXTRA_TEXT, it) }
                if (files.size > 1) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
                else files.firstOrNull()?.let { send.putExtra(Intent.EXTRA_STREAM, it) }
                send
            }
            else -> null
        }
    }

    // An intent to the running app: it comes to the front with it.
    private fun deliver(intent: Intent?) {
        if (resumed) controller!!.pause()
        controller!!.newIntent(intent)
        controller!!.resume()
        resumed = true
    }

    private fun link(url: String, out: MutableList<String>) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)) out += "the WebView doesn't follow it"
        else webView.loadUrl(url)
    }

    private fun webViews(view: View = activity.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun back(answer: String, out: MutableList<String>) {
        val asked = webViews().associateWith { shadowOf(it).lastEvaluatedJavascriptCallback }
        activity.onBackPressedDispatcher.onBackPressed()
        settle(null)
        val page = asked.keys.firstOrNull { shadowOf(it).lastEvaluatedJavascriptCallback !== asked[it] }
        if (page == null) { out += "no page is asked"; return }
        out += (if (page === webView) "the page" else "the call page") + " is asked"
        if (answer.isNotEmpty()) {
            shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(
                if (answer[0] in "\"{[" || answer == "null") answer else JSONObject.quote(answer),
            )
        }
    }

    private fun widgets(add: Boolean, out: MutableList<String>) {
        val manager = shadowOf(AppWidgetManager.getInstance(activity))
        if (add) manager.createWidget(AascWidgetProvider::class.java, R.layout.widget_aasc)
        for (id in AppWidgetManager.getInstance(activity).getAppWidgetIds(
            android.content.ComponentName(activity, AascWidgetProvider::class.java))) {
            val view = manager.getViewFor(id)
            out += "widget $id: " + listOf(R.id.widget_headline, R.id.widget_top, R.id.widget_updated)
                .mapNotNull { view.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }
                .joinToString(" | ") { it.text }
        }
    }

    private fun microphone(grant: Boolean) {
        val app = shadowOf(activity.application)
        if (grant) app.grantPermissions(Manifest.permission.RECORD_AUDIO) else app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === permissionAsked) return
        permissionAsked = request
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED },
        )
    }

    // The LAN: each running discovery finds the Macs announced, and each resolve gets the Mac's address.
    private fun lan() {
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        for (listener in nsd.getDiscoveryListeners(SERVICE_TYPE).orEmpty()) for (mac in macs) {
            if (handed.add(listener to mac)) listener.onServiceFound(mac)
        }
        for (mac in macs) for (callback in nsd.getServiceInfoCallbacks(mac).orEmpty()) {
            if (handed.add(callback to mac)) callback.onServiceUpdated(mac)
        }
    }

    private fun idle(time: Duration) {
        val step = Duration.ofMillis(100)
        var left = time
        while (!left.isNegative && !left.isZero) {
            lan()
            shadowOf(Looper.getMainLooper()).idleFor(minOf(step, left))
            left -= step
        }
        settle(null)
    }

    // Runs what is due. A page call waits for its reply: three seconds, in which the phone's clock
    // moves on by up to three seconds too.
    private fun settle(awaited: String?) {
        repeat(if (awaited == null) 10 else 300) { round ->
            if (controller != null) lan()
            if (awaited != null && round in 50 until 80) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            else shadowOf(Looper.getMainLooper()).idle()
            if (awaited != null && heard.any { awaited in it }) return
            Thread.sleep(10)
        }
    }

    private inner class Snapshot {
        val screen = screen()
        val toasts = ShadowToast.shownToastCount()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount
        val back = shadowOf(activity).isTaskMovedToBack
        val finishing = activity.isFinishing
    }

    private fun screen(): String = webViews().joinToString("; ") {
        (if (it === webView) "WebView " else "call page ") + it.url + if (it.visibility == View.VISIBLE) "" else " (hidden)"
    } + ((webView.parent as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
        .filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }
        .joinToString("") { "; bubble \"${it.text}\"" })

    private fun report(out: MutableList<String>, before: Snapshot?): String {
        while (true) out += heard.poll() ?: break
        val app = shadowOf(activity.application)
        while (true) out += app.nextStartedActivity?.let { "opens ${it.action ?: it.component?.className} ${it.dataString ?: ""}".trim() } ?: break
        val screen = screen()
        if (before == null || before.screen != screen) out += "screen: $screen"
        if (before != null) {
            if (ShadowToast.shownToastCount() > before.toasts) out += "toast: " + ShadowToast.getTextOfLatestToast()
            val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
            for (enqueued in (0L..manager.requestCount + 1L).mapNotNull { manager.getRequest(it) }.drop(before.downloads)) {
                val request = shadowOf(enqueued)
                out += "DownloadManager: ${request.uri} as \"${request.title}\" (${request.mimeType}) to ${request.destination}, " +
                    request.requestHeaders.joinToString(", ") { "${it.first}: ${it.second}" }
            }
            if (!before.back && shadowOf(activity).isTaskMovedToBack) out += "the app goes to the background"
            if (!before.finishing && activity.isFinishing) out += "the app finishes"
        }
        return out.joinToString("\n")
    }

    companion object {
        const val SERVICE_TYPE = "_aasc._tcp."
    }
}

/** Runs the phone under Robolectric, one event a line from standard input. */
@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        val phone = Phone()
        System.`in`.bufferedReader().lineSequence().filter { it.isNotBlank() && !it.startsWith("#") }.forEach {
            println("> $it")
            phone.event(it).takeIf { out -> out.isNotEmpty() }?.let(::println)
        }
    }
}

fun main() {
    val result = JUnitCore().run(Console::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
