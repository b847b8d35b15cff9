package work.aasc.mobile

import org.json.JSONObject

// What the home-screen widget writes down, and what it will believe when reading
// it back. The document comes from the shell, so the widget runs its own reading
// rather than relaying the shell's.
object WidgetRules {

    const val PREFS = "aasc_widget"
    const val KEY = "aasc.widget.v1"

    // A document larger than this is refused outright.
    const val MAX_CHARS = 16_384

    fun parse(json: String?): WidgetView? {
        // The size limit is checked before parsing, so an oversized document is never parsed.
        if (json == null || json.length > MAX_CHARS) return null
        // A body that isn't a JSON object becomes null instead of throwing.
        val data = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // Only version 1 is read.
        if (data.optInt("v") != 1) return null
        // A headline is required; the top fields may be null.
        val headline = line(data.opt("headline"), 80) ?: return null
        val top = data.optJSONObject("top")
        return WidgetView(
            headline = headline,
            topLabel = line(top?.opt("title"), 32),
            topMeta = line(top?.opt("label"), 40),
            updatedAt = data.optLong("updatedAt", 0L),
        )
    }

    private fun line(value: Any?, max: Int): String? {
        val s = value as? String ?: return null
        val clean = buildString {
            for (c in s) {
                // Control characters are dropped, and so are characters that
                // reorder or change direction, which make one row be read as
                // another.
                if (c.code < 0x20 || c.code in 0x7f..0x9f) continue
                // These are the bidi embedding, override and isolate controls.
                if (c.code in 0x202a..0x202e || c.code in 0x2066..0x2069) continue
                append(c)
            }
        }.trim()
        // Cut after cleaning and trimming, so e.g. 90 clean chars keep the first 80; all-stripped
        // text becomes null.
        return clean.take(max).ifEmpty { null }
    }
}
