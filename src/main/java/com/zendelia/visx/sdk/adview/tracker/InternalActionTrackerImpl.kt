/*
 * Sits between the SDK's ad server traffic and the publisher's tracker held in
 * manager.actionTracker. handleAdResponse turns a raw response and its content type into one of
 * three outcomes: a failure, a backfilling mediation handler, or stored HTML markup with an ad
 * view setup. The ActionTracker callbacks then log events remotely and forward a subset of them to
 * the publisher. onAdLoadingFinished pushes sizes and the effect name into the MRAID layer,
 * schedules expiry and fills the JSON environment. onAdLoadingFailed runs the retry loop, reading
 * and replacing manager.remainingLoadingTries and manager.pendingRequest.
 */
package com.zendelia.visx.sdk.adview.tracker

import android.util.Log
import com.zendelia.visx.sdk.VisxAdManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.Effect
import com.zendelia.visx.sdk.connection.ServerRequestTask
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mediation.backfilling.BackfillingMediationHandler
import com.zendelia.visx.sdk.mediation.backfilling.BackfillingResponseParser
import com.zendelia.visx.sdk.util.ExpirationTimeoutUtil
import com.zendelia.visx.sdk.util.JSONEnv
import com.zendelia.visx.sdk.util.display.SizeManager
import org.json.JSONException
import org.json.JSONObject

class InternalActionTrackerImpl(val manager: VisxAdSDKManager) : ActionTracker {

    //region Properties
    private val TAG = InternalActionTrackerImpl::class.java.simpleName
    /**
     * Becomes true the first time onAdSizeChanged gets a width and height both above zero; nothing
     * in this class sets it back to false.
     */
    var adSizeKnown = false
    /**
     * Last effect forwarded by onEffectChange, kept so that repeats are dropped.
     */
    private var currentEffect = ""
    //endregion Properties

    private fun logEvent(message : String, methodName : String) {
        // Every event goes through remote console logging at DEBUG level, tagged with the class
        // name and the given method label.
        VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, TAG, message, VisxLogLevel.DEBUG, methodName, manager)
    }


    override fun onAdRequestStarted(visxAdManager: VisxAdManager) {
        // Forwards manager itself rather than the visxAdManager argument, and notifies the
        // publisher before logging.
        manager.actionTracker.onAdRequestStarted(manager)
        logEvent("AdRequestStarted", "onAdRequestStarted()")
    }

    override fun onAdResponseReceived(visxAdManager: VisxAdManager, price: Double, currency: String) {
        // Only logs; the publisher's callback with price and currency is made from
        // handleAdResponse, not here.
        logEvent("Header Bidding - AdResponseReceived", "onAdResponseReceived")
    }

    override fun onAdLoadingStarted(visxAdManager: VisxAdManager) {
        // Passes the received visxAdManager through unchanged and logs nothing.
        manager.actionTracker.onAdLoadingStarted(visxAdManager)
    }

    override fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String) {
        val maxSize = manager.bridge.maxSize

        val bannerHandler = manager.bridge.handler


        // An empty effect name is sent as "none".
        val placementEffect = manager.effectName.ifEmpty { "none" }

        val adWidth = manager.webViewWidth.toString()
        val adHeight = manager.webViewHeight.toString()

        // The web view size is passed twice, filling both pairs of dimensions.
        bannerHandler.setPlacementEffect(
            manager,
            placementEffect,
            adWidth,
            adHeight,
            adWidth,
            adHeight
        )


        // The publisher hears of the finish after the placement effect is set but before the MRAID
        // dimensions, effect, expiry and environment data below.
        manager.actionTracker.onAdLoadingFinished(visxAdManager, message)


        val bannerWebView = manager.adView

        // Both the container and the ad view must exist, otherwise the MRAID dimensions are
        // skipped; the container size strings are read only inside this guard.
        if (manager.adContainer != null && bannerWebView != null) {
            val webViewWidth = manager.webViewWidth.toString()
            val webViewHeight = manager.webViewHeight.toString()
            val viewportWidth = manager.adContainer?.width.toString()
            val viewportHeight = manager.adContainer?.height.toString()

            // A web view of 1 px or less on either side uses the container as viewport. For
            // example, 320x50 sends (320, 50, 320, 50), while 1x1 in a 360x640 container sends (1,
            // 1, 360, 640).
            if (manager.webViewHeight > 1 && manager.webViewWidth > 1) {
                bannerWebView.executeJavascript(
                    "mraid.initPlacementDimensions(" +
                            webViewWidth +
                            ", " +
                            webViewHeight +
                            ", " +
                            webViewWidth +
                            ", " +
                            webViewHeight +
                            ");"
                )
            } else {
                bannerWebView.executeJavascript(
                    "mraid.initPlacementDimensions(" +
                            webViewWidth +
                            ", " +
                            webViewHeight +
                            ", " +
                            viewportWidth +
                            ", " +
                            viewportHeight +
                            ");"
                )
            }
        }


        val effectWebView = manager.adView
        if (manager.adContainer != null && effectWebView != null) {
            val effectName = manager.effectName.ifEmpty { "none" }

            // The effect name goes between single quotes in the script, with the same "none"
            // fallback as above.
            effectWebView.executeJavascript("mraid.initPlacementEffect('$effectName');")
        }

        logEvent("AdLoadingFinished", "onAdLoadingFinished()")

        // Expiry is 1800 s for interstitials and 900 s otherwise. For example, 900 * 1000 = 900000
        // ms.
        val secondsTillExpiration = if (manager.isInterstitial) 1800L else 900L

        // The expiry runnable is posted on manager.delayHandler, not the mainHandler used for
        // retries, and receives this tracker and the manager.
        manager.delayHandler.postDelayed(ExpirationTimeoutUtil.createExpirationRunnable(this, manager), secondsTillExpiration * 1000)

        // The user agent is recorded as an empty string when the ad view or its settings are null.
        manager.jsonEnv.put(JSONEnv.Category.DEVICE, "userAgent", manager.adView?.settings?.userAgentString ?: "")
        // Records the simple class name of the view holding the wrapper; if the wrapper or its
        // parent is null, the stored text is "null".
        val publisherAdContainer = manager.containerWrapper?.getParent()?.javaClass?.simpleName
        manager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "publisherAdContainer", publisherAdContainer.toString())
        val maxSizeObject = JSONObject()
        maxSizeObject.put("width", manager.bridge.maxWidth)
        maxSizeObject.put("height", manager.bridge.maxHeight)
        // The maximum size is stored as a nested JSON object with the bridge's width and height.
        manager.jsonEnv.put(JSONEnv.Category.CREATIVE, "maxSize", maxSizeObject)

        // Trigger a scroll update to set the initial effect state
        Effect.scrollForEffectUpdate(manager.anchorView);

        // Runs last, so the modal appears only after all setup above; fullscreen interstitials
        // skip it.
        if (manager.isInterstitial && !manager.isFullscreen) {
            manager.showModalInterstitial()
        }

    }

    /**
     * remainingLoadingTries counts the tries left. Each failure uses one. At 0 or below, or when
     * isFinal, the failure is reported as final and no retry is queued. Otherwise a new request runs after
     * 1000 ms and the publisher gets isFinal = false. For example, starting at 3: failures 1 and 2
     * retry, and failure 3 stops.
     */
    override fun onAdLoadingFailed(visxAdManager: VisxAdManager, message: String, errorCode: Int, isFinal: Boolean) {
        val failureErrorMessage = " Error message: $message"

        // Cancelling any queued request first keeps at most one retry pending on mainHandler.
        if (manager.pendingRequest != null) {
            manager.mainHandler.removeCallbacks(manager.pendingRequest!!)
        }
        // The container wrapper is collapsed to 0x0 on every failure, final or not.
        SizeManager.setViewSize(manager.containerWrapper, 0, 0)

        if(manager.isInterstitial) {
            // Only interstitials record the failure on the manager, and the flag is not cleared
            // here.
            manager.isLoadFailed = true
        }
        // The try is consumed before isFinal is checked, so a final failure also lowers the count.
        manager.remainingLoadingTries--
        if (manager.remainingLoadingTries <= 0) {
            manager.actionTracker.onAdLoadingFailed(manager, failureErrorMessage, errorCode, true)
            logEvent("AdLoadingFailed Maximum number of request tries exceeded, aborting. $failureErrorMessage", "onAdLoadingFailed")
            return
        }

        if (isFinal) {
            manager.actionTracker.onAdLoadingFailed(manager, failureErrorMessage, errorCode, true)
            logEvent("AdLoadingFailed Additional info: $failureErrorMessage", "onAdLoadingFailed")
            return
        }

        Log.e("VISX-SDK", "Failed to load ad, waiting to start next try in 1 seconds.$failureErrorMessage")
        manager.pendingRequest = ServerRequestTask(manager)
        // The new task is stored in pendingRequest so that the next failure can cancel it; the
        // publisher is told afterwards with isFinal false.
        manager.mainHandler.postDelayed(manager.pendingRequest!!, 1000)
        manager.actionTracker.onAdLoadingFailed(manager, failureErrorMessage, errorCode, false)
        logEvent("AdLoadingFailed Additional info: $failureErrorMessage", "onAdLoadingFailed")

    }

    override fun onAdSizeChanged(width: Int, height: Int) {
        // A zero or negative side leaves adSizeKnown unchanged, but the size is still logged.
        if(height > 0 && width > 0) {
            adSizeKnown = true
        }
        logEvent("SizeChange $width:$height", "onAdSizeChanged")
    }

    override fun onAdClicked() {
       logEvent("AdClicked", "onAdClicked")
    }

    override fun onAdLeftApplication() {
        logEvent("AdLeftApplication", "onAdLeftApplication")
    }

    override fun onVideoFinished() {
        logEvent("VideoFinished", "onVideoFinished")
    }

    override fun onEffectChange(effect: String) {
        // Empty effects and repeats are dropped. For example, the sequence "a", "a", "b" forwards
        // and logs "a" once and then "b".
        if (effect.isNotEmpty() && !effect.equals(this.currentEffect)) {
            this.currentEffect = effect
            manager.actionTracker.onEffectChange(effect)
            logEvent("EffectChange: $effect", "onEffectChange")
        }
    }

    override fun onAdViewable() {
        // Forwarded to the publisher without logging.
        manager.actionTracker.onAdViewable()
    }

    override fun onInterstitialWillBeClosed() {
        logEvent("InterstitialWillBeClosed", "onInterstitialWillBeClosed")
    }

    override fun onInterstitialClosed() {
       logEvent("InterstitialClosed", "onInterstitialClosed")
    }

    override fun onAdClosed() {
        logEvent("AdClosed", "onAdClosed")

        // For interstitials, closing also reports a resume of the application, which here only
        // logs.
        if (manager.isInterstitial) {
            onAdResumeApplication()
        }
    }

    override fun onLandingPageOpened(inExternalBrowser: Boolean) {
        logEvent("LandingPageOpened", "onLandingPageOpened")
    }

    /**
     * Landing page close and the three sticky callbacks below neither log nor forward.
     */
    override fun onLandingPageClosed() {
    }

    override fun stickyAdOpened(visxAdManager: VisxAdManager) {
    }

    override fun stickyAdWillBeClosed(visxAdManager: VisxAdManager) {
    }

    override fun stickyAdClosed(visxAdManager: VisxAdManager) {
    }

    override fun onAdResumeApplication() {
        logEvent("AdResumeApplication", "onAdResumeApplication")
    }


    /**
     * Chooses a branch by response and exact content type: null and empty responses are retryable
     * failures, JSON may start backfilling mediation, HTML is stored and rendered, and any other
     * type is a final failure. For example, "application/json; charset=utf-8" matches neither
     * string and ends as a final failure.
     */
    fun handleAdResponse(response: String?, contentType: String) {

        if (response == null) {
            val message =
                "VIS.X: Ad was requested, but server has responded with HTTP Status Code 5xx. Try again later. Additional info: Ad server response null"
            // isFinal false lets onAdLoadingFailed queue another request while tries remain.
            onAdLoadingFailed(manager, message, VisxError.AD_REQUEST_SERVER_ISSUE.code, false)
            VISXLog.log(LogType.CONSOLE, TAG, message, VisxLogLevel.INFO, "onAdResponseReceived", manager)
            return
        }

        if (response.isEmpty()) {
            val message = "VIS.X: There is no ad to show."
            // An empty body means no ad and is also retryable, with the NO_AD code.
            onAdLoadingFailed(manager, message, VisxError.NO_AD.code, false)
            VISXLog.log(LogType.CONSOLE, TAG, message, VisxLogLevel.DEBUG, "onAdResponseReceived", manager)
            return
        }

        if(contentType.equals("application/json")) {
            try {
                val backfillingResponse = BackfillingResponseParser.parseResponse(response)
                val adapters = backfillingResponse.mediations
                // Only a non-empty mediation list replaces the current ad: the container is
                // cleared and the bridge destroyed before the handler is built with both trackers.
                // A null or empty list, or a JSONException, returns without any callback.
                if (adapters != null && !adapters.isEmpty()) {
                    manager.adContainer?.removeAllViews()
                    manager.bridge.destroy()
                    manager.backfillingHandler = BackfillingMediationHandler(
                        backfillingResponse,
                        manager,
                        manager.internalTracker,
                        manager.actionTracker
                    )
                }
            } catch (jsonException: JSONException) {
                jsonException.printStackTrace()
            }
            return
        }

        if(contentType.equals("text/html")) {
            // While a sticky ad is open, the markup is stored and the response reported, but
            // setupAdView is not called.
            if (manager.isStickyOpened) {
                manager.markupHtml = response
                manager.actionTracker.onAdResponseReceived(
                    manager,
                    manager.headerBiddingHandler?.let {
                        // Price is NaN when there is no header bidding handler. Currency falls
                        // back to "EUR" when the handler is missing or bidCurrency is empty.
                        if (!it.bidPrice.isNaN()) it.bidPrice else Double.NaN
                    } ?: Double.NaN,
                    manager.headerBiddingHandler?.let { it.bidCurrency.ifEmpty { "EUR" } } ?: "EUR"
                )

                // Without a header bidding handler the logged price reads "null".
                logEvent("AdResponseReceived VIS.X SDK HeaderBidding enabled with price: " + manager.headerBiddingHandler?.let {
                    if (!it.bidPrice.isNaN()) it.bidPrice else Double.NaN
                } + " currency: ", "onAdResponseReceived")

            } else {
                // Outside sticky mode the publisher is notified and the event logged before the
                // markup is stored and the view set up.
                manager.actionTracker.onAdResponseReceived(
                    manager,
                    manager.headerBiddingHandler?.let {
                        if (!it.bidPrice.isNaN()) it.bidPrice else Double.NaN
                    } ?: Double.NaN,
                    manager.headerBiddingHandler?.let { it.bidCurrency.ifEmpty { "EUR" } } ?: "EUR"
                )
                logEvent("AdResponseReceived", "onAdResponseReceived")
                manager.markupHtml = response
                // The ad view is set up only once adSize is known. Errors and exceptions are both
                // caught, logged remotely and reported as a final rendering failure (400).
                if (manager.adSize != null) {
                    try {
                        manager.setupAdView()
                    } catch (e: Error) {
                        val stackTrace = Log.getStackTraceString(e)
                        VISXLog.log(
                            LogType.CONSOLE_REMOTE_LOGGING,
                            TAG,
                            "AdViewFailedWithException : $stackTrace",
                            VisxLogLevel.WARNING,
                            "initRenderAd",
                            manager
                        )
                        // A rendering failure is final, so no retry is queued, but through
                        // onAdLoadingFailed it still consumes a try and collapses the container.
                        onAdLoadingFailed(manager, "VIS.X: Rendering failed with an exception. $stackTrace", VisxError.AD_RENDERING_EXCEPTION.code, true)
                    } catch (e: Exception) {
                        val stackTrace = Log.getStackTraceString(e)
                        VISXLog.log(
                            LogType.CONSOLE_REMOTE_LOGGING,
                            TAG,
                            "AdViewFailedWithException : $stackTrace",
                            VisxLogLevel.WARNING,
                            "initRenderAd",
                            manager
                        )
                        onAdLoadingFailed(manager, "VIS.X: Rendering failed with an exception. $stackTrace", VisxError.AD_RENDERING_EXCEPTION.code, true)
                    }
                }
            }
            return
        }

        val message =
            "VIS.X: Ad response has failed due to an exception. See stack trace for additional information. VIS.X SDK Content type of the response not recognized"
        // Any other content type ends loading with a final failure and no retry.
        onAdLoadingFailed(
            manager,
            message,
            VisxError.AD_RESPONSE_EXCEPTION.code,
            true
        )
    }

}
