/*
 * Declares the callbacks through which ad events are reported: the request, the response with
 * price and currency, loading start, finish and failure, size and effect changes, clicks,
 * interstitial closing, landing pages and sticky ads. Callbacks tied to one load or sticky ad also
 * receive the VisxAdManager.
 */
package com.zendelia.visx.sdk.adview.tracker

import com.zendelia.visx.sdk.VisxAdManager

/**
 * Receives ad lifecycle and interaction events.
 */
interface ActionTracker {
    fun onAdRequestStarted(visxAdManager: VisxAdManager)
    fun onAdResponseReceived(visxAdManager: VisxAdManager, price: Double, currency:String)
    fun onAdLoadingStarted(visxAdManager: VisxAdManager)
    fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String)
    /**
     * InternalActionTrackerImpl passes isFinal false to the publisher's tracker only when it has
     * queued another request.
     */
    fun onAdLoadingFailed(visxAdManager: VisxAdManager, message: String, errorCode: Int, isFinal: Boolean)
    fun onAdSizeChanged(width: Int, height: Int)
    fun onAdClicked()
    fun onAdLeftApplication()
    fun onAdResumeApplication()
    fun onVideoFinished()
    fun onEffectChange(effect: String)
    fun onAdViewable()
    fun onInterstitialWillBeClosed()
    fun onInterstitialClosed()
    fun onAdClosed()
    fun onLandingPageOpened(inExternalBrowser : Boolean)
    @Deprecated(message = "- will be removed in future")
    fun onLandingPageClosed()

    fun stickyAdOpened(visxAdManager: VisxAdManager)
    fun stickyAdWillBeClosed(visxAdManager: VisxAdManager)
    fun stickyAdClosed(visxAdManager: VisxAdManager)

}
