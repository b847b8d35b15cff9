package work.aasc.mobile

import java.net.URI

// The rules for WebView content the shell does not trust.
//
// The bundled page may navigate anywhere, so anything that reads a grant or sets
// a cookie must know where the WebView is standing, and refuse everywhere else.
// These small, security-decisive predicates live here rather than in the plugin.
object ShellRules {

    // A vault key names a slot; anything else is refused.
    private val VAULT_KEY = Regex("^[A-Za-z0-9._-]{1,128}$")

    // Allows padded base64 as well as base64url.
    private val SESSION_TOKEN = Regex("^[A-Za-z0-9._~+/=-]{1,4096}$")

    // The longest a session cookie may be set for: one day.
    const val COOKIE_MAX_AGE_MAX = 86_400

    // The largest vault value accepted.
    const val VAULT_VALUE_MAX = 16_384

    fun isVaultKey(key: String?): Boolean = key != null && VAULT_KEY.matches(key)
    fun isSessionToken(token: String?): Boolean = token != null && SESSION_TOKEN.matches(token)

    // `scheme://host:port` for an absolute http(s) URL, with the port made
    // explicit so a scheme's default can never widen what gets compared: the
    // same origin can arrive in different spellings. Null for anything else
    // (a custom scheme, a `javascript:` or `data:` URL, an unparsable one).
    fun originOf(raw: String?): String? {
        // A null input returns null before URI parsing; a parse error also becomes null.
        val parsed = runCatching { URI(raw ?: return null) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase() ?: return null
        val host = parsed.host?.lowercase() ?: return null
        val port = when {
            parsed.port != -1 -> parsed.port
            scheme == "https" -> 443
            scheme == "http" -> 80
            else -> return null
        }
        return "$scheme://$host:$port"
    }

    // True only when the WebView is showing a page of the app's own origin.
    fun isShellPage(current: String?, shell: String?): Boolean =
        originOf(current) != null && originOf(current) == originOf(shell)

    // Only private IPv4 addresses: RFC 1918 space, link-local, and the
    // 100.64.0.0/10 CGNAT range.
    fun isPairableHost(host: String): Boolean {
        val n = ipv4(host) ?: return false
        val (a, b) = n[0] to n[1]
        return (a == 10) ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254) ||
            (a == 100 && b in 64..127)
    }

    /**
     * Exactly four dotted decimal parts; "1.2.3" and "1.2.3.4.5" are refused.
     */
    private fun ipv4(host: String): IntArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        return parts.map { p ->
            if (p.isEmpty() || p.length > 3 || p.any { it !in '0'..'9' }) return@ipv4 null
            // No leading zeros: "010" is read as 8 somewhere and 10 elsewhere,
            // and a parser whose job is to reject a URL has no use for two answers.
            if (p.length > 1 && p[0] == '0') return@ipv4 null
            val v = p.toInt()
            // At most three digits still allows 999, so the range check is needed.
            if (v !in 0..255) return@ipv4 null
            v
        }.toIntArray()
    }

    // An http origin on a pairable address with an explicit port, and nothing
    // else. The port is kept, so two Macs on one address stay apart.
    fun macOrigin(raw: String?): String? {
        val uri = runCatching { URI(raw ?: return null) }.getOrNull() ?: return null
        if (uri.scheme != "http") return null
        // Userinfo, query or fragment would let two strings name one Mac differently.
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        // Only an empty path or "/" is accepted.
        val path = uri.rawPath
        if (path != null && path.isNotEmpty() && path != "/") return null
        val host = uri.host ?: return null
        // port is -1 when none is given, which the range check refuses, so a port is always
        // explicit.
        val port = uri.port
        if (port !in 1..65535 || !isPairableHost(host)) return null
        // The host is kept as given; an address that passed isPairableHost has no letters to fold.
        return "http://$host:${uri.port}"
    }
}
