/*
 * Applies a placement effect that the ad's script requests to a VisxAdSDKManager.
 * setPlacementEffect clears the previous effect and tells the web content which effect is
 * starting. It then checks that the four size strings are integers, stores the viewport size on
 * the manager and branches on the effect name: understitial spellings, sticky, or a default inline
 * redraw. Instance fields remember the last viewport size and effect between calls, so a repeat
 * call with the same values fires a warning instead of size-changed events. A call that passes
 * both checks ends with a success event to the web view, and invalid sizes fire an error instead.
 */
package com.zendelia.visx.sdk.javascriptbridge

import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.Effect
import com.zendelia.visx.sdk.adview.effect.ManualUnderstitialHandler
import com.zendelia.visx.sdk.adview.effect.ManualUnderstitialUpdateTask
import com.zendelia.visx.sdk.adview.effect.StickyHandler
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.util.Convert
import com.zendelia.visx.sdk.util.display.ReDraw
import java.util.Timer

class VisxBridgeHandler {

    /**
     * Last viewport height and width passed to the size-changed trackers; -1 is the starting value
     * before any call.
     */
    var lastHeight = -1
    var lastWidth = -1
    /**
     * Updated only on calls whose size is unchanged, where it decides whether to fire the repeat
     * warning.
     */
    var lastEffect = "none"

    companion object {
        /**
         * Moves the ad view back to y = 0 when the bridge is active and both the manager and its
         * ad view exist; otherwise it only logs a warning.
         */
        @JvmStatic
        fun resetAdPosition(manager: VisxAdSDKManager?, active: Boolean) {
            if (!active || manager == null) {
                Log.w("VISX_SDK --->", "JavaScriptBridge is not active OR visxAdManager for mraid.resetAdPosition() is null")
            } else {
                val webView = manager.adView
                if (webView != null) {
                    webView.y = 0f
                } else {
                    Log.w("VISX_SDK --->", "Reset Ad Position - visxAdView is NULL")
                }
            }
        }
    }

    fun setPlacementEffect(manager: VisxAdSDKManager, effect: String, webViewWidth: String, webViewHeight: String, viewportWidth: String, viewportHeight: String) {
        // Clearing the old effect and calling mraid.initPlacementEffect both happen before
        // validation, so they run even when the sizes turn out invalid.
        Effect.reset(manager)
        manager.adView?.executeJavascript("mraid.initPlacementEffect('$effect');")

        // matches needs the whole string to fit, for example "320" and "-5" pass, while "12.5",
        // "auto" or an empty value fail and lead to the error branch.
        if (webViewWidth.isNotEmpty() && webViewWidth.matches("-?[0-9]\\d*|0".toRegex())
                && webViewHeight.isNotEmpty() && webViewHeight.matches("-?[0-9]\\d*|0".toRegex())
                && viewportWidth.isNotEmpty() && viewportWidth.matches("-?[0-9]\\d*|0".toRegex())
                && viewportHeight.isNotEmpty() && viewportHeight.matches("-?[0-9]\\d*|0".toRegex())) {

            // The viewport size is stored before the max-size check, which reads manager.height
            // and manager.width.
            manager.height = Convert.stringToInt(viewportHeight)
            manager.width = Convert.stringToInt(viewportWidth)

            val viewHeightPx = Convert.stringToInt(viewportHeight)
            val webViewWidthPx = Convert.stringToInt(webViewWidth)

            // Aborts only when both dimensions are too large: with maxWidth 320 and maxHeight 480,
            // a 400x600 viewport returns here, while 400x300 goes on.
            if ((manager.height > manager.bridge.maxHeight || viewHeightPx > manager.bridge.maxHeight) &&
                    (manager.width > manager.bridge.maxWidth || webViewWidthPx > manager.bridge.maxWidth)) {
                VISXLog.log(LogType.REMOTE_LOGGING, "VisxBridgeHandler", "VisxMaxSizeViolation", VisxLogLevel.NOTICE, "visxSetPlacementEffect", manager)
                // On this path the effect is not set, and no success or error event reaches the
                // web view.
                return
            }

            manager.setEffect(effect)
            when (effect) {
                "understitial", "understitial-mini", "understitialMini" ->  {
                    // Handle updated size and position for understitial
                    manager.width = webViewWidthPx
                    // For understitial the manager takes the web view width but keeps the viewport
                    // height before the redraw.
                    manager.height = viewHeightPx
                    ReDraw.redraw(manager, true, false)

                    // If there is no anchor view in tag, reset understitial target to webview using manual handler
                    if (manager.anchorView != null && manager.adContainer != null) {
                        // There is an anchor view in tag, use regular CSS selector to position understitial
                        manager.setupUnderstitial()
                    } else if (manager.adContainer != null) {
                        Log.v("VisxAdSDKManager", "setUniversalAd() -> anchorView is null, initializing Manual Understitial Effect")
                        // The manual handler runs only when effectName is exactly
                        // "understitial-mini". For other understitial spellings, any running
                        // update timer is cancelled.
                        if (manager.effectName == "understitial-mini") {
                            // Creates the manual handler only once and reuses it on later calls.
                            if (manager.manualUnderstitialHandler == null) {
                                manager.manualUnderstitialHandler = ManualUnderstitialHandler()
                            }
                            manager.manualUnderstitialHandler?.let { handler ->
                                ManualUnderstitialHandler.setupView(manager)
                                // Both views are checked again after setupView before the timer
                                // starts.
                                if (manager.adContainer != null && manager.adView != null) {
                                    VISXLog.log(LogType.REMOTE_LOGGING, "ManualUnderstitialHandler", "UnderstitialEffectSuccess", VisxLogLevel.DEBUG, "updateView", manager)
                                    if (handler.timer == null) {
                                        handler.timer = Timer()
                                    }
                                    // Effect.reset dropped any earlier handler, so this is a new
                                    // Timer, running the task every 16 ms (about 60 runs per
                                    // second). The catch below logs a scheduling failure.
                                    try {
                                        // Reposition the understitial roughly once per frame
                                        handler.timer?.scheduleAtFixedRate(ManualUnderstitialUpdateTask(handler, manager), 0L, 16L)
                                    } catch (e: Exception) {
                                        VISXLog.logError("Timer exception: $e")
                                    }
                                } else {
                                    VISXLog.log(LogType.REMOTE_LOGGING, "ManualUnderstitialHandler", "UnderstitialEffectFailed : VisxAdViewContainer and/or VisxAdView is null", VisxLogLevel.NOTICE, "updateView", manager)
                                }
                            }
                        } else {
                            manager.manualUnderstitialHandler?.timer?.cancel()
                        }
                    } else {
                        Log.e("VisxAdSDKManager", "setUniversalAd() -> visxAdViewContainer is null")
                    }
                }
                "sticky" -> {
                    // Creates the sticky handler only once and reuses it on later calls.
                    if (manager.stickyHandler == null) {
                        manager.stickyHandler = StickyHandler(manager)
                    }
                    manager.stickyHandler?.let { stickyHandler ->
                        if (stickyHandler.manager.stickyBottom) {
                            // stickyBottom forces the position to bottom; otherwise the handler's
                            // stored position is left as it is.
                            stickyHandler.getProperties().position = "bottom"
                        }
                        val stickyManager = stickyHandler.manager
                        // Skipped when isStickyOpened is already true or when neither stickyBottom
                        // nor stickyTop is set.
                        if ((stickyManager.stickyBottom || stickyManager.stickyTop) && !stickyManager.isStickyOpened) {
                            // The open is tracked and the inline view is prepared before the null
                            // checks, so both still happen when starting the effect then fails.
                            stickyManager.actionTracker.stickyAdOpened(stickyHandler.manager)
                            stickyHandler.manager.prepareInlineToSticky()
                            if (stickyHandler.adView != null && stickyHandler.adViewContainer != null && stickyHandler.containerWrapper != null) {
                                // Selectors are cleared before startStickyEffect so the ad is no longer
                                // placed by anchor or container.
                                stickyHandler.manager.setAnchorSelector("")
                                stickyHandler.manager.setContainerSelector("")
                                stickyHandler.startStickyEffect()
                            } else {
                                stickyHandler.logFailure("Some or all parameters for initializing Inline to Sticky are null", "initInlineToSticky")
                            }
                        }
                    }
                }
                else -> {
                    // The web view width and viewport height set here are overwritten by the next
                    // two lines, so this branch ends with the viewport size on the manager.
                    manager.width = webViewWidthPx
                    manager.height = viewHeightPx
                    manager.width = Convert.stringToInt(viewportWidth)
                    manager.height = Convert.stringToInt(viewportHeight)
                    ReDraw.redraw(manager, false, true)
                    // Resets the ad view to y = 0 whenever the bridge reports itself active.
                    resetAdPosition(manager, manager.bridge.isActive())
                }
            }

            // Compares the viewport size with the last one seen: after 320x50, a call with 320x100
            // counts as a change and both trackers get (320, 100), while lastEffect stays as it
            // was.
            val currentWidth = Convert.stringToInt(viewportWidth)
            val currentHeight = Convert.stringToInt(viewportHeight)
            var sizeChanged = false
            if (currentWidth != lastWidth || currentHeight != lastHeight) {
                lastWidth = currentWidth
                lastHeight = currentHeight
                sizeChanged = true
            }

            if (sizeChanged) {
                manager.actionTracker.onAdSizeChanged(Convert.stringToInt(viewportWidth), Convert.stringToInt(viewportHeight))
                manager.internalTracker.onAdSizeChanged(Convert.stringToInt(viewportWidth), Convert.stringToInt(viewportHeight))
            } else {
                // With the size unchanged, a new effect name is recorded without any event, and
                // the same size with the same effect fires a warning.
                var effectChanged = false
                if (effect != lastEffect) {
                    lastEffect = effect
                    effectChanged = true
                }

                manager.adView?.let {
                    if (!effectChanged) {
                        it.fireWarning("Size and placement effect same as previous", "mraid.visxSetPlacementEffect()")
                    }
                }
            }

            // Fire success event to webview
            manager.adView?.let { adView ->
                adView.fireEvent("success", hashMapOf("action" to "visxSetPlacementEffect"))
            }
        } else {
            // Reached when any of the four size strings is empty or is not an integer.
            Log.e("VisxBridgeHandler", "visxSetPlacementEffect Some or all of the parameters have null value")
            // Fire the error event to webview
            manager.adView?.fireError("Some parameter data is null", "visxSetPlacementEffect")
        }
    }
}
