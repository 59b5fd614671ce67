/*
 * Implements every ActionTracker callback with an empty body, so an instance accepts all
 * lifecycle, interaction and sticky events and does nothing with them. It can stand wherever an
 * ActionTracker is required but no reaction is wanted. The class is final, so different behaviour
 * needs another implementation.
 */
package com.zendelia.visx.sdk.adview.tracker

import com.zendelia.visx.sdk.VisxAdManager

class IdleActionTracker : ActionTracker {
    override fun onAdRequestStarted(visxAdManager: VisxAdManager) {}
    override fun onAdResponseReceived(visxAdManager: VisxAdManager, price: Double, currency: String) {}
    override fun onAdLoadingStarted(visxAdManager: VisxAdManager) {}
    override fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String) {}
    override fun onAdLoadingFailed(
        visxAdManager: VisxAdManager,
        message: String,
        errorCode: Int,
        isFinal: Boolean
    ) {
    }

    override fun onAdSizeChanged(width: Int, height: Int) {}
    override fun onAdClicked() {}
    override fun onAdLeftApplication() {}
    override fun onAdResumeApplication() {}
    override fun onVideoFinished() {}
    override fun onEffectChange(effect: String) {}
    override fun onAdViewable() {}
    override fun onInterstitialWillBeClosed() {}
    override fun onInterstitialClosed() {}
    override fun onAdClosed() {}
    override fun onLandingPageOpened(inExternalBrowser: Boolean) {}
    /**
     * Still overridden because the deprecated method remains abstract in the interface.
     */
    override fun onLandingPageClosed() {}

    override fun stickyAdOpened(visxAdManager: VisxAdManager) {}
    override fun stickyAdWillBeClosed(visxAdManager: VisxAdManager) {}
    override fun stickyAdClosed(visxAdManager: VisxAdManager) {}
}
