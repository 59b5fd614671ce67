/*
 * A WebView that hosts ad markup and sends state to the page's JavaScript; every outgoing call
 * ends in executeJavascript, which posts a javascript: URL load to the view's thread. The
 * constructor enables JavaScript, exposes the bridge as "mraid_bridge" when one is given, and
 * leaves the view invisible and transparent. A change to VISIBLE starts a fresh
 * ViewableStateThread, which reports back through onViewableChange, while any visibility change or
 * detach stops a live one. Size changes become sizeChange events in dips, with isAnimating holding
 * them back during an animation so that onAnimationEnd sends one final size. Exposure values are
 * stored in an ExposureChangeObservable and passed to its listeners only when they change.
 */
package com.zendelia.visx.sdk.adview.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.ViewableStateThread
import com.zendelia.visx.sdk.adview.viewability.ExposureChangeObservable
import com.zendelia.visx.sdk.javascriptbridge.JavaScriptBridge
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogEvent
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.display.DisplayUtil
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlin.math.roundToLong
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class VisxAdView(
        context: Context,
        bridge: JavaScriptBridge?,
        manager: VisxAdSDKManager
) : WebView(context), ViewableStateThread.ViewableChangeListener {
    /**
     * The running viewability thread; replaced each time the view becomes VISIBLE and set to null
     * when a live thread is stopped.
     */
    var viewableThread: ViewableStateThread? = null
    /**
     * Weak so this view does not keep the SDK manager alive; the same reference is handed to each
     * new ViewableStateThread.
     */
    val managerRef: WeakReference<VisxAdSDKManager>
    /**
     * Display density captured once at construction; onSizeChanged and onAnimationEnd divide pixel
     * sizes by it to report dips.
     */
    val density: Float

    /**
     * Set and cleared by the animation callbacks and read in onSizeChanged; volatile so a write
     * from one thread is seen by others.
     */
    @Volatile
    var isAnimating = false

    val exposureChangeObservable = ExposureChangeObservable()

    init {
        this.setVerticalScrollBarEnabled(false)
        this.setHorizontalScrollBarEnabled(false)
        val webSettings = this.settings
        webSettings.javaScriptEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        managerRef = WeakReference(manager)
        // Without a bridge no object named mraid_bridge is exposed to the page; the view is still
        // built and the missing bridge is logged remotely as a warning.
        if (bridge != null) {
            this.addJavascriptInterface(bridge, "mraid_bridge")
        } else {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "VisxAdView",
                VisxLogEvent.WEB_VIEW_JS_BRIDGE_NOT_FOUND.getMessage(),
                VisxLogLevel.WARNING,
                "constructor",
                manager
            )
        }
        // Starts hidden, so viewability tracking only begins once onVisibilityChanged later sees
        // VISIBLE.
        this.visibility = INVISIBLE
        this.setBackgroundColor(Color.TRANSPARENT)
        density = context.resources.displayMetrics.density
    }

    /**
     * Serializes eventData with JSONObject and builds a call such as mraid.fireEvent('error',
     * {"message":"m","action":"a"}); with the name placed inside single quotes.
     */
    fun fireEvent(name: String?, eventData: Map<*, *>) {
        val eventDataJson =
                JSONObject(eventData).toString()
        val jsFunction = StringBuilder()
        jsFunction.append("mraid.fireEvent('")
        jsFunction.append(name)
        jsFunction.append("', ")
        jsFunction.append(eventDataJson)
        jsFunction.append(");")
        executeJavascript(jsFunction.toString())
    }

    override fun onViewableChange(viewable: Boolean) {
        setViewable(viewable)
    }

    fun getAbsoluteScreenSize() {
        executeJavascript("mraid.getAbsoluteScreenSize()")
    }

    /**
     * fireError and fireWarning both send a two-key map of message and action through fireEvent
     * and differ only in the event name.
     */
    fun fireError(message: String, action: String) {
        val values = HashMap<String, String>()
        values["message"] = message
        values["action"] = action
        fireEvent("error", values)
    }

    fun fireWarning(message: String, action: String) {
        val values = HashMap<String, String>()
        values["message"] = message
        values["action"] = action
        fireEvent("warning", values)
    }

    /**
     * Passes the viewable state to the JS bridge. The `typeof` check skips the call
     * when `non_mraid` is not defined in the page.
     *
     * @param viewable
     */
    fun setViewable(viewable: Boolean) {
        executeJavascript(
                "if(typeof non_mraid !== \'undefined\') \tnon_mraid.setViewable($viewable);"
        )
    }

    /**
     * Adds a global layout listener that waits for the first layout with a nonzero size, reports
     * the view's offset inside rootViewRect and its size in dips, and then removes itself.
     */
    fun setDefaultPosition(rootViewRect: Rect) {
        this.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                val viewPosition = IntArray(2)
                                this@VisxAdView.getLocationOnScreen(viewPosition)
                                // Layouts before the view is measured return without removing the
                                // listener, so it tries again on the next layout pass.
                                if (this@VisxAdView.getWidth() == 0 ||
                                                this@VisxAdView.getHeight() == 0
                                ) {
                                    return
                                }
                                // Screen position minus the root's top-left gives the offset
                                // inside the root; a view at screen x 300 in a root whose left is
                                // 100 gives 200 px before pixelsToDips converts it.
                                val x =
                                        DisplayUtil.pixelsToDips(
                                                viewPosition[0] - rootViewRect.left,
                                                this@VisxAdView.getContext()
                                        )
                                val y =
                                        DisplayUtil.pixelsToDips(
                                                viewPosition[1] - rootViewRect.top,
                                                this@VisxAdView.getContext()
                                        )
                                val width = DisplayUtil.pixelsToDips(
                                        this@VisxAdView.getWidth(),
                                        this@VisxAdView.getContext()
                                )
                                val height =
                                        DisplayUtil.pixelsToDips(
                                                this@VisxAdView.getHeight(),
                                                this@VisxAdView.getContext()
                                        )
                                val jsFunction = StringBuilder()
                                // The JSON is passed as one single-quoted string literal, e.g.
                                // non_mraid.setDefaultPosition('{ "x" : 10 , "y" : 20 , "width" :
                                // 320 , "height" : 50 }');
                                jsFunction
                                        .append("non_mraid.setDefaultPosition(\'{ ")
                                        .append("\"x\" : ")
                                        .append(x)
                                        .append(" , ")
                                        .append("\"y\" : ")
                                        .append(y)
                                        .append(" , ")
                                        .append("\"width\" : ")
                                        .append(width)
                                        .append(" , ")
                                        .append("\"height\" : ")
                                        .append(height)
                                        .append(" }\');")
                                executeJavascript(jsFunction.toString())
                                // Removal happens only after a report has been sent, so each
                                // setDefaultPosition call reports the position once.
                                this@VisxAdView
                                        .getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this)
                            }
                        }
                )
    }

    fun setState(state: MraidProperties.State) {
        // The state is inserted through its toString() inside single quotes.
        executeJavascript("mraid.setState(\'$state\');")
    }

    fun setFocusedElementType(focus: String) {
        when {
            focus.contains("input") -> {}
            focus.contains("select") -> {}
            else -> {}
        }
    }

    fun executeJavascript(javascriptCode: String) {
        // View.post queues the load on the UI thread, so callers on other threads such as the
        // viewability thread can use it; posted scripts run in the order they were queued.
        this.post { loadUrl("javascript:" + javascriptCode) }
    }

    /*Viewability*/
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // A live thread is only flagged with stopRequested and dropped, not interrupted, so it may
        // still be finishing when the replacement below starts.
        val viewableThread = this.viewableThread
        if (viewableThread != null && viewableThread.isAlive) {
            viewableThread.stopRequested = true
            this.viewableThread = null
        }
        // Only VISIBLE starts tracking; any other value sends setViewable(false) at once instead
        // of waiting for a thread to report.
        if (visibility == VISIBLE) {
            this.viewableThread = ViewableStateThread(this, managerRef)
            this.viewableThread!!.start()
        } else {
            setViewable(false)
        }
    }

    override fun onDetachedFromWindow() {
        // Unlike onVisibilityChanged, detaching also interrupts the live thread in addition to
        // setting stopRequested.
        val viewableThread = this.viewableThread
        if (viewableThread != null && viewableThread.isAlive) {
            viewableThread.stopRequested = true
            this.viewableThread?.interrupt()
            this.viewableThread = null
        }
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Zero old dimensions mean the first size assignment, so no sizeChange event is sent for
        // the initial size.
        if (ow != 0 && oh != 0) {
            // animation size changes handled on animation listeners
            if (isAnimating) {
                return
            }
            // Sizes are sent in dips rounded to whole numbers: 1081 px at density 3.0 is 360.33,
            // sent as 360.
            executeJavascript(
                    "mraid.fireEvent(\'sizeChange\', {"
                            + "\'width\':"
                            + (w / density).roundToLong()
                            + ", \'height\':"
                            + (h / density).roundToLong()
                            + "});"
            )
        }
    }

    override fun onAnimationStart() {
        super.onAnimationStart()
        isAnimating = true
    }

    /**
     * Sends the final size once the animation ends, covering the size changes onSizeChanged
     * skipped while isAnimating was true.
     */
    override fun onAnimationEnd() {
        super.onAnimationEnd()
        isAnimating = false
        val w = this.width
        val h = this.height
        executeJavascript(
                "mraid.fireEvent(\'sizeChange\', {" +
                        "\'width\':" + (w / density).roundToLong() +
                        ", \'height\':" + (h / density).roundToLong() + "});"
        )
    }

    /**
     * Listeners run only when the value differs from the stored one, so repeated equal readings
     * produce no callbacks; the exact double comparison counts 50.0 to 50.0000001 as a change.
     */
    fun setExposedPercentage(exposedPercentage: Double) {
        if (exposedPercentage != this.exposureChangeObservable.exposure) {
            this.exposureChangeObservable.exposure = exposedPercentage
            for (listener in this.exposureChangeObservable.exposureChangeListeners) {
                listener.onExposureChanged(exposedPercentage)
            }
        }
    }

    /**
     * Reads the raw percentage from the current thread's viewability manager, or 0.0 when no
     * thread is set.
     */
    val exposureChange: Double get() {
        val viewableThread = this.viewableThread
        if (viewableThread != null) {
            val viewabilityManager = viewableThread.viewabilityManager
            return viewabilityManager.rawPercentage
        }
        return 0.0
    }

    companion object {
        var sharedCount = 0
    }
}
