/*
 * Carries out the container's Callback events against the shared VisxAdSDKManager. Each override
 * reads or writes manager state (adSize, mraidState, adView), then hands the work on to
 * SizeManager, CloseHandler, the orientation handler or the two trackers. Results land on the
 * manager rather than being returned.
 */
package com.zendelia.visx.sdk.adview.container

import android.provider.Settings
import android.util.Size
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.Util
import com.zendelia.visx.sdk.util.display.SizeManager

class VisxAdViewContainerCallbackImpl(val manager: VisxAdSDKManager) : VisxAdViewContainer.Callback{

    // region >>LOGGING TAGS:

    private val TAG = VisxAdViewContainerCallbackImpl::class.java.simpleName
    private val INTERSTITIAL_ALREADY_CALLED_EVENT = "InterstitialAlreadyCalled"

    // <<region

    override fun onSizeInitialized(width: Int, height: Int) {
        // The measured size is stored on the manager first, because SizeManager.updateLayoutSize
        // receives only the manager.
        manager.adSize = Size(width, height)
        SizeManager.updateLayoutSize(manager)
    }

    override fun onClosed() {
        Util.closeAdView(manager.context, manager.adView!!)
    }

    override fun onDestroy() {
        // Only interstitials move to the MRAID hidden state and report a close to both trackers;
        // every ad, interstitial or not, then stops the manager.
        if (manager.isInterstitial) {
            val mraidState = MraidProperties.State.HIDDEN
            if (manager.adView != null) {
                manager.mraidState = mraidState
                manager.adView?.setState(mraidState)
            }
            manager.actionTracker.onInterstitialClosed()
            manager.internalTracker.onInterstitialClosed()
        }
        manager.stop()
    }

    override fun onCloseExpandedAd() {
        // Leaving the expanded state returns MRAID to default. The manager field and the ad view's
        // state are set together, and only when an ad view exists.
        val mraidState = MraidProperties.State.DEFAULT
        if (manager.adView != null) {
            manager.mraidState = mraidState
            manager.adView?.setState(mraidState)
        }
        // Both ways out of the expanded modal leave the inline close region inactive again.
        CloseHandler.updateCloseRegionActive(manager, false)
        // The host gets its orientation back, as after a resize.
        manager.orientationHandler?.releaseOrientation()

        // Only non-interstitial ads report that the host app resumes once the expanded ad closes.
        if (!manager.isInterstitial) {
            manager.actionTracker.onAdResumeApplication()
            manager.internalTracker.onAdResumeApplication()
        }
    }

    override fun onRotate(orientation: String?) {
        //Calling mraid setCurrentAppOrientation js method.
        manager.adView?.let {
            val orientationString = orientation ?: "none"
            // The lock flag is "0" when the system auto-rotate setting reads 1. It is "1"
            // otherwise, including when the setting is absent and the default 0 is used. For
            // example, with auto-rotate on this runs mraid.setCurrentAppOrientation('portrait',
            // '0').
            val orientationLockString =
                if (Settings.System.getInt(
                        manager.context.contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION,
                        0
                    ) == 1
                ) "0" else "1"
            it.executeJavascript("mraid.setCurrentAppOrientation('$orientationString', '$orientationLockString');")
        }
        //Refreshing the layout size.
        SizeManager.refreshSize(manager)
    }

    override fun interstitialConsumed() {
        VISXLog.log (
            logType = LogType.CONSOLE_REMOTE_LOGGING,
            tag =  TAG,
            message = INTERSTITIAL_ALREADY_CALLED_EVENT,
            VisxLogLevel.WARNING,
            "interstitialConsumed",
            manager
        )
    }
}
