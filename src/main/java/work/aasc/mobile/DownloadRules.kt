/*
 * Decides whether a URL the shell sees is a file download and picks a name to save it under.
 * accepts checks the URL's origin, path and query. fileName pulls a name from a
 * Content-Disposition header and passes each candidate through clean, which replaces control and
 * path characters and caps the UTF-8 length.
 */
package work.aasc.mobile

import java.net.URI
import java.net.URLDecoder

/**
 * Which downloads the shell accepts, and the names they are saved under.
 */
object DownloadRules {
    const val ROUTE = "/api/files/stream"
    const val NAME_MAX_BYTES = 200
    private val STAR = Regex("""filename\*\s*=\s*UTF-8''([^;\s]+)""", RegexOption.IGNORE_CASE)
    private val PLAIN = Regex("""filename\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)

    // Same-origin, on the file route, and flagged download=1 in the query.
    fun accepts(url: String, pageUrl: String, shellUrl: String): Boolean {
        if (!BackRules.asksPage(shellUrl, pageUrl)) return false
        val mac = ShellRules.originOf(url)
        if (mac == null || mac != ShellRules.originOf(pageUrl)) return false
        val uri = try { URI(url) } catch (e: Exception) { return false }
        // The query must hold download=1 as its own &-separated pair, so "download=10" fails, and
        // so does a missing query, since splitting "" gives [""].
        return (uri.rawPath == ROUTE) &&
            (uri.rawQuery ?: "").split("&").contains("download=1")
    }

    // The RFC 5987 filename* wins over the quoted filename; without
    // either, the fallback is used.
    fun fileName(contentDisposition: String?, fallback: String): String {
        val l = contentDisposition ?: ""
        val raw = STAR.find(l)?.groupValues?.get(1)
        // '+' is escaped first so URLDecoder keeps it literal instead of turning it into a space.
        // A malformed escape gives null, so the quoted filename is tried next.
        val star = raw?.let { runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrNull() }
        return clean(star) ?: PLAIN.find(l)?.groupValues?.get(1)?.let { clean(it) } ?: fallback
    }

    private fun bytes(s: String) = s.toByteArray(Charsets.UTF_8).size

    fun clean(raw: String?): String? {
        val out = raw?.map { when { it.code < 0x20 || it.code == 0x7f -> '_'; it == '/' || it == '\\' || it == ':' -> '_'; else -> it } }?.joinToString("")?.trim()?.trimStart('.')
        if (out.isNullOrEmpty()) return null
        if (bytes(out) <= NAME_MAX_BYTES) return out
        val at = out.lastIndexOf('.')
        // A dot at index 0 or an extension over 16 chars (dot included) is not kept apart, so the
        // whole name is trimmed as stem.
        val ext = if (at > 0 && out.length - at <= 16) out.substring(at) else ""
        var stem = out.substring(0, out.length - ext.length)
        while (stem.isNotEmpty() && bytes(stem) + bytes(ext) > NAME_MAX_BYTES) {
            // Example: a 250-byte name ending ".pdf" keeps ".pdf" and drops whole code points from
            // the stem until stem plus 4 bytes fit in 200, so a surrogate pair is never split.
            stem = stem.substring(0, stem.offsetByCodePoints(stem.length, -1))
        }
        return stem + ext
    }
}
