/*
 * Reports a mediation adapter's outcome back to the SDK. An adapter that got this listener in
 * loadAd calls showAd to put its view in the container, and calls onAdLoaded, onAdLoadingFailed
 * and onAdLeftApplication to send events to the trackers. It calls mediationFailWithNoAd to make
 * the manager's backfilling handler start the next adapter.
 */
package com.zendelia.visx.sdk.mediation

import android.util.Log
import android.view.ViewGroup
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.tracker.ActionTracker
import com.zendelia.visx.sdk.adview.tracker.InternalActionTrackerImpl
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel

class VISXMediationEventListener(
    private val internalActionTracker: InternalActionTrackerImpl?,
    private val actionTracker: ActionTracker,
    private val adSdkManager: VisxAdSDKManager,
) {

    /**
     * Read once at construction, so a container the manager gets later is not used here. If it is
     * null, showAd does nothing.
     */
    private val adViewContainer: VisxAdViewContainer? = adSdkManager.visxAdViewContainer

    fun showAd(adView: ViewGroup?) {
        adView?.let {
            adViewContainer?.addCustomView(adView)
        }
    }

    fun onAdLoaded() {
        internalActionTracker?.onAdLoadingFinished(adSdkManager, "Ad successfully loaded through the Mediation Manager SDK.")
    }

    fun onAdLeftApplication() {
        actionTracker.onLandingPageOpened(true)
        internalActionTracker?.onLandingPageOpened(true)
    }

    /**
     * Only reports and logs the failure, passing false as the last flag where the handler's own
     * no-ad report passes true. Moving to the next adapter is left to mediationFailWithNoAd.
     */
    fun onAdLoadingFailed(errorMessage: String, mediationAdapterName: String) {
        internalActionTracker?.onAdLoadingFailed(
            adSdkManager,
            "VIS.X: Mediation was activated, but there is no ad to show.Mediation from : $mediationAdapterName Error Message : $errorMessage",
            VisxError.MEDIATION_NO_AD.code,
            false
        )
        VISXLog.log(
            LogType.CONSOLE,
            "VISXMediationEventListener",
            "Mediation from : $mediationAdapterName Error Message : $errorMessage",
            VisxLogLevel.DEBUG,
            "onAdLoadingFailed()",
            adSdkManager
        )
    }

    /**
     * Moves the manager's handler to its next adapter. Past the last valid adapter, initMediation
     * resets it to 0 and reports that there is no ad.
     */
    fun mediationFailWithNoAd() {
        val backfillingMediationHandler = adSdkManager.backfillingHandler
        // The handler is read from the manager on each call rather than kept here.
        if (backfillingMediationHandler != null) {
            val context = adSdkManager.context
            // Move on to the next mediation adapter of the backfilling response
            backfillingMediationHandler.currentIndex++
            backfillingMediationHandler.initMediation(context)
        } else {
            // Nothing is retried and no no-ad event is sent from this branch.
            Log.w("VISX_SDK --->", " backfillingMediationHandler object is null, cannot call next mediation adapter from backfilling response")
        }

    }
}
