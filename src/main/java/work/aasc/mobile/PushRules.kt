package work.aasc.mobile

/**
 * The push tap-to-open decision, kept out of the Activity.
 */
object PushRules {
    /** True when the given extras keys include FCM's `google.message_id`. */
    fun isTap(keys: Set<String>?): Boolean = keys?.contains("google.message_id") == true

    /** The shell's ?tap=1 URL to open after a tap, or null when the current
     * URL is unknown or already the shell page. */
    fun tapUrl(shellUrl: String, currentUrl: String?): String? {
        if (currentUrl == null) return null
        // Already on the shell page, so no navigation is needed.
        if (ShellRules.isShellPage(currentUrl, shellUrl)) return null
        // Only a tap query is added; the current page is not carried along.
        return "$shellUrl/?tap=1"
    }
}
