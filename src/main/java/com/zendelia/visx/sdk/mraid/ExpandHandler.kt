/*
 * Moves an ad into the MRAID expanded state and back. expandFromResize first undoes an active
 * resize. Then, on the UI thread, applyExpand checks the container and view, lets the container
 * wrap its content, locks orientation and turns on the close region. It also marks the state
 * EXPANDED, records the container in VisxAdSDKManager.expandViews and starts the modal activity.
 * closeExpand stops a running viewability thread. Then, on the UI thread, collapseExpand sets the
 * state back to DEFAULT, turns the close region off and reports the modal closed. Failures are
 * only logged remotely through reportExpandError.
 */
package com.zendelia.visx.sdk.mraid

import android.view.ViewGroup
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.modal.VisxExpandAdModalActivity
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties

object ExpandHandler {

    private fun applyExpand(manager: VisxAdSDKManager, expandView: VisxAdView?) {
        if (manager.adContainer == null || expandView == null) {
            reportExpandError(manager, "VisxAdContainer and/or VisxAdView are null")
            return
        }
        manager.adContainer?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        manager.adContainer?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        manager.adContainer?.bringToFront()

        expandView.isClickable = true
        expandView.isLongClickable = true

        manager.orientationHandler?.applyOrientation()
        manager.orientationHandler?.let { it.isLocked = true }

        CloseHandler.updateCloseRegionActive(manager, true)

        expandView.setState(MraidProperties.State.EXPANDED)
        manager.mraidState = MraidProperties.State.EXPANDED

        // The container is stored under adUnitId before the modal activity is started with that
        // same adUnitId.
        VisxAdSDKManager.expandViews[manager.adUnitId] = manager.adContainer

        VisxExpandAdModalActivity.start(manager.context, manager.adUnitId)

        manager.actionTracker.onAdLeftApplication()
        manager.internalTracker.onAdLeftApplication()
        VISXLog.log(LogType.REMOTE_LOGGING, ExpandHandler::class.java.simpleName,
            "MraidExpandSuccess", VisxLogLevel.DEBUG, "initExpand", manager)
    }

    fun collapseExpand(manager: VisxAdSDKManager) {
        val expandView = manager.adView
        expandView?.setState(MraidProperties.State.DEFAULT)
        manager.mraidState = MraidProperties.State.DEFAULT
        CloseHandler.updateCloseRegionActive(manager, false)
        manager.notifyModalClosed()
    }

    fun closeExpand(manager: VisxAdSDKManager) {
        val expandView = manager.adView
        if (expandView == null) {
            reportExpandError(manager, "VisxAdSDKManager and/or VisxAdView are null")
            return
        }

        // Only a live thread is asked to stop, interrupted and cleared; a finished one stays
        // referenced.
        expandView.viewableThread?.let { thread ->
            if (thread.isAlive) {
                thread.stopRequested = true
                thread.interrupt()
                expandView.viewableThread = null
            }
        }

        // With no activity, collapseExpand never runs and the state stays as it was.
        manager.activity?.runOnUiThread {
            collapseExpand(manager)
        }
    }

    fun expandFromResize(manager: VisxAdSDKManager, expandView: VisxAdView?, resizeHandler: ResizeHandler?) {
        // restoreOnUiThread is called before applyExpand is queued with runOnUiThread, so a resize
        // layout is taken down before the expand is applied; restoreOnUiThread itself does nothing
        // unless its views and orientation handler are all present.
        if (resizeHandler != null && resizeHandler.isResized) {
            resizeHandler.restoreOnUiThread()
        }
        manager.activity?.runOnUiThread {
            applyExpand(manager, expandView)
        }
    }

    fun reportExpandError(manager: VisxAdSDKManager, message: String) {
        VISXLog.log(LogType.REMOTE_LOGGING, ExpandHandler::class.java.simpleName,
            "MraidExpandFailed Error: " + message,
            VisxLogLevel.NOTICE, "initExpand", manager)
    }
}
