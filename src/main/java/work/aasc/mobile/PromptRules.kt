package work.aasc.mobile

/**
 * The activation dialog's title from untrusted input: control characters
 * are deleted, the result is trimmed and capped at 60 characters, and an
 * empty result falls back to [DEFAULT_TITLE].
 */
object PromptRules {
    const val DEFAULT_TITLE = "Unlock AASC"

    fun title(raw: String?): String {
        // Removes C0 control characters and DEL before trimming, so the 60-character cap counts
        // only visible text.
        val cleaned = (raw ?: "")
            .filter { it.code >= 0x20 && it.code != 0x7f }
            .trim()
            .take(60)
        return if (cleaned.isEmpty()) DEFAULT_TITLE else cleaned
    }
}
