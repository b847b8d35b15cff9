package work.aasc.mobile

/**
 * Pure decisions for AASC Call.
 */
object CallLayerRules {
    /** Longest caller label AASC will draw on the bubble. */
    const val LABEL_MAX = 12

    enum class BubbleState { LIVE, PAUSED, MUTED }

    /**
     * The caller label shown on the bubble, trimmed. Anything that is empty, too long, or
     * made of unexpected characters falls back to a generic label.
     */
    fun label(raw: String?): String {
        val candidate = raw?.trim().orEmpty()
        // The length limit applies after trimming, so 14 characters with one space at each end
        // still fit a 12-character limit.
        if (candidate.isEmpty() || candidate.length > LABEL_MAX) return "Call"

        val clean = candidate.all { character ->
            character.isLetterOrDigit() || character == ':' || character == ' '
        }
        return if (clean) candidate else "Call"
    }

    /**
     * Null and any unrecognised value both show as LIVE.
     */
    fun state(raw: String?): BubbleState =
        when (raw) {
            "paused" -> BubbleState.PAUSED
            "muted" -> BubbleState.MUTED
            else -> BubbleState.LIVE
        }

    /**
     * The single Mac origin a Call bubble is allowed to open, or null.
     */
    fun pageOrigin(raw: String?): String? {
        // Only plain http is accepted, so an https URL returns null.
        if (raw?.startsWith("http://") != true) return null

        // Only the text between the scheme and the first '/' is checked for '@', so an '@' later
        // in the path does not refuse the URL.
        return ShellRules.originOf(raw)?.takeIf {
            // URLs carrying user info before the host are refused.
            raw.substringAfter("http://").substringBefore('/').contains('@').not()
        }?.let(ShellRules::macOrigin)
    }
}
