/*
 * Connects the page to the phone microphone for push-to-talk dictation. install registers a web
 * message listener and a page-start hook, and onMessage checks the frame, the origin and the
 * pairing before handing start, stop or cancel on. start needs a touch-down inside DictationRules'
 * grace window and the RECORD_AUDIO permission before record sets up a MediaRecorder. At most one
 * Recording and one Pending permission request are held at once, and every reply goes to the page
 * keyed by its request id. finish and release tear a recording down and send the page base64
 * audio, "cancelled" or "failed".
 */
package work.aasc.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.Bridge
import com.getcapacitor.WebViewListener
import java.io.File
import java.util.UUID

/**
 * Records push-to-talk dictation for the page.
 *
 * Temporary M4A files live in the app cache and are deleted once the recording has been
 * read out, and again on navigation or pause.
 */
internal class DictationBridge(private val activity: ComponentActivity) {

    /**
     * Set only once the recorder has started, and always cleared before teardown so callbacks and
     * later messages never act on a stale recording.
     */
    private var recording: Recording? = null
    /**
     * The start request waiting on the permission dialog; a newer request replaces it after the
     * older one is answered "cancelled".
     */
    private var pending: Pending? = null
    /**
     * Elapsed-realtime milliseconds of the last touch-down, or null if no touch has been seen yet.
     */
    private var lastTouchAt: Long? = null

    /**
     * The result only reports the grant to the page as "permission"; it never starts a recording,
     * so the page must send start again.
     */
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val ask = pending ?: return@registerForActivityResult
        // Cleared before replying, so a repeated callback finds nothing to answer.
        pending = null
        respond(ask.reply, ask.id, "permission", mapOf("granted" to granted))
    }

    /**
     * Every recording is written under this directory, which install wipes to drop files left over
     * from an earlier run.
     */
    private fun root(): File = File(activity.cacheDir, "aasc-dictation")

    fun install(bridge: Bridge) {
        val webView = bridge.webView ?: return
        // Without listener support nothing is registered, so dictation messages get no answer at
        // all.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        root().deleteRecursively()

        // The "*" rule lets every origin reach onMessage, so the origin and pairing checks there
        // are the only gate.
        WebViewCompat.addWebMessageListener(webView, DictationRules.HANDLER, setOf("*")) {
                view, message, sourceOrigin, isMainFrame, reply ->
            onMessage(bridge, view, message.data, sourceOrigin, isMainFrame, reply)
        }

        bridge.addWebViewListener(object : WebViewListener() {
            override fun onPageStarted(webView: WebView) {
                // Whatever is recording was asked for by the page being replaced.
                recording?.let {
                    recording = null
                    release(it)
                    it.file.delete()
                }
            }
        })
    }

    /** Stops and discards a running recording, telling the page it was interrupted. */
    fun onPause() {
        recording?.let {
            recording = null
            release(it)
            it.file.delete()
            respond(it.reply, it.id, "failed", mapOf(
                "message" to "The recording was interrupted. Try again.",
            ))
        }
    }

    /**
     * Records when a finger last touched down; a start request needs one shortly before.
     */
    fun onTouchDown() {
        lastTouchAt = SystemClock.elapsedRealtime()
    }

    private fun onMessage(
        bridge: Bridge,
        view: WebView,
        data: String?,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        reply: JavaScriptReplyProxy,
    ) {
        // Messages from subframes are dropped without any reply.
        if (!isMainFrame) return

        // The URL the WebView shows now, so a message whose origin no longer matches the visible
        // page is refused.
        val target = view.url
        val allowed = DictationRules.accepts(isMainFrame, sourceOrigin.toString(), target) {
            (bridge.getPlugin("ShellBridge")?.instance as? ShellBridgePlugin)?.allows(it) == true
        }

        val request = if (allowed) DictationRules.request(data) else null
        // A rejected or malformed message gets a failure reply only if a valid id can still be
        // read from it; otherwise nothing is sent back.
        if (request == null) {
            DictationRules.postedId(data)?.let {
                respond(reply, it, "failed", mapOf(
                    "message" to "This page can't use the microphone.",
                ))
            }
            return
        }

        // STOP keeps the audio and CANCEL discards it, and each acts only when its id matches the
        // current recording.
        when (request.action) {
            DictationRules.Action.START -> start(request.id, reply)
            DictationRules.Action.STOP -> finish(request.id, reply, keep = true)
            DictationRules.Action.CANCEL -> finish(request.id, reply, keep = false)
        }
    }

    private fun start(id: String, reply: JavaScriptReplyProxy) {
        // A new start discards any running recording, whose page then hears "cancelled".
        recording?.let { finish(it, keep = false, limit = false) }

        // A finger must have touched down just before.
        val now = SystemClock.elapsedRealtime()
        // A touch at 10_000 and a request at 11_200 give an elapsed 1_200, which is within 1_500
        // and passes; a request at 11_600 fails.
        if (!DictationRules.touched(lastTouchAt, now)) {
            respond(reply, id, "failed", mapOf(
                "message" to "Hold the mic with a finger to record.",
            ))
            return
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The earlier pending request is answered "cancelled" before it is replaced.
            pending?.let { respond(it.reply, it.id, "cancelled", emptyMap()) }
            pending = Pending(id, reply)
            try {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } catch (_: Exception) {
                pending = null
                respond(reply, id, "failed", mapOf(
                    "message" to "The phone couldn't ask for the microphone.",
                ))
            }
            return
        }

        record(id, reply)
    }

    private fun record(id: String, reply: JavaScriptReplyProxy) {
        // mkdirs is needed because install may have deleted the directory.
        val directory = root().apply { mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}.m4a")

        // API 31 and later use the context constructor; older releases fall back to the deprecated
        // one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(activity)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        try {
            recorder.apply {
                // Mono 16 kHz AAC at 32 kbit/s: 120 s of audio is about 480_000 bytes of encoded
                // data, well under MAX_BYTES.
                setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16_000)
                setAudioChannels(1)
                setAudioEncodingBitRate(32_000)
                // When the limit is reached, the info listener below finishes the recording and
                // keeps the audio.
                setMaxDuration(DictationRules.MAX_MS)
                setOutputFile(file.absolutePath)
                // Callbacks from a recorder that is no longer the current one are ignored.
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // Inside apply, this is the recorder, so the identity check ties the
                        // callback to the recording it belongs to.
                        recording?.takeIf { it.recorder === this }?.let {
                            finish(it, keep = true, limit = true)
                        }
                    }
                }
                setOnErrorListener { _, _, _ ->
                    recording?.takeIf { it.recorder === this }?.let {
                        recording = null
                        release(it)
                        it.file.delete()
                        respond(it.reply, it.id, "failed", mapOf(
                            "message" to "The recording failed. Try again.",
                        ))
                    }
                }
                // prepare must come after all the setters; any throw from setup lands in the catch
                // below.
                prepare()
                start()
            }
        } catch (_: Exception) {
            try {
                recorder.release()
            } catch (_: Exception) {
            }
            file.delete()
            respond(reply, id, "failed", mapOf(
                "message" to "The microphone couldn't start. Try again.",
            ))
            return
        }

        // startedAt is taken after start succeeds, so prepare time is not counted in the duration.
        recording = Recording(id, reply, file, recorder, SystemClock.elapsedRealtime())
        respond(reply, id, "recording", emptyMap())
    }

    private fun finish(id: String, reply: JavaScriptReplyProxy, keep: Boolean) {
        val current = recording
        // No recording, or a different id, answers "cancelled" to the sender and leaves any
        // current recording running.
        if (current == null || current.id != id) {
            respond(reply, id, "cancelled", emptyMap())
            return
        }
        finish(current, keep = keep, limit = false)
    }

    private fun finish(current: Recording, keep: Boolean, limit: Boolean) {
        // Cleared first so the recorder callbacks and onPageStarted ignore this recording from now
        // on.
        recording = null
        // A recording stopped by the duration limit counts as the full limit.
        val durationMs = if (limit) {
            // For example, a recording cut off at the limit reports 120_000 ms however long the
            // clock says it ran.
            DictationRules.MAX_MS.toLong()
        } else {
            SystemClock.elapsedRealtime() - current.startedAt
        }
        // release has already deleted the file if stop failed.
        val stopped = release(current)

        try {
            if (!keep) {
                respond(current.reply, current.id, "cancelled", emptyMap())
                return
            }
            // For example, a stop 300 ms after start is under MIN_MS 400, so the page gets
            // "cancelled" with short set to true.
            if (!stopped || !DictationRules.longEnough(durationMs)) {
                respond(current.reply, current.id, "cancelled", mapOf("short" to true))
                return
            }
            // fits rejects an empty file as well as anything over 1_500_000 bytes.
            if (!DictationRules.fits(current.file.length())) {
                respond(current.reply, current.id, "failed", mapOf(
                    "message" to "The recording couldn't be read. Try again.",
                ))
                return
            }

            // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
            val audio = Base64.encodeToString(current.file.readBytes(), Base64.NO_WRAP)
            respond(current.reply, current.id, "audio", mapOf(
                "audio" to audio,
                "mime" to DictationRules.MIME,
                "ms" to durationMs,
            ))
        } catch (_: Exception) {
            respond(current.reply, current.id, "failed", mapOf(
                "message" to "The recording couldn't be read. Try again.",
            ))
        } finally {
            // The audio file never outlives this call.
            current.file.delete()
        }
    }

    /** True when audio was actually captured. */
    private fun release(current: Recording): Boolean {
        // MediaRecorder.stop throws a RuntimeException when no valid audio was received, which is
        // what this flag tracks.
        var stopped = false
        try {
            current.recorder.stop()
            stopped = true
        } catch (_: RuntimeException) {
            // Nothing usable was recorded.
        }
        try {
            current.recorder.release()
        } catch (_: Exception) {
        }
        // A recording that failed to stop leaves no file behind.
        if (!stopped) current.file.delete()
        return stopped
    }

    private fun respond(
        reply: JavaScriptReplyProxy,
        id: String,
        state: String,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        try {
            // outcome can also throw a JSONException, which this catch swallows as well.
            reply.postMessage(DictationRules.outcome(id, state, fields))
        } catch (_: Exception) {
            // Delivery failures are ignored.
        }
    }

    /**
     * startedAt is in elapsed-realtime milliseconds, the same clock finish uses to work out the
     * duration.
     */
    private class Recording(
        val id: String,
        val reply: JavaScriptReplyProxy,
        val file: File,
        val recorder: MediaRecorder,
        val startedAt: Long,
    )

    /**
     * Holds just enough to answer the page once the permission result arrives.
     */
    private class Pending(val id: String, val reply: JavaScriptReplyProxy)
}
