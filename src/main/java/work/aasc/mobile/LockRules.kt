package work.aasc.mobile

import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The auto-lock decision: whether a resume after time away should go back
 * to the shell's lock screen instead of the current page.
 */
object LockRules {
    const val PREFS = "CapacitorStorage"
    const val SETTINGS_KEY = "aasc.lock.settings"

    private val RELOCK = setOf(0, 1, 5, 15, 60)

    /** {enabled, relockAfterMinutes} from the persisted JSON; safe defaults on anything malformed. */
    fun settings(json: String?): Pair<Boolean, Int> = try {
        // Null becomes an empty string, which JSONObject rejects, so it falls through to the
        // defaults.
        val o = JSONObject(json ?: "")
        val after = o.optInt("relockAfterMinutes", 5)
        // Any minute count outside the offered choices falls back to 5.
        Pair(o.optBoolean("enabled", false), if (after in RELOCK) after else 5)
    } catch (e: Exception) {
        Pair(false, 5)
    }

    /**
     * The shell?resume=1&away=.. URL to push if the upcoming resume should
     * lock — or null to just repaint (toggle off, no record of when we left,
     * the webview is already on the shell page, the away was brief enough,
     * or the current page URL is not on a known Mac origin).
     */
    fun resumeUrl(
        json: String?,
        shellUrl: String,
        currentUrl: String?,
        pausedAt: Long,
        now: Long,
    ): String? {
        val (enabled, after) = settings(json)
        // A pausedAt of zero or less means no pause time was recorded.
        if (!enabled || pausedAt <= 0) return null
        if (ShellRules.isShellPage(currentUrl, shellUrl)) return null
        val uri = try { URI(currentUrl ?: return null) } catch (e: Exception) { return null }
        // Only a page on a known Mac origin is eligible for ?back=.
        ShellRules.macOrigin("${uri.scheme}://${uri.host}:${uri.port}") ?: return null
        // A relock of 0 locks on every resume; a clock that went backwards (negative away) also
        // locks. With a relock of 5, 299 999 ms away stays unlocked and 300 000 ms locks.
        if (after > 0 && (now - pausedAt) >= 0 && (now - pausedAt) < after * 60_000L) return null
        val path = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
        return "$shellUrl/?resume=1&away=$pausedAt&back=${URLEncoder.encode(path, "UTF-8")}"
    }
}
