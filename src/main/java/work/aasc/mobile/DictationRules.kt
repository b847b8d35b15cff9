package work.aasc.mobile

import org.json.JSONException
import org.json.JSONObject

/**
 * Pure decisions for push-to-talk dictation.
 *
 *  - a start request is trusted only shortly after a finger touched down;
 *  - only the paired origin can ask, and only while its own page is showing;
 *  - a recording is bounded in time and size.
 */
object DictationRules {
    /** Name of the web message listener the page posts to. */
    const val HANDLER = "aascDictation"

    /** Longest page message accepted. */
    const val MESSAGE_MAX = 512

    /** How soon after a touch-down a "start" request is trusted. */
    const val TOUCH_GRACE_MS = 1_500L

    /** Largest recording sent back to the page. */
    const val MAX_BYTES = 1_500_000

    /** Longest recording, in milliseconds. */
    const val MAX_MS = 120_000

    /** Shortest recording kept. */
    const val MIN_MS = 400L

    /** Type of the recorded audio. */
    const val MIME = "audio/mp4"

    /** Ids the page may use. */
    private val ID = Regex("""\A[A-Za-z0-9-]{1,64}\z""")

    enum class Action { START, STOP, CANCEL }

    data class Request(val id: String, val action: Action)

    /**
     * Needs only a valid id, so even a malformed action can still be answered.
     */
    fun postedId(json: String?): String? = parse(json)?.let(::idOf)

    /** Parses a page message, or null for anything that is not one this app understands. */
    fun request(json: String?): Request? {
        val message = parse(json) ?: return null
        val id = idOf(message) ?: return null
        /**
         * A non-string or unknown action rejects the whole message.
         */
        val action = when (message.opt("action")) {
            "start" -> Action.START
            "stop" -> Action.STOP
            "cancel" -> Action.CANCEL
            else -> return null
        }
        return Request(id, action)
    }

    /**
     * The microphone is available only to a main frame paired with this exact Mac origin
     * and still showing that same origin.
     */
    fun accepts(
        isMainFrame: Boolean,
        sourceOrigin: String?,
        pageUrl: String?,
        paired: (String) -> Boolean,
    ): Boolean {
        if (!isMainFrame) return false

        // The delivered origin must be a Mac origin, and the reported page URL must agree with it.
        val origin = ShellRules.macOrigin(sourceOrigin) ?: return false
        // A page that has navigated away from the sending origin is refused.
        if (origin != ShellRules.originOf(pageUrl)) return false
        return paired(origin)
    }

    /** Did a finger hit the screen recently enough to vouch for a start request? */
    fun touched(lastDownAt: Long?, now: Long): Boolean {
        if (lastDownAt == null) return false
        val elapsed = now - lastDownAt
        // Example: a touch at 10_000 vouches for a start at 11_500 but not at 11_501. A negative
        // gap is refused too.
        return elapsed in 0..TOUCH_GRACE_MS
    }

    /** The reply a page will hear back. */
    @Throws(JSONException::class)
    fun outcome(id: String, state: String, fields: Map<String, Any?> = emptyMap()): String {
        val message = JSONObject()
        // An "id" or "state" key in fields is overwritten below.
        fields.forEach { (key, value) -> message.put(key, value) }
        // Put last so no field can override them.
        message.put("id", id)
        message.put("state", state)
        return message.toString()
    }

    /**
     * Zero bytes is refused as well as anything over MAX_BYTES.
     */
    fun fits(bytes: Long): Boolean = bytes in 1..MAX_BYTES

    fun longEnough(ms: Long): Boolean = ms >= MIN_MS

    private fun idOf(message: JSONObject): String? =
        (message.opt("id") as? String)?.takeIf(ID::matches)

    private fun parse(json: String?): JSONObject? {
        // Bound before parsing.
        if (json == null || json.length > MESSAGE_MAX) return null
        return try {
            JSONObject(json)
        } catch (_: Exception) {
            null
        }
    }
}
