/*
 * Validates the two strings a sign-in hand-off depends on: the address the browser opens and the
 * prefix a returning link must carry. startUrl and prefix check caller input once. callbackMatches
 * reuses the checked prefix on each incoming link, and all of them rest on isUnder's boundary
 * test.
 */
package work.aasc.mobile

import java.net.URI

// Pure logic for the sign-in hand-off, kept apart from the plugin class so it
// is testable without an Android runtime.
object AuthSessionRules {
    const val URL_MAX = 4096
    // The only host a sign-in hand-off may open.
    private const val HOST = "api.acme.example"
    const val DEFAULT_CALLBACK_PREFIX = "https://acme.example/auth/google"

    // The URL the Custom Tab opens. HTTPS only, on the sign-in host, with
    // some path; any path on that host is allowed.
    fun startUrl(raw: String?): String? {
        if (raw.isNullOrEmpty() || raw.length > URL_MAX) return null
        // Control characters, space and DEL are refused outright, so nothing can hide between the
        // text check and the parse.
        if (raw.any { it.code <= 0x20 || it.code == 0x7F }) return null
        if (!raw.startsWith("https://$HOST/")) return null
        val u = try {
            URI(raw)
        } catch (_: Exception) {
            return null
        }
        if (u.scheme != "https" || u.host != HOST) return null
        // Userinfo and an explicit port are refused, so the string stays
        // exactly what was checked.
        if (u.rawUserInfo != null || u.port != -1) return null
        val path = u.rawPath
        if (path.isNullOrEmpty() || !path.startsWith("/")) return null
        // The input is returned unchanged, never a re-serialised URI.
        return raw
    }

    // The prefix the matching deep link must begin with. It must itself lie
    // under the default prefix; a neighbour that merely starts with the same
    // text is refused.
    fun prefix(raw: String?): String? {
        // A missing prefix falls back to the default, but a present and invalid one is rejected,
        // not defaulted.
        if (raw == null) return DEFAULT_CALLBACK_PREFIX
        if (raw.length > URL_MAX) return null
        return if (isUnder(raw, DEFAULT_CALLBACK_PREFIX)) raw else null
    }

    // prefix is already trusted (prefix() checked it).
    fun callbackMatches(url: String?, prefix: String): Boolean =
        url != null && url.length <= URL_MAX && isUnder(url, prefix)

    private fun isUnder(url: String, prefix: String): Boolean {
        if (prefix.isEmpty() || !url.startsWith(prefix)) return false
        if (url.length == prefix.length) return true
        // A prefix that already ends in query, fragment or path punctuation
        // is complete by itself; otherwise the next character must start a
        // path, query or fragment, not continue a word.
        if (prefix.last() in "?#/&") return true
        return url[prefix.length] in "?#/"
    }
}
