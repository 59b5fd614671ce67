/*
 * Builds a Runnable that reports an ad as expired. When run, it checks the tracker: only if the
 * ad's size is already known does it log a remote notice and call onAdLoadingFailed with
 * AD_VIEW_EXPIRED. If the size is not known at that moment, running it has no effect.
 */
package com.zendelia.visx.sdk.util

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.tracker.InternalActionTrackerImpl
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel

internal object ExpirationTimeoutUtil {

    var defaultExpiration: Int = -1

    fun createExpirationRunnable(tracker: InternalActionTrackerImpl, manager: VisxAdSDKManager) = Runnable {
        handleExpiredAd(tracker, manager)
    }

    /**
     * The tracker passed in decides whether to report; the failure itself is delivered through the
     * manager's own actionTracker.
     */
    private fun handleExpiredAd(tracker: InternalActionTrackerImpl, manager: VisxAdSDKManager) {
        if (tracker.adSizeKnown) {
            VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "ExpirationTimeoutUtil", "AdViewHasExpired", VisxLogLevel.NOTICE,
                "startExpirationTimeout", manager)
            manager.actionTracker.onAdLoadingFailed(
                manager,
                "VIS.X: Ad has been rendered but impression is already expired. Please make sure to display called ads within expiration timeout. Get in touch with Example Media additional support.",
                VisxError.AD_VIEW_EXPIRED.code,
                true
            )
        }
    }

}
