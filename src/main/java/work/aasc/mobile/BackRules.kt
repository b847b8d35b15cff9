package work.aasc.mobile

/**
 * Where Back, and a WebView download, is the page's to decide.
 */
object BackRules {
    enum class Answer { HANDLED, LEAVE, NONE }

    // Only the app's own pages are asked: the shell page, or a page of a Mac
    // origin. Any other page, or none, gets native back.
    fun asksPage(shellUrl: String?, pageUrl: String?): Boolean =
        ShellRules.isShellPage(pageUrl, shellUrl) ||
            ShellRules.macOrigin(ShellRules.originOf(pageUrl)) != null

    // The JSON value evaluateJavascript hands back: the strings "leave" and
    // "none" are the page's words; anything else means the page took it.
    fun answer(result: String?): Answer = when (result) {
        "\"leave\"" -> Answer.LEAVE
        "\"none\"" -> Answer.NONE
        else -> Answer.HANDLED
    }
}
