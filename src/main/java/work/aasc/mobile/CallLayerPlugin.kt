/*
 * Manages a second, origin-locked WebView for call pages and a draggable bubble that stands in for
 * it while it is folded. show() validates the url, reuses or rebuilds the page and shows both
 * views, and hide, close and bubble act on the same three fields. Navigation off the page's origin
 * goes through leave(), which either expands back to the app's WebView or hands http(s) links to
 * the OS. expand() is the single path that hides the page and emits the "expand" event, shared by
 * the bubble tap, Back, the lock check and the shell-page link.
 */
package work.aasc.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// The native side of the call layer. A call page runs in a second WebView
// stacked above the app's own, locked to the origin it was opened on. While
// it is hidden, a floating bubble brings it back.
@CapacitorPlugin(name = "CallLayer")
class CallLayerPlugin : Plugin() {

    /**
     * page, pageOrigin and bubble live and die together: dropPage clears all three, and show()
     * builds a new bubble whenever none exists.
     */
    private var page: WebView? = null
    private var pageOrigin: String? = null
    private var bubble: TextView? = null

    override fun load() {
        active = this
    }

    // ----- the plugin's API -----

    @PluginMethod
    fun show(call: PluginCall) = fromShellOnly(call) {
        val url = call.getString("url")
        val origin = CallLayerRules.pageOrigin(url)
        val base = bridge.webView
        val root = base?.parent as? ViewGroup
        if (url == null || origin == null) return@fromShellOnly call.reject("Bad page", "BAD_URL")
        if (base == null || root == null) return@fromShellOnly call.reject("The phone couldn't do that.", "FAILED")

        // A page on the same origin is reused as it is and the new url is not loaded. A different
        // origin destroys the old page and its bubble and starts fresh.
        var wv = page
        if (wv == null || pageOrigin != origin) {
            dropPage()
            wv = makePage(base, root)
            page = wv
            pageOrigin = origin
            wv.loadUrl(url)
        }
        wv.visibility = View.VISIBLE
        val b = bubble ?: makeBubble(root)
        b.visibility = View.VISIBLE
        update(b, call)
        // The page sits at the base WebView's index plus one, and bringToFront keeps the bubble
        // above it on every show.
        b.bringToFront()
        call.resolve(JSObject().put("shown", true))
    }

    @PluginMethod
    fun hide(call: PluginCall) = fromShellOnly(call) {
        // Hiding keeps the page alive, so a later show() on the same origin brings it back without
        // a reload.
        page?.visibility = View.GONE
        bubble?.visibility = View.GONE
        // Resolve with the page's current url.
        call.resolve(JSObject().put("url", page?.url ?: JSObject.NULL))
    }

    @PluginMethod
    fun close(call: PluginCall) = fromShellOnly(call) {
        val wv = page
        // The url is read before dropPage, which destroys the WebView.
        val current = wv?.url
        dropPage()
        call.resolve(JSObject().put("url", current ?: JSObject.NULL))
    }

    @PluginMethod
    fun bubble(call: PluginCall) = fromShellOnly(call) {
        // With no bubble the label and state are discarded, and the call still resolves.
        bubble?.let { update(it, call) }
        call.resolve()
    }

    // ----- the page: leaving its origin leaves the page -----

    private fun makePage(base: WebView, root: ViewGroup): WebView {
        val wv = WebView(activity)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Same user agent as the app's own WebView.
        wv.settings.userAgentString = base.settings.userAgentString
        wv.settings.setSupportMultipleWindows(false)
        wv.setBackgroundColor(Color.WHITE)

        wv.webViewClient = object : WebViewClient() {
            // Origin-scoped, never path-scoped: any main-frame navigation off
            // the page's origin leaves the page.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations are never intercepted, so only the top document is
                // origin-locked.
                if (!request.isForMainFrame) return false
                val target = request.url.toString()
                val targetOrigin = ShellRules.originOf(target)
                if (targetOrigin == pageOrigin) return false
                // Returning true cancels the navigation in this WebView, whatever leave() then
                // does with the url.
                leave(target)
                return true
            }

            // A dead renderer drops the page; if it was showing, the web side
            // is told to take over.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Visibility is read first because dropPage destroys the view. Returning true
                // tells WebView the app dealt with the crash, so the app process keeps running.
                val wasExpanded = view.visibility == View.VISIBLE
                if (view === page) dropPage()
                if (wasExpanded) notifyListeners("expand", JSObject().put("url", JSObject.NULL))
                return true
            }
        }

        val lp = base.layoutParams
        // A copy of the base WebView's margin params, so the page sits where
        // the base does without sharing its params object.
        val margins = (lp as? ViewGroup.MarginLayoutParams)?.let {
            ViewGroup.MarginLayoutParams(it)
        } ?: ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Stacked just above the base WebView.
        root.addView(wv, root.indexOfChild(base) + 1, margins)
        return wv
    }

    private fun dropPage() {
        page?.let {
            // Removal from the parent comes before destroy(), so the hierarchy never holds a
            // destroyed WebView.
            it.stopLoading()
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        page = null
        pageOrigin = null
        bubble?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bubble = null
    }

    private fun expand() {
        val wv = page ?: return
        // A hidden page has already been handed back, so a second expand sends no duplicate event.
        if (wv.visibility != View.VISIBLE) return
        wv.visibility = View.GONE
        bubble?.visibility = View.GONE
        // Hands the screen back to the web side, with the page's url.
        notifyListeners("expand", JSObject().put("url", wv.url ?: JSObject.NULL))
    }

    private fun leave(url: String) {
        // The page navigating onto the shell page means "take me back":
        // expand, don't drop. Other http(s) links open in the OS browser.
        if (ShellRules.isShellPage(url, bridge.localUrl)) {
            expand()
            return
        }
        val uri = Uri.parse(url)
        // Schemes other than http and https are dropped silently, since the navigation was already
        // cancelled.
        if (uri.scheme == "http" || uri.scheme == "https") {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {
                // A link that cannot be opened externally is ignored; the
                // call page stays up.
            }
        }
    }

    // ----- back -----

    // Returns true when the visible call page takes Back. The page is asked
    // first, then its history; otherwise it folds into the bubble.
    fun handleBack(): Boolean {
        val wv = page ?: return false
        if (wv.visibility != View.VISIBLE) return false
        // The script runs asynchronously: handleBack returns true at once and the outcome is
        // applied in the callback. A missing hook or a thrown error yields 'none'.
        wv.evaluateJavascript(
            "(function(){try{return typeof window.__aascNativeBack==='function'?" +
                "window.__aascNativeBack():'none'}catch(e){return 'none'}})()"
        ) { value ->
            when (BackRules.answer(value)) {
                // HANDLED leaves everything as it is. NONE walks the page's own history first and
                // folds into the bubble only once there is nothing to go back to.
                BackRules.Answer.HANDLED -> {}
                BackRules.Answer.LEAVE -> expand()
                BackRules.Answer.NONE -> {
                    if (wv.canGoBack()) wv.goBack() else expand()
                }
            }
        }
        return true
    }

    // ----- the lock -----

    // When the lock settings ask for a resume check, the visible call page is
    // folded into the bubble; it is never destroyed here.
    fun checkLock(pausedAt: Long, now: Long) {
        val wv = page ?: return
        if (wv.visibility != View.VISIBLE) return
        val raw = activity.getSharedPreferences(LockRules.PREFS, Context.MODE_PRIVATE)
            .getString(LockRules.SETTINGS_KEY, null)
        // Any non-null answer folds the page. With no stored settings the raw value is null, and
        // the decision is left to LockRules.
        if (LockRules.resumeUrl(raw, bridge.localUrl, wv.url, pausedAt, now) != null) expand()
    }

    // ----- the bubble -----

    private val Int.dp: Float
        get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), activity.resources.displayMetrics)

    private fun makeBubble(root: ViewGroup): TextView {
        val tv = TextView(activity)
        tv.setTextColor(Color.WHITE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        tv.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // tnum asks for tabular figures, so digits keep one width as the label changes.
        tv.fontFeatureSettings = "tnum"
        tv.gravity = Gravity.CENTER
        tv.minWidth = 88.dp.toInt()
        tv.setPadding(16.dp.toInt(), 0, 18.dp.toInt(), 0)
        tv.elevation = 8.dp
        tv.isClickable = true
        tv.isFocusable = true
        // The bubble is a fixed 48 dp tall, and update() gives it a 24 dp corner radius, half that
        // height, so its ends are round.
        root.addView(tv, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, 48.dp.toInt()))
        bubble = tv

        // Moves shorter than the system touch slop count as a tap. Example: with a slop of 8 px, a
        // 5 px wobble leaves dragging false, so ACTION_UP clicks.
        val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
        var downRawX = 0f
        var downRawY = 0f
        var downX = 0f
        var downY = 0f
        var dragging = false
        tv.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because they do not shift as the bubble
                    // moves under the finger, and the start position is kept so the deltas can be
                    // added to it.
                    downRawX = ev.rawX; downRawY = ev.rawY; downX = v.x; downY = v.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downRawX
                    val dy = ev.rawY - downRawY
                    if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
                    if (dragging) place(v, downX + dx, downY + dy)
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) v.performClick()
                }
            }
            // Every event is consumed, so the click listener runs only through performClick on a
            // tap.
            true
        }
        tv.setOnClickListener { expand() }

        // Park at the right edge, a third of the way down, until dragged.
        tv.post { place(tv, Float.MAX_VALUE, (root.height / 3f)) }
        // When its bounds change, for example a longer label widening it, the bubble is re-clamped
        // where it stands.
        tv.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> place(v, v.x, v.y) }
        return tv
    }

    private fun place(v: View, x: Float, y: Float) {
        // Before the bubble is attached there is no parent to clamp against, and the call does
        // nothing.
        val parent = v.parent as? View ?: return
        val insets = ViewCompat.getRootWindowInsets(parent)
            ?.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
            )
        val margin = 8.dp
        val minX = (insets?.left ?: 0) + margin
        val minY = (insets?.top ?: 0) + margin
        val maxX = parent.width - (insets?.right ?: 0) - margin - v.width
        val maxY = parent.height - (insets?.bottom ?: 0) - margin - v.height
        // If the bubble is wider than the room, maxX falls below minX and coerceAtLeast pins it to
        // minX. Example: a 300 px parent, zero insets, a 20 px margin and a 320 px width give maxX
        // −40, so x becomes 20.
        val nx = min(max(x, minX.toFloat()), maxX.coerceAtLeast(minX).toFloat())
        val ny = min(max(y, minY.toFloat()), maxY.coerceAtLeast(minY).toFloat())
        if (v.x != nx) v.x = nx
        if (v.y != ny) v.y = ny
    }

    private fun update(b: TextView, call: PluginCall) {
        val label = CallLayerRules.label(call.getString("label"))
        val state = CallLayerRules.state(call.getString("state"))
        val alert = call.getBoolean("alert") ?: false
        // MUTED and PAUSED share one tint, and the spoken description below tells them apart.
        val tint = when (state) {
            CallLayerRules.BubbleState.LIVE -> Color.rgb(34, 197, 94)
            CallLayerRules.BubbleState.MUTED -> Color.rgb(250, 191, 36)
            CallLayerRules.BubbleState.PAUSED -> Color.rgb(250, 191, 36)
        }
        // A coloured dot before the label shows the state.
        val text = SpannableString("●  " + label)
        // The span covers only index 0, the dot, so the label keeps the view's text colour.
        text.setSpan(ForegroundColorSpan(tint), 0, 1,
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.text = text
        val bg = GradientDrawable()
        bg.cornerRadius = 24.dp
        bg.setColor(Color.argb(240, 15, 23, 42))
        // An alert adds a 3 dp stroke. Without one the drawable has no border, and building a
        // fresh drawable each time clears an earlier alert.
        if (alert) bg.setStroke(3.dp.toInt(), Color.rgb(239, 68, 68))
        b.background = bg
        // Read aloud: the label while live, otherwise the state word.
        val stateWords = when (state) {
            CallLayerRules.BubbleState.LIVE -> label
            CallLayerRules.BubbleState.PAUSED -> "paused"
            CallLayerRules.BubbleState.MUTED -> "muted"
        }
        b.contentDescription =
            "Call with Acme, $stateWords${if (alert) ", needs you" else ""}. Opens the call."
    }

    /**
     * active is volatile, so a reader on another thread sees the latest instance that load()
     * stored.
     */
    companion object {
        // The loaded plugin, for callers outside the bridge.
        @JvmField
        @Volatile
        var active: CallLayerPlugin? = null
    }
}
