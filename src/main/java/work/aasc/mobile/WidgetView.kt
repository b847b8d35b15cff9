/*
 * Bundles a required headline, two nullable strings and a Long; equality compares all four fields.
 */
package work.aasc.mobile

data class WidgetView(
    val headline: String,
    val topLabel: String?,
    val topMeta: String?,
    val updatedAt: Long
)
