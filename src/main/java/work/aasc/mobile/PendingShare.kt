package work.aasc.mobile

import android.net.Uri

/**
 * One incoming share, parsed to plain data.
 */
data class PendingShare(
    val text: String?,
    val textTooLong: Boolean,
    val images: List<Uri>,
    val tooMany: Boolean,
)
