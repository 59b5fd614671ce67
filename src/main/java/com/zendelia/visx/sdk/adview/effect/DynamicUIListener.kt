package com.zendelia.visx.sdk.adview.effect

import android.view.View
import android.view.ViewTreeObserver

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.util.display.DisplayUtil

class DynamicUIListener(
    val view: View,
    val manager: VisxAdSDKManager,
    val handler: DynamicViewHandler
): ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // If the observed view is gone from the view hierarchy, only perform a scroll update
        // for the effect.
        if (view.visibility == View.GONE) {
            Effect.scrollForEffectUpdate(manager.anchorView)
            return
        }

        // Capture initial height only once the view has drawn with valid height
        if (view.height > 0 && handler.initialHeight == -1) {
            handler.initialHeight = view.height
            handler.lastHeight = view.height
        }

        // Update current height from the view
        handler.currentHeight = view.height

        // If height has changed since the last known height
        if (handler.hasHeightChanged()) {
            // Update last known height
            handler.lastHeight = handler.currentHeight

            // Recalculate the visible area and apply it to the ad container
            manager.anchorView?.let { anchor ->
                val visibleRect = DisplayUtil.getVisibleRect(anchor)
                // The understitial bounds follow the anchor's visible rectangle. Nothing is
                // applied when the anchor, container or understitial handler is null.
                manager.adContainer.understitialHandler?.apply {
                    viewTop = visibleRect.top
                    viewBottom = visibleRect.bottom
                }
            }

            // Trigger update effect
            Effect.scrollForEffectUpdate(manager.anchorView)
        }
    }
}
