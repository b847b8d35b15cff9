package work.aasc.mobile

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.io.ByteArrayOutputStream

/**
 * Holds the single pending share between the activity thread and the WebView
 * thread. Content URIs served by this package are dropped before storing;
 * too much text or too many images are kept as flags and reported on [take].
 */
object ShareInbox {
    /**
     * Written on the activity thread and read on the WebView thread, so the field must be visible
     * across threads.
     */
    @Volatile
    private var pending: PendingShare? = null

    /** Capture a SEND/SEND_MULTIPLE intent; true when something carried is worth showing. */
    fun accept(intent: Intent?, ownPackage: String): Boolean {
        val action = intent?.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return false
        val rawText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
        val streams = streams(intent, ownPackage)
        // Overflowing images are cut to the first MAX_IMAGES but tooMany makes take refuse the
        // whole batch.
        val share = PendingShare(
            text = ShareRules.carriedText(rawText),
            textTooLong = rawText != null && ShareRules.carriedText(rawText) == null,
            images = streams.take(ShareRules.MAX_IMAGES),
            tooMany = streams.size > ShareRules.MAX_IMAGES
        )
        // Text that is too long still counts, so the flag reaches take and is reported rather than
        // the share being dropped.
        if (share.text == null && !share.textTooLong && share.images.isEmpty()) return false
        // Replaces any earlier pending share; only the latest one is kept.
        pending = share
        return true
    }

    private fun streams(intent: Intent, ownPackage: String): List<Uri> {
        val raw = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }
        } else {
            listOfNotNull(
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
            )
        }
        // Only content: URIs from another provider survive; a null list from the intent becomes
        // empty, so a share with no stream still carries its text.
        return (raw ?: emptyList()).filter { uri ->
            uri.scheme == ContentResolver.SCHEME_CONTENT && !ShareRules.isOwnAuthority(uri.authority, ownPackage)
        }
    }

    /**
     * Read the pending payload into web-ready JSON and clear the inbox in
     * the same step, so it is delivered only once. The first refused image
     * fails the whole batch.
     */
    fun take(resolver: ContentResolver): JSObject? {
        val share = pending ?: return null
        // Cleared before any image is read, so a second take returns null even if reading below
        // throws or is slow.
        pending = null
        val json = JSObject()
        share.text?.let { json.put("text", it) }
        var problem: String? = when {
            share.tooMany -> "too-many"
            share.textTooLong -> "text-too-long"
            else -> null
        }
        val images = JSArray()
        if (problem == null) {
            for ((index, uri) in share.images.withIndex()) {
                when (val read = readImage(resolver, uri, index)) {
                    is ImageRead.Refused -> {
                        problem = read.reason
                        break
                    }
                    is ImageRead.Ok -> images.put(read.json)
                }
            }
        }
        // Any problem sends an empty images array, never a partial batch; with two good images and
        // a third refused, none are delivered.
        json.put("images", if (problem != null) JSArray() else images)
        problem?.let { json.put("problem", it) }
        return json
    }

    /** A validated image ready for the wire, or the reason it was refused. */
    private sealed interface ImageRead {
        data class Ok(val json: JSObject) : ImageRead
        data class Refused(val reason: String) : ImageRead
    }

    private fun readImage(resolver: ContentResolver, uri: Uri, index: Int): ImageRead {
        val type = resolver.getType(uri)?.lowercase()
        // HEIC is converted, not refused; the read limit is larger before conversion.
        val limit = if (ShareRules.needsJpeg(type)) ShareRules.MAX_IMAGE_BYTES * 3 else ShareRules.MAX_IMAGE_BYTES
        if (!ShareRules.isAcceptedImage(type) && !ShareRules.needsJpeg(type)) {
            return ImageRead.Refused("unsupported")
        }
        // Null covers both an oversized stream and any read failure, so an unreadable stream is
        // also reported as too-large.
        val raw = readCapped(resolver, uri, limit) ?: return ImageRead.Refused("too-large")
        val (bytes, mime) = if (ShareRules.needsJpeg(type)) {
            val jpeg = toJpeg(raw) ?: return ImageRead.Refused("unreadable")
            jpeg to "image/jpeg"
        } else {
            // Safe because the accepted-image check above rejects a null type unless it needs
            // conversion, and needsJpeg(null) is false.
            raw to type!!
        }
        // Checked after conversion, so a JPEG made from HEIC that grows past the cap is refused.
        if (bytes.size > ShareRules.MAX_IMAGE_BYTES) return ImageRead.Refused("too-large")
        val json = JSObject()
            .put("name", ShareRules.safeName(displayName(resolver, uri), index))
            .put("mimeType", mime)
            .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        return ImageRead.Ok(json)
    }

    /** Read at most [max] bytes; null once the stream is proven too large or cannot be read. */
    private fun readCapped(resolver: ContentResolver, uri: Uri, max: Int): ByteArray? =
        try {
            resolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                var read = input.read(buffer)
                while (read >= 0) {
                    out.write(buffer, 0, read)
                    // Stops as soon as the buffered total passes max, so at most one 64 KiB chunk
                    // beyond the limit is held.
                    if (out.size() > max) return@use null
                    read = input.read(buffer)
                }
                out.toByteArray()
            }
        } catch (e: Exception) {
            null
        }

    /** Decode (size-capped by the caller) and recompress HEIC inputs to JPEG. */
    private fun toJpeg(bytes: ByteArray): ByteArray? {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val jpeg = ByteArrayOutputStream().use { out ->
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) out.toByteArray() else null
        }
        // Recycled after compressing, whether or not compress succeeded, so the decoded pixels are
        // freed promptly.
        bitmap.recycle()
        return jpeg
    }

    private fun displayName(resolver: ContentResolver, uri: Uri): String? =
        try {
            // Any query failure or empty cursor yields null, which safeName turns into a numbered
            // default.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
}
