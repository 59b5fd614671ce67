package com.zendelia.visx.sdk.util.display

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler

object ReDraw {
    /**
     * Perform layout pass to set a new width and height to an already existing webView and it's parent.
     * Sets the size of both Webview and Container according to the current width and height of the manager,
     * then optionally updates the UI by invalidating the two views.
     * @param sdkManager the SDK Manager instance
     * @param invalidateViews Do we invalidate View dimensions or not
     * @param updateUnderstitial Do we update Understitial or not
     */
    private fun doRedraw(sdkManager: VisxAdSDKManager, invalidateViews: Boolean, updateUnderstitial: Boolean) {
        // change width and height of webView and its container
        val webView = sdkManager.adView
        val container = sdkManager.adViewContainer

        // Nothing is resized or invalidated unless both views exist.
        if (webView != null && container != null) {
            // The manager's width and height are dp. Both views get the same pixel size, e.g. 300
            // dp at density 3 gives 900 px.
            SizeManager.setViewSize(
                webView,
                DisplayUtil.dipsToPixels(sdkManager.width, sdkManager.context),
                DisplayUtil.dipsToPixels(sdkManager.height, sdkManager.context)
            )

            SizeManager.setViewSize(
                container, DisplayUtil.dipsToPixels(sdkManager.width, sdkManager.context),
                DisplayUtil.dipsToPixels(sdkManager.height, sdkManager.context)
            )

            if (invalidateViews) {
                webView.invalidate()
                container.invalidate()
            }

            // update the understitial
            if (updateUnderstitial) {
                // The understitial is updated first, then any manual understitial timer is
                // cancelled.
                UnderstitialHandler.update(sdkManager)
                sdkManager.manualUnderstitialHandler?.timer?.cancel()
            }
        }

    }

    /**
     * Runs [doRedraw] through the SDK manager, which does the real redraw action.
     */
    fun redraw(sdkManager: VisxAdSDKManager, invalidateViews: Boolean, updateUnderstitial: Boolean) {
        // The views are resized on the UI thread, as Android requires for view changes.
        sdkManager.runOnUiThread {
            doRedraw(sdkManager, invalidateViews, updateUnderstitial)
        }
    }
}
