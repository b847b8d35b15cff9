/*
 * Unit tests of the pure rule objects the app's features rest on: ShellRules, BackRules,
 * DownloadRules, DiscoveryRules, AuthSessionRules, CallLayerRules, DictationRules, LockRules,
 * PromptRules, PushRules, ShareRules and WidgetRules. No runner is declared, so they run on the
 * plain JVM. Most tests set an accepted input beside near misses that differ in one respect, which
 * pins each boundary. shell and mac are the two origins most rules compare against.
 */
package work.aasc.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the jobs rest on, each where a fault would hide.
class RulesTest {
    private val shell = "https://localhost"
    private val mac = "http://192.168.1.20:8123"

    @Test
    fun originsAreComparedWithTheirPortsMadeExplicit() {
        // Scheme and host are lowercased, the default port is written out, and path and query are
        // dropped. Non-http(s) schemes give null.
        assertEquals("https://example.com:443", ShellRules.originOf("HTTPS://Example.COM/x?y"))
        assertEquals("http://a.b:80", ShellRules.originOf("http://a.b"))
        assertNull(ShellRules.originOf("javascript:alert(1)"))
        assertNull(ShellRules.originOf("ftp://a.b/"))
        // The shell page is matched by origin, so an explicit :443 still matches while http does
        // not.
        assertTrue(ShellRules.isShellPage("https://localhost:443/?share=1", shell))
        assertFalse(ShellRules.isShellPage("http://localhost/", shell))
        assertFalse(ShellRules.isShellPage(null, shell))
    }

    @Test
    fun aMacOriginIsPlainHttpOnAPairableAddressWithAPort() {
        assertEquals(mac, ShellRules.macOrigin("$mac/"))
        // In order, these lack a port, use https, carry userinfo, have a path, have a query, have
        // a fragment, use a public address, and use port 0.
        for (refused in listOf(
            "http://192.168.1.20", "https://192.168.1.20:8123", "http://u@192.168.1.20:8123",
            "$mac/x", "$mac/?a=1", "$mac#f", "http://8.8.8.8:8123", "http://192.168.1.20:0",
        )) assertNull(refused, ShellRules.macOrigin(refused))
    }

    @Test
    fun onlyPrivateDottedQuadsArePairable() {
        // These cover 10/8, 172.16–172.31, 192.168/16, 169.254/16 and 100.64/10, whose upper end
        // is 100.127.
        for (host in listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1", "169.254.1.1", "100.64.0.1", "100.127.0.1")) {
            assertTrue(host, ShellRules.isPairableHost(host))
        }
        // These fall just outside those ranges, have a leading zero, have three or five parts,
        // have an octet of 256, or are a name.
        for (host in listOf("172.15.0.1", "172.32.0.1", "100.128.0.1", "8.8.8.8", "010.0.0.1", "10.0.0", "10.0.0.1.1", "10.0.0.256", "mac.local")) {
            assertFalse(host, ShellRules.isPairableHost(host))
        }
    }

    @Test
    fun vaultKeysAndSessionTokensKeepToTheirAlphabets() {
        assertTrue(ShellRules.isVaultKey("aasc.token_v1-2"))
        assertFalse(ShellRules.isVaultKey("a b"))
        // A 129-character key is refused. 482 shows the token alphabet admits . - _ ~ + / =, while
        // ";" (which would end a cookie value) and the empty string are refused.
        assertFalse(ShellRules.isVaultKey("k".repeat(129)))
        assertTrue(ShellRules.isSessionToken("eyJ0.a-b_c~d+e/f="))
        assertFalse(ShellRules.isSessionToken("a;b"))
        assertFalse(ShellRules.isSessionToken(""))
    }

    @Test
    fun backAndDownloadsBelongToTheAppsOwnPages() {
        assertTrue(BackRules.asksPage(shell, "$shell/"))
        assertTrue(BackRules.asksPage(shell, "$mac/inbox"))
        assertFalse(BackRules.asksPage(shell, "https://example.com/"))
        assertFalse(BackRules.asksPage(shell, null))
        assertEquals(BackRules.Answer.LEAVE, BackRules.answer("\"leave\""))
        assertEquals(BackRules.Answer.NONE, BackRules.answer("\"none\""))
        // Only the JSON-quoted strings count. A null result and an unquoted leave both mean
        // HANDLED.
        assertEquals(BackRules.Answer.HANDLED, BackRules.answer("null"))
        assertEquals(BackRules.Answer.HANDLED, BackRules.answer("leave"))
    }

    @Test
    fun downloadsAreTheMacsOwnFileRouteFlaggedForDownload() {
        val route = "$mac/api/files/stream"
        assertTrue(DownloadRules.accepts("$route?id=1&download=1", "$mac/files", shell))
        // download must equal 1 exactly, the path must be the route itself, and the host must be
        // the page's own Mac. A non-Mac page is refused even on the same route.
        assertFalse(DownloadRules.accepts("$route?download=10", "$mac/files", shell))
        assertFalse(DownloadRules.accepts("$route/x?download=1", "$mac/files", shell))
        assertFalse(DownloadRules.accepts("http://192.168.1.21:8123/api/files/stream?download=1", "$mac/files", shell))
        assertFalse(DownloadRules.accepts("https://example.com/api/files/stream?download=1", "https://example.com/", shell))
    }

    @Test
    fun downloadNamesPreferFilenameStarAndStaySafe() {
        // filename* wins over filename and is percent-decoded as UTF-8. In the next line "+" stays
        // literal, so it is not read as a space.
        assertEquals("ré sumé.pdf", DownloadRules.fileName("attachment; filename=\"plain.pdf\"; filename*=UTF-8''r%C3%A9%20sum%C3%A9.pdf", "d"))
        assertEquals("C++ notes.pdf", DownloadRules.fileName("attachment; filename*=UTF-8''C++%20notes.pdf", "d"))
        assertEquals("plain.pdf", DownloadRules.fileName("attachment; filename=\"plain.pdf\"", "d"))
        assertEquals("d", DownloadRules.fileName(null, "d"))
        // "/" becomes "_" and the leading dots are dropped, so "../etc/passwd" gives
        // "_etc_passwd". A name of dots alone gives null.
        assertEquals("_etc_passwd", DownloadRules.clean("../etc/passwd"))
        assertNull(DownloadRules.clean("..."))
        // 150 "é" take 300 bytes in UTF-8. The name is cut to fit NAME_MAX_BYTES while keeping
        // ".pdf".
        val long = DownloadRules.clean("é".repeat(150) + ".pdf")!!
        assertTrue(long.endsWith(".pdf") && long.toByteArray().size <= DownloadRules.NAME_MAX_BYTES)
    }

    @Test
    fun discoveryKeepsPairableMacsOnceInOrder() {
        val found = listOf(
            FoundMac("10.0.0.7", 8123), FoundMac("8.8.8.8", 8123), FoundMac("192.168.1.20", 0),
            FoundMac("192.168.1.20", 8123), FoundMac("10.0.0.7", 8123), FoundMac("10.0.0.7", 9000),
        )
        assertEquals(listOf(FoundMac("10.0.0.7", 8123), FoundMac("192.168.1.20", 8123), FoundMac("10.0.0.7", 9000)), DiscoveryRules.keep(found))
        assertEquals(DiscoveryRules.BROWSE_DEFAULT_MS, DiscoveryRules.browseMs(null))
        // -5 is raised to 500, and Int.MAX_VALUE is lowered to 10000.
        assertEquals(DiscoveryRules.BROWSE_MIN_MS, DiscoveryRules.browseMs(-5))
        assertEquals(DiscoveryRules.BROWSE_MAX_MS, DiscoveryRules.browseMs(Int.MAX_VALUE))
        assertEquals(1_000L, DiscoveryRules.browseMs(1_000))
    }

    @Test
    fun signInOpensOnlyTheSignInHostAndTakesOnlyItsCallback() {
        assertEquals("https://api.acme.example/o?x=1", AuthSessionRules.startUrl("https://api.acme.example/o?x=1"))
        // In order, these use http, use a longer host, use another port, carry userinfo, contain a
        // space, and are over length.
        for (refused in listOf(
            "http://api.acme.example/o", "https://api.acme.example.evil/o", "https://api.acme.example:8443/o",
            "https://u@api.acme.example/o", "https://api.acme.example/o x", "https://api.acme.example/" + "a".repeat(4096),
        )) assertNull(refused, AuthSessionRules.startUrl(refused))
        assertEquals(AuthSessionRules.DEFAULT_CALLBACK_PREFIX, AuthSessionRules.prefix(null))
        // "googlex" is refused as a prefix. A prefix ending in "/google" matches only where a "?"
        // or "#" follows it, not a further letter.
        assertNull(AuthSessionRules.prefix("https://acme.example/auth/googlex"))
        val prefix = AuthSessionRules.prefix("https://acme.example/auth/google/done")!!
        assertTrue(AuthSessionRules.callbackMatches("$prefix?code=1", prefix))
        assertFalse(AuthSessionRules.callbackMatches("${prefix}r?code=1", prefix))
        assertTrue(AuthSessionRules.callbackMatches("https://acme.example/auth/google#t", AuthSessionRules.DEFAULT_CALLBACK_PREFIX))
    }

    @Test
    fun theCallBubbleShowsOnlyPlainLabelsAndOpensOnlyMacPages() {
        assertEquals("Ana 0:42", CallLayerRules.label("  Ana 0:42 "))
        // Thirteen characters or markup fall back to "Call". State matching is case-sensitive, so
        // "MUTED" gives LIVE.
        assertEquals("Call", CallLayerRules.label("a".repeat(13)))
        assertEquals("Call", CallLayerRules.label("<b>"))
        assertEquals(CallLayerRules.BubbleState.MUTED, CallLayerRules.state("muted"))
        assertEquals(CallLayerRules.BubbleState.LIVE, CallLayerRules.state("MUTED"))
        assertEquals(mac, CallLayerRules.pageOrigin("$mac/call/1?a=b"))
        assertNull(CallLayerRules.pageOrigin("https://192.168.1.20:8123/call"))
        assertNull(CallLayerRules.pageOrigin("http://u@192.168.1.20:8123/call"))
    }

    @Test
    fun dictationTrustsATouchAndTheShowingMacOnly() {
        assertEquals(DictationRules.Request("d-1", DictationRules.Action.STOP), DictationRules.request("""{"id":"d-1","action":"stop"}"""))
        assertNull(DictationRules.request("""{"id":"d-1","action":"record"}"""))
        // An unknown action fails request yet still yields its id through postedId. An id
        // containing a space yields nothing.
        assertEquals("d-1", DictationRules.postedId("""{"id":"d-1","action":"record"}"""))
        assertNull(DictationRules.postedId("""{"id":"d 1"}"""))
        assertNull(DictationRules.request("""{"id":"d","action":"start","pad":"${"x".repeat(DictationRules.MESSAGE_MAX)}"}"""))
        // A touch, the showing Mac's origin and an allowed origin are all needed; dropping any one
        // of them refuses.
        assertTrue(DictationRules.accepts(true, mac, "$mac/chat") { it == mac })
        assertFalse(DictationRules.accepts(false, mac, "$mac/chat") { true })
        assertFalse(DictationRules.accepts(true, mac, "http://10.0.0.7:8123/chat") { true })
        assertFalse(DictationRules.accepts(true, mac, "$mac/chat") { false })
        // A touch counts from 0 to 1500 ms before the request. 1501 ms, a touch after the request,
        // or no touch at all does not count.
        assertTrue(DictationRules.touched(10_000, 11_500))
        assertFalse(DictationRules.touched(10_000, 11_501))
        assertFalse(DictationRules.touched(10_000, 9_999))
        assertFalse(DictationRules.touched(null, 1))
        assertFalse(DictationRules.fits(0))
        assertFalse(DictationRules.fits(DictationRules.MAX_BYTES + 1L))
        assertFalse(DictationRules.longEnough(399))
        // The given state wins over a "state" key in the extras map.
        assertEquals("audio", org.json.JSONObject(DictationRules.outcome("d", "audio", mapOf("state" to "x"))).get("state"))
    }

    @Test
    fun theLockFallsOnAMacPageOnceTheAwayTimeIsUp() {
        val on = """{"enabled":true,"relockAfterMinutes":5}"""
        // Bad JSON gives disabled with 5 minutes, and 7 minutes is not kept but comes back as 5.
        assertEquals(false to 5, LockRules.settings("{"))
        assertEquals(true to 5, LockRules.settings("""{"enabled":true,"relockAfterMinutes":7}"""))
        // Away from 1000 to 300999 is 299999 ms, short of 5 minutes. At 301000 it is exactly
        // 300000 ms, so the lock falls.
        assertNull(LockRules.resumeUrl(on, shell, "$mac/a", 1_000, 300_999))
        assertEquals("$shell/?resume=1&away=1000&back=%2Fa%3Fb%3D1", LockRules.resumeUrl(on, shell, "$mac/a?b=1", 1_000, 301_000))
        // A clock earlier than the away time still locks, and a bare origin sends back "/".
        assertEquals("$shell/?resume=1&away=5000&back=%2F", LockRules.resumeUrl(on, shell, mac, 5_000, 4_000))
        // The shell page, a foreign page, an away time of 0 or a disabled lock never give a resume
        // URL.
        assertNull(LockRules.resumeUrl(on, shell, "$shell/", 1_000, 999_999))
        assertNull(LockRules.resumeUrl(on, shell, "https://example.com/", 1_000, 999_999))
        assertNull(LockRules.resumeUrl(on, shell, "$mac/a", 0, 999_999))
        assertNull(LockRules.resumeUrl(on.replace("true", "false"), shell, "$mac/a", 1_000, 999_999))
    }

    @Test
    fun promptTitlesArePlainAndShort() {
        // Control characters are removed and the result trimmed. Titles are cut to 60 characters,
        // and one with nothing left takes the default.
        assertEquals("Unlock", PromptRules.title(" Un\u0000lock\n "))
        assertEquals(60, PromptRules.title("x".repeat(80)).length)
        assertEquals(PromptRules.DEFAULT_TITLE, PromptRules.title("\u0007"))
    }

    @Test
    fun aPushTapOpensTheShellFromElsewhere() {
        assertTrue(PushRules.isTap(setOf("google.message_id", "from")))
        assertFalse(PushRules.isTap(null))
        assertEquals("$shell/?tap=1", PushRules.tapUrl(shell, "$mac/inbox"))
        assertNull(PushRules.tapUrl(shell, "$shell/x"))
        assertNull(PushRules.tapUrl(shell, null))
    }

    @Test
    fun sharesKeepToTheirCaps() {
        assertTrue(ShareRules.isOwnAuthority("work.aasc.mobile.fileprovider", "work.aasc.mobile"))
        // A "0@" user prefix and letter case are ignored, and a null authority counts as own. A
        // longer name without the dot does not.
        assertTrue(ShareRules.isOwnAuthority("0@Work.Aasc.Mobile", "work.aasc.mobile"))
        assertTrue(ShareRules.isOwnAuthority(null, "work.aasc.mobile"))
        assertFalse(ShareRules.isOwnAuthority("work.aasc.mobileother", "work.aasc.mobile"))
        assertEquals("ab.png", ShareRules.safeName("a/b\n.png", 0))
        // Blank names become shared-image-N, with N as index plus one.
        assertEquals("shared-image-2", ShareRules.safeName("  ", 1))
        assertEquals(70_000, ShareRules.carriedText("x".repeat(70_000))?.length)
        assertNull(ShareRules.carriedText("x".repeat(70_001)))
        assertTrue(ShareRules.needsJpeg("IMAGE/HEIC") && !ShareRules.isAcceptedImage("image/svg+xml"))
    }

    @Test
    fun theWidgetBelievesOnlyAPlainVersionOneModel() {
        // The bidi override and the bell are stripped along with the spaces. The title is clipped
        // to 32 characters, and a top without a label gives null.
        val model = WidgetRules.parse("""{"v":1,"headline":" \u202e3 unread\u0007 ","top":{"title":"${"A".repeat(40)}"},"updatedAt":5}""")
        assertEquals(WidgetView("3 unread", "A".repeat(32), null, 5), model)
        assertNull(WidgetRules.parse("""{"v":2,"headline":"x"}"""))
        assertNull(WidgetRules.parse("""{"v":1,"headline":"\u0007"}"""))
        assertNull(WidgetRules.parse("[1]"))
        // Any model whose raw text exceeds MAX_CHARS is refused, even when its fields are valid.
        assertNull(WidgetRules.parse("""{"v":1,"headline":"x","pad":"${"x".repeat(WidgetRules.MAX_CHARS)}"}"""))
    }
}
