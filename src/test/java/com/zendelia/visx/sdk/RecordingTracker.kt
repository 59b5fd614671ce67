/*
 * Implements ActionTracker by turning each callback into a string appended to events, so a test
 * can check a whole callback sequence with one list equality. Arguments that tell calls apart are
 * added after colons, such as price and currency, or error code and finality. The manager argument
 * and the message texts are dropped, so recorded events do not depend on wording.
 */
package com.zendelia.visx.sdk

import com.zendelia.visx.sdk.adview.tracker.ActionTracker

/** A host's tracker that writes down each callback it hears, in order. */
class RecordingTracker : ActionTracker {
    /**
     * Each entry is the callback name, followed for some callbacks by their arguments after
     * colons; for example, a final failure with code 202 is recorded as
     * onAdLoadingFailed:202:true.
     */
    val events = mutableListOf<String>()

    override fun onAdRequestStarted(visxAdManager: VisxAdManager) { events += "onAdRequestStarted" }
    override fun onAdResponseReceived(visxAdManager: VisxAdManager, price: Double, currency: String) { events += "onAdResponseReceived:$price:$currency" }
    override fun onAdLoadingStarted(visxAdManager: VisxAdManager) { events += "onAdLoadingStarted" }
    /**
     * The message is left out, so only the fact that loading finished is compared.
     */
    override fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String) { events += "onAdLoadingFinished" }
    override fun onAdLoadingFailed(visxAdManager: VisxAdManager, message: String, errorCode: Int, isFinal: Boolean) { events += "onAdLoadingFailed:$errorCode:$isFinal" }
    override fun onAdSizeChanged(width: Int, height: Int) { events += "onAdSizeChanged:$width:$height" }
    override fun onAdClicked() { events += "onAdClicked" }
    override fun onAdLeftApplication() { events += "onAdLeftApplication" }
    override fun onAdResumeApplication() { events += "onAdResumeApplication" }
    override fun onVideoFinished() { events += "onVideoFinished" }
    override fun onEffectChange(effect: String) { events += "onEffectChange:$effect" }
    override fun onAdViewable() { events += "onAdViewable" }
    override fun onInterstitialWillBeClosed() { events += "onInterstitialWillBeClosed" }
    override fun onInterstitialClosed() { events += "onInterstitialClosed" }
    override fun onAdClosed() { events += "onAdClosed" }
    override fun onLandingPageOpened(inExternalBrowser: Boolean) { events += "onLandingPageOpened:$inExternalBrowser" }
    @Deprecated(message = "- will be removed in future")
    override fun onLandingPageClosed() { events += "onLandingPageClosed" }
    override fun stickyAdOpened(visxAdManager: VisxAdManager) { events += "stickyAdOpened" }
    override fun stickyAdWillBeClosed(visxAdManager: VisxAdManager) { events += "stickyAdWillBeClosed" }
    override fun stickyAdClosed(visxAdManager: VisxAdManager) { events += "stickyAdClosed" }
}
