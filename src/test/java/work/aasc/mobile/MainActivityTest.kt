/*
 * Drives MainActivity under Robolectric through Phone, which takes one-line commands and returns
 * the resulting text. A command is either a plugin call written "Plugin.method {json}" or a phone
 * event such as link, pause, resume, wait, share, back or touch, and each test asserts on the text
 * that comes back. JUnit makes a new instance for each test method, so each test begins with a
 * fresh Phone. Most tests first build up state (allowing the Mac origin, storing lock settings)
 * and then play events in order, because later answers depend on what came before.
 */
package work.aasc.mobile

import android.provider.Settings
import android.webkit.CookieManager
import androidx.webkit.JavaScriptReplyProxy
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.aasc.mobile.stubs.Phone
import work.aasc.mobile.stubs.ShadowWebViewCompat

// Each job through MainActivity, driven as the start command drives it.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()

    private fun page(line: String) = phone.event(line)

    /**
     * The whole output is passed as the failure message, so a failed check shows what came back.
     * Each part only has to appear somewhere in it, and their order is not checked.
     */
    private fun has(out: String, vararg parts: String) = parts.forEach { assertTrue(out, it in out) }

    /**
     * MAC is plain http with an explicit port; an https private address is refused with BAD_ORIGIN
     * in allowedOriginsStayInTheWebView.
     */
    private fun allowMac() = page("""ShellBridge.allowOrigins {"origins":["$MAC"]}""")

    /**
     * The value is a JSON string nested inside the JSON call, hence the escaped quotes. A relock
     * after one minute means the 120000 ms waits below pass it and the 3000 ms wait does not.
     */
    private fun lockAfterAMinute() =
        page("""Preferences.set {"key":"aasc.lock.settings","value":"{\"enabled\":true,\"relockAfterMinutes\":1}"}""")

    /**
     * The expected mimeTypes in sharesReachTakeShareOnce follow these suffixes: .png gives
     * image/png and .jpg gives image/jpeg.
     */
    private fun file(bytes: ByteArray, suffix: String) = File.createTempFile("shared", suffix).apply { writeBytes(bytes) }

    /**
     * The call output escapes "/" as "\/" in JSON strings. Standard Base64 can contain "/", so the
     * expected text must be escaped the same way.
     */
    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes).replace("/", "\\/")

    @Test
    fun startLoadsTheShellAndRegistersThePlugins() {
        phone.start()
        assertEquals("https://localhost", phone.webView.url)
        for (plugin in listOf("ShellBridge", "DeviceVault", "AuthSession", "CallLayer")) {
            assertNotNull(plugin, phone.activity.bridge.getPlugin(plugin))
        }
    }

    @Test
    fun aCallAnsweredOffTheShellPageIsRefused() {
        phone.start()
        val heard = mutableListOf<String>()
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { heard += message }
            override fun postMessage(bytes: ByteArray) {}
        }
        val call = """{"type":"message","callbackId":"9","pluginId":"ShellBridge","methodName":"bootId","options":{}}"""
        ShadowWebViewCompat.deliver(phone.webView, "androidBridge", call, "https://localhost", true, reply)
        // The page navigates away before the call is answered.
        phone.webView.loadUrl("$MAC/")
        // Polls in 10 ms steps and stops once a reply arrives, giving the call at most 100 × 10 =
        // 1000 ms.
        repeat(100) { if (heard.isEmpty()) page("wait 10") }
        has(heard.single(), "ORIGIN_REFUSED")
    }

    @Test
    fun sessionCookie() {
        // A token containing a dot is accepted and set as the Mac origin's auth_token cookie. A
        // space, or a maxAgeSeconds of 86401 (one second past 24 hours), gives BAD_COOKIE.
        has(page("""ShellBridge.setSessionCookie {"origin":"$MAC","token":"t0k.en","maxAgeSeconds":600}"""), "\"success\":true")
        assertEquals("auth_token=t0k.en", CookieManager.getInstance().getCookie("$MAC/"))
        has(page("""ShellBridge.setSessionCookie {"origin":"$MAC","token":"a b","maxAgeSeconds":600}"""), "BAD_COOKIE")
        has(page("""ShellBridge.setSessionCookie {"origin":"$MAC","token":"tok","maxAgeSeconds":86401}"""), "BAD_COOKIE")
        page("""ShellBridge.clearSessionCookie {"origin":"$MAC"}""")
        assertFalse("t0k.en" in CookieManager.getInstance().getCookie("$MAC/").orEmpty())
    }

    @Test
    fun allowedOriginsStayInTheWebView() {
        has(page("""ShellBridge.allowOrigins {"origins":["https://192.168.1.20:8123"]}"""), "BAD_ORIGIN")
        allowMac()
        has(page("link $MAC/inbox"), "screen: WebView $MAC/inbox")
        has(page("link http://10.0.0.7:8123/"), "the WebView doesn't follow it", "opens android.intent.action.VIEW http://10.0.0.7:8123/")
    }

    @Test
    fun sharesReachTakeShareOnce() {
        val a = byteArrayOf(1, 2, 3)
        val b = byteArrayOf(4, 5, 6, 7)
        val (fileA, fileB) = file(a, ".png") to file(b, ".jpg")
        // A cold launch carrying two files and, after the pipe, the text "hello".
        page("launch share $fileA $fileB | hello")
        has(
            page("ShellBridge.takeShare {}"), "\"text\":\"hello\"",
            """{"name":"${fileA.name}","mimeType":"image\/png","base64":"${base64(a)}"}""",
            """{"name":"${fileB.name}","mimeType":"image\/jpeg","base64":"${base64(b)}"}""",
        )
        // A second takeShare comes back without a share, so each share is handed over only once.
        assertFalse("\"share\"" in page("ShellBridge.takeShare {}"))
        allowMac()
        page("link $MAC/")
        // While a Mac page is showing, a warm share reloads the shell with ?share=1.
        has(page("share | warm"), "screen: WebView https://localhost/?share=1")
        has(page("ShellBridge.takeShare {}"), "\"text\":\"warm\"")
        // Eleven images give an empty image list with the too-many problem. Text one character
        // past ShareRules' 70000 gives text-too-long.
        page("share " + "$fileA ".repeat(11))
        has(page("ShellBridge.takeShare {}"), "\"images\":[],\"problem\":\"too-many\"")
        page("share | " + "x".repeat(70_001))
        has(page("ShellBridge.takeShare {}"), "\"problem\":\"text-too-long\"")
        // A content URI under the app's own fileprovider authority produces no share at all.
        page("share content://work.aasc.mobile.fileprovider/cache/a.png")
        assertFalse("\"share\"" in page("ShellBridge.takeShare {}"))
    }

    @Test
    fun pushTapOpensTheShellAndSkipsTheLock() {
        has(page("ShellBridge.pushConfigured {}"), "\"configured\":false")
        lockAfterAMinute()
        allowMac()
        page("""CallLayer.show {"url":"$MAC/call/1"}""")
        page("link $MAC/inbox")
        page("pause")
        page("wait 120000")
        // The push tap comes after 120000 ms away with a one-minute lock. It loads the shell with
        // ?tap=1 rather than the resume URL, and the call page stays.
        has(page("push"), "WebView https://localhost/?tap=1; call page $MAC/call/1;")
    }

    @Test
    fun autoLock() {
        lockAfterAMinute()
        allowMac()
        page("link $MAC/inbox?x=1")
        page("pause")
        // The back parameter is the Mac path and query, URL-encoded: "/inbox?x=1" becomes
        // %2Finbox%3Fx%3D1.
        has(page("resume 2"), "screen: WebView https://localhost/?resume=1&away=", "&back=%2Finbox%3Fx%3D1")
        page("link $MAC/inbox")
        page("pause")
        page("wait 3000")
        // 3000 ms away is short of the one-minute lock, so resume produces no output.
        assertEquals("", page("resume"))
    }

    @Test
    fun biometrics() {
        has(page("ShellBridge.biometricStatus {}"), "\"available\":")
        page("""ShellBridge.authenticate {"reason":"Unlock"}""")
        has(page("biometric pass"), "\"methodName\":\"authenticate\",\"success\":true")
        page("""ShellBridge.authenticate {"reason":"Unlock"}""")
        has(page("biometric fail"), "\"success\":false", "\"code\":\"FAILED\"")
    }

    @Test
    fun bootId() {
        // With no boot_count setting, the call succeeds with empty data. Once it is set to 7, the
        // id comes back as the string "7".
        has(page("ShellBridge.bootId {}"), "\"success\":true,\"data\":{}")
        Settings.Global.putInt(phone.activity.contentResolver, "boot_count", 7)
        has(page("ShellBridge.bootId {}"), "\"data\":{\"bootId\":\"7\"}")
    }

    @Test
    fun signIn() {
        val start = """AuthSession.start {"url":"https://api.acme.example/oauth/start"}"""
        has(page(start), "opens android.intent.action.VIEW https://api.acme.example/oauth/start")
        // A second start while the first is still pending is refused with BUSY.
        has(page(start), "BUSY")
        page("pause")
        // The callback URL arriving as a VIEW intent resolves the pending start with that URL.
        has(page("view https://acme.example/auth/google?code=1"), "\"data\":{\"url\":\"https:\\/\\/acme.example\\/auth\\/google?code=1\"}")
        page(start)
        page("pause")
        page("resume")
        // Resuming without any callback, followed by 1000 ms, resolves the start as cancelled.
        has(page("wait 1000"), "\"data\":{\"cancelled\":true}")
        has(page("""AuthSession.start {"url":"https://evil.example/start"}"""), "BAD_URL")
    }

    @Test
    fun callLayer() {
        lockAfterAMinute()
        page("""CallLayer.addListener {"eventName":"expand"}""")
        val show = """CallLayer.show {"url":"$MAC/call/9","label":"Ana"}"""
        // The bubble text is the label prefixed with "●  ". Later labels replace it, as "0:42"
        // does.
        has(page(show), "call page $MAC/call/9; bubble \"●  Ana\"")
        has(page("""CallLayer.bubble {"label":"0:42","state":"muted"}"""), "bubble \"●  0:42\"")
        has(page("CallLayer.hide {}"), "call page $MAC/call/9 (hidden)")
        page(show)
        has(page("back handled"), "the call page is asked")
        // "back none" on the call page hides the page instead of closing it.
        has(page("back none"), "the call page is asked", "call page $MAC/call/9 (hidden)", "\"save\":true,\"callbackId\":\"2\"")
        page(show)
        page("pause")
        // Resuming brings an event carrying the call page's http URL while the page stays hidden.
        has(page("resume 2"), "call page $MAC/call/9 (hidden)", "\"data\":{\"url\":\"http:\\/\\/192.168.1.20:8123\\/call\\/9\"}")
        // Closing the layer leaves the shell page on screen.
        assertTrue(page("CallLayer.close {}").endsWith("screen: WebView https://localhost"))
    }

    @Test
    fun backAsksTheAppsOwnPages() {
        assertEquals("the page is asked", page("back handled"))
        // Only "leave" sends the app to the background. "none" leaves the decision to native back,
        // which does nothing on the first page.
        assertEquals("the page is asked\nthe app goes to the background", page("back leave"))
        // Left to the app, Back goes through Capacitor's App plugin: a page back, and none on the first page.
        assertEquals("the page is asked", page("back none"))
        allowMac()
        page("link $MAC/a")
        page("link $MAC/b")
        assertEquals("the page is asked\nscreen: WebView $MAC/a", page("back none"))
        phone.webView.loadUrl("https://example.com/")
        // example.com is neither the shell nor a Mac page, so BackRules.asksPage gives false and
        // native back runs.
        has(page("back"), "no page is asked")
    }

    @Test
    fun downloadsFromAMacPage() {
        allowMac()
        page("""ShellBridge.setSessionCookie {"origin":"$MAC","token":"tok","maxAgeSeconds":600}""")
        page("link $MAC/files")
        has(
            page("download $MAC/api/files/stream?id=4&download=1 application/pdf attachment; filename=\"report.pdf\""),
            "DownloadManager: $MAC/api/files/stream?id=4&download=1 as \"report.pdf\"", "Cookie: auth_token=tok",
        )
        // The route is not the Mac's /api/files/stream, so DownloadRules.accepts refuses it and
        // nothing is printed.
        assertEquals("", page("download $MAC/api/files/other?download=1 application/pdf attachment; filename=\"x.pdf\""))
    }

    @Test
    fun vault() {
        page("""DeviceVault.write {"key":"a","value":"one"}""")
        page("""DeviceVault.write {"key":"b","value":"two"}""")
        has(page("""DeviceVault.read {"key":"a"}"""), "\"data\":{\"value\":\"one\"}")
        has(page("""DeviceVault.read {"key":"b"}"""), "\"data\":{\"value\":\"two\"}")
        page("""DeviceVault.remove {"key":"a"}""")
        has(page("""DeviceVault.read {"key":"a"}"""), "\"data\":{\"value\":null}")
        // A space is outside the vault key alphabet, so the call fails with BAD_KEY before the
        // store is touched.
        has(page("""DeviceVault.read {"key":"a b"}"""), "BAD_KEY")
        has(page("""DeviceVault.write {"key":"c","value":"${"x".repeat(ShellRules.VAULT_VALUE_MAX + 1)}"}"""), "BAD_VALUE")
        page("move b c")
        // After the move command, key c reads as null rather than b's value.
        has(page("""DeviceVault.read {"key":"c"}"""), "\"data\":{\"value\":null}")
    }

    @Test
    fun widget() {
        // The model is a JSON string embedded in the call's JSON, hence the backslash-escaped
        // quotes.
        fun write(model: String) = page("""ShellBridge.writeWidget {"json":"$model"}""")
        has(page("widget add"), ": Nothing new")
        write("""{\"v\":1,\"headline\":\"3 unread\",\"top\":{\"title\":\"Ana\",\"label\":\"2 min\"},\"updatedAt\":1765000000000}""")
        assertTrue(Regex(""": 3 unread \| Ana · 2 min \| Updated \d{1,2}:\d\d""").containsMatchIn(page("widget")))
        write("""{\"v\":1,\"headline\":\"1 unread\"}""")
        // A model without top or updatedAt hides both rows, so the widget text ends at the
        // headline.
        assertTrue(page("widget").endsWith(": 1 unread"))
        has(write("""{\"v\":2,\"headline\":\"x\"}"""), "BAD_WIDGET")
        has(write("""{\"v\":1,\"top\":{\"title\":\"Ana\"}}"""), "BAD_WIDGET")
        // The refused writes leave the last good model in place.
        assertTrue(page("widget").endsWith(": 1 unread"))
    }

    @Test
    fun discoverMacs() {
        has(page("""ShellBridge.discoverMacs {"timeoutMs":1000}"""), "\"services\":[]")
        for (mac in listOf("one 192.168.1.20 8123", "two 10.0.0.7 8123", "three 8.8.8.8 8123", "one 192.168.1.20 8123")) {
            page("mac $mac")
        }
        has(
            page("""ShellBridge.discoverMacs {"timeoutMs":1000}"""),
            """"services":[{"host":"192.168.1.20","port":8123},{"host":"10.0.0.7","port":8123}],"local":[""",
        )
    }

    @Test
    fun scanQr() {
        page("qr http://192.168.1.20:8123/pair?code=7")
        has(page("ShellBridge.scanQr {}"), """"data":{"value":"http:\/\/192.168.1.20:8123\/pair?code=7"}""")
        page("qr back")
        has(page("ShellBridge.scanQr {}"), "\"success\":true,\"data\":{}")
        page("qr none")
        has(page("ShellBridge.scanQr {}"), "SCANNER_UNAVAILABLE")
    }

    @Test
    fun dictation() {
        // 2000 bytes is enough to pass DictationRules.fits and longEnough, which refuses 399.
        val audio = ByteArray(2000) { it.toByte() }
        fun dictate(id: String, action: String, origin: String = MAC) =
            page("""dictate $origin {"id":"$id","action":"$action"}""")
        allowMac()
        page("link $MAC/chat")
        page("mic " + file(audio, ".m4a"))
        page("touch")
        dictate("d1", "start")
        // The first start asks for the microphone, and the grant is answered with granted true.
        has(page("microphone grant"), "\"granted\":true")
        page("touch")
        has(dictate("d1", "start"), "\"state\":\"recording\"")
        page("wait 1000")
        has(dictate("d1", "stop"), "\"audio\":\"${base64(audio)}\"", "\"mime\":\"audio\\/mp4\"", "\"ms\":1000", "\"state\":\"audio\"")
        page("wait 2000")
        // The last touch was 3000 ms earlier, past the 1500 ms window of DictationRules.touched,
        // so the start is refused.
        has(dictate("d2", "start"), "Hold the mic with a finger to record.")
        page("touch")
        has(dictate("d3", "start", "http://10.0.0.9:8123"), "This page can't use the microphone.")
        dictate("d4", "start")
        // Pausing mid-recording ends the recording with the interruption message.
        has(page("pause"), "The recording was interrupted. Try again.")
        page("resume")
        page("touch")
        dictate("d5", "start")
        has(dictate("d5", "cancel"), "\"id\":\"d5\",\"state\":\"cancelled\"")
    }

    private companion object {
        /**
         * A plain-http private IPv4 address with an explicit port, the shape ShellRules.macOrigin
         * accepts.
         */
        const val MAC = "http://192.168.1.20:8123"
    }
}
