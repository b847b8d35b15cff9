package work.aasc.mobile

/**
 * Pure rules for Android shares: what a shared image may be, how
 * its name is sanitized, which content URIs are our own, and when text is
 * too large. No Android framework references.
 */
object ShareRules {
    /** At most this many images are taken from one share. */
    const val MAX_IMAGES = 10

    /** Per-image and text caps; content is never silently truncated. */
    const val MAX_IMAGE_BYTES = 2_170_000
    const val MAX_TEXT_CHARS = 70_000

    private val IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/webp", "image/gif")

    /** HEIC/HEIF are recompressed to JPEG at share time. */
    private val CONVERT_TYPES = setOf("image/heic", "image/heif")

    /** Directly accepted image mime types, allowlist only. */
    fun isAcceptedImage(mime: String?): Boolean = mime?.lowercase() in IMAGE_TYPES

    /** HEIC/HEIF are accepted and converted to JPEG. */
    fun needsJpeg(mime: String?): Boolean = mime?.lowercase() in CONVERT_TYPES

    /**
     * Strips control characters and path separators, keeping the filename
     * short and display-safe; an empty or missing provider name falls back
     * to a numbered default.
     */
    fun safeName(raw: String?, index: Int): String {
        // Removes C0 control characters, DEL and both slash kinds; for example "a/b\n.png" becomes
        // "ab.png".
        val stripped = (raw ?: "").filter { it.code >= 0x20 && it.code != 0x7f && it != '/' && it != '\\' }
        // Trimmed before the 120-char cut, so a name of only spaces falls back to the default.
        val name = stripped.trim().take(120)
        // index is zero-based, so the first image becomes "shared-image-1".
        return name.ifEmpty { "shared-image-${index + 1}" }
    }

    /**
     * True when the authority (ignoring any user-info prefix) is this package
     * or one of its sub-authorities. A missing authority also counts as own,
     * so such a stream is not read.
     */
    fun isOwnAuthority(authority: String?, ownPackage: String): Boolean {
        // Treating a missing authority as own means such a stream is filtered out and never
        // opened.
        if (authority == null) return true
        val bare = authority.substringAfterLast('@').lowercase()
        val own = ownPackage.lowercase()
        // The dot keeps "pkgother" from matching "pkg" while "pkg.provider" does.
        return bare == own || bare.startsWith("$own.")
    }

    /** Shared text carries through up to the cap; longer text yields null. */
    fun carriedText(raw: CharSequence?): String? {
        if (raw == null) return null
        // Exactly MAX_TEXT_CHARS characters still pass; one more yields null, never a truncated
        // string.
        return if (raw.length > MAX_TEXT_CHARS) null else raw.toString()
    }
}
