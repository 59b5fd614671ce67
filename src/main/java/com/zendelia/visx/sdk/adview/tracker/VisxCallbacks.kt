package com.zendelia.visx.sdk.adview.tracker

import com.zendelia.visx.sdk.VisxAdManager

/**
 * This abstract class implements the needed methods of the ActionTracker
 * interface.
 * It provides a base implementation, so that you can just override those
 * methods necessary.
 */
abstract class VisxCallbacks : ActionTracker {

    /**
     * Every callback here is empty, so a subclass overrides only the events it needs and the rest
     * are silently ignored.
     */
    override fun onAdRequestStarted(visxAdManager: VisxAdManager) { /* no-op */ }

    override fun onAdResponseReceived(visxAdManager: VisxAdManager, price: Double, currency: String) { /* no-op */ }

    /**
     * Kept only to satisfy the interface; overriding it has no effect on the SDK's own behaviour.
     */
    @Deprecated("- just a signal, no implementation in the SDK")
    override fun onAdLoadingStarted(visxAdManager: VisxAdManager) { /* no-op */ }

    override fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String) { /* no-op */ }

    /**
     * isFinal lets a listener tell a failure that ends this load from one that may still be
     * followed by other events.
     */
    override fun onAdLoadingFailed(visxAdManager: VisxAdManager, message: String, errorCode: Int, isFinal: Boolean) { /* no-op */ }

    override fun onAdSizeChanged(width: Int, height: Int) { /* no-op */ }

    override fun onAdClicked() { /* no-op */ }

    override fun onAdLeftApplication() { /* no-op */ }

    override fun onAdResumeApplication() { /* no-op */ }

    override fun onVideoFinished() { /* no-op */ }

    @Deprecated("This function is deprecated and will be removed in a future version of the VisxSDK.")
    override fun onEffectChange(effect: String) { /* no-op */ }

    override fun onAdViewable() { /* no-op */ }

    override fun onInterstitialWillBeClosed() { /* no-op */ }

    override fun onInterstitialClosed() { /* no-op */ }

    override fun onAdClosed() { /* no-op */ }

    override fun onLandingPageOpened(inExternalBrowser: Boolean) { /* no-op */ }

    override fun onLandingPageClosed() { /* no-op */ }
    /**
     * The sticky callbacks take the manager so one listener can serve several ads.
     */
    override fun stickyAdOpened(visxAdManager: VisxAdManager) { /* no-op */ }

    override fun stickyAdWillBeClosed(visxAdManager: VisxAdManager) { /* no-op */ }

    override fun stickyAdClosed(visxAdManager: VisxAdManager) { /* no-op */ }

}
