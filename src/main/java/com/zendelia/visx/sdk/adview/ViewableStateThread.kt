/*
 * A background thread polls a VisxAdView every 100 ms. It feeds the view's exposure to a
 * ViewabilityManager while the view is visible and tells the view whenever its on-screen state
 * changes. The view and SDK manager are held only weakly, and polling stops once stopRequested is
 * set, the view is collected or a RuntimeException is caught.
 */
package com.zendelia.visx.sdk.adview

import android.graphics.Rect
import android.util.Log
import android.view.View
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.viewability.ViewabilityManager
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.lang.ref.WeakReference

class ViewableStateThread(view: VisxAdView, private val managerRef: WeakReference<VisxAdSDKManager>) : Thread() {


    interface ViewableChangeListener {
        fun onViewableChange(isViewable: Boolean)
    }

    private val adViewRef: WeakReference<VisxAdView> = WeakReference(view)
    val viewabilityManager = ViewabilityManager()
    /**
     * Last state sent to the view; starting false means the first on-screen poll reports true.
     */
    private var viewable = false
    @Volatile
    var stopRequested = false

    @Synchronized
    override fun start() {
        // Clears any earlier stop request so the new loop doesn't end on its first check.
        stopRequested = false
        super.start()
    }

    override fun run() {
        val rect = Rect()
        while (!isInterrupted && !stopRequested && adViewRef.get() != null) {
            try {
                val isVisible = adViewRef.get()?.visibility == View.VISIBLE
                if (isVisible) {
                    viewabilityManager.updateExposure(adViewRef.get()!!)
                }
                // True when any part of the view is visible on screen.
                val currentViewable = adViewRef.get()?.getGlobalVisibleRect(rect)
                if (currentViewable != viewable) {
                    viewable = currentViewable!!
                    adViewRef.get()?.setViewable(viewable)
                }
            } catch (re: RuntimeException) {
                // If the manager is gone, the elvis break leaves the loop without logging.
                VISXLog.log(
                    LogType.CONSOLE_REMOTE_ERROR,
                    TAG,
                    "ViewableStateViolation : ${
                        Log.getStackTraceString(re)
                    }",
                    VisxLogLevel.WARNING,
                    "run", managerRef.get() ?: break
                )
                break
            }
            try {
                sleep(100)
            } catch (ie: InterruptedException) {
                // Report zero exposure to the creative when the polling is interrupted
                managerRef.get()?.adView?.executeJavascript("mraid.exposureChange(0, null, null);")
                // The caught exception clears the interrupt flag, so polling goes on after zero
                // exposure is reported; without a manager, continue skips the log.
                VISXLog.log(
                    LogType.CONSOLE,
                    TAG,
                    "ViewableStateViolation : ${
                        Log.getStackTraceString(ie)
                    }",
                    VisxLogLevel.DEBUG,
                    "run", managerRef.get() ?: continue
                )
            }
        }
    }

    companion object {
        private const val TAG = "ViewableStateThread"
    }
}
