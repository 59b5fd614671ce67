/*
 * Closes a manager's ad: closeAd does the interstitial notice and companion release, then posts
 * unloadAd to the UI thread, which clears and hides the views, destroys the web view and reports
 * the close.
 */
package com.zendelia.visx.sdk.mraid

import android.view.View
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.VISXLog

object UnloadHandler {

    private fun VisxAdSDKManager.unloadAd() {
        // All three of adView, adContainer and containerWrapper must be non-null, else nothing is
        // torn down or reported.
        adView?.let { internalAdWebview ->
            adContainer?.let { nonNullContainer ->

                containerWrapper?.let { nonNullContainerWrapper ->

                    if (nonNullContainerWrapper.childCount > 0){
                        nonNullContainerWrapper.removeAllViews()
                    }
                    nonNullContainerWrapper.visibility = View.GONE

                    if (nonNullContainer.childCount > 0){
                        nonNullContainer.removeAllViews()
                    }
                    nonNullContainer.visibility = View.GONE

                    internalAdWebview.loadUrl("about:blank")
                    internalAdWebview.visibility = View.GONE

                    internalAdWebview.destroy()

                    actionTracker.onAdClosed()
                    internalTracker.onAdClosed()
                    notifyModalClosed()
                    // With adView null, a later unloadAd skips all teardown.
                    adView = null
                    isUnloaded = true

                    VISXLog.logInfo("Ad with auid:$adUnitId has been unloaded")
                }
            }
        }

    }

    // Closes the ad and unloads it on the UI thread
    fun closeAd(manager: VisxAdSDKManager) {
        if (manager.isInterstitial) {
            manager.actionTracker.onInterstitialWillBeClosed()
        }
        manager.releaseCompanion()
        // View and WebView calls belong on the UI thread.
        manager.runOnUiThread { manager.unloadAd() }
    }

}
