package com.zendelia.visx.sdk.adview.effect

import android.view.View
import com.zendelia.visx.sdk.VisxAdSDKManager

/**
 * Shared steps of the placement effects: resetting the current effect and nudging the anchor so
 * the scroll listeners of the effect run.
 */
object Effect {

    /**
     * Clears what the current effect left behind before a new one is applied.
     */
    fun reset(manager: VisxAdSDKManager) {
        // A cancelled Timer cannot be scheduled again, so the manual understitial handler is
        // dropped with its timer and a new one is built for the next understitial.
        manager.manualUnderstitialHandler?.timer?.cancel()
        manager.manualUnderstitialHandler = null
        // An understitial stops following the host's scrolling, and a new one is attached afresh.
        manager.adContainer.understitialHandler?.disableUndestitalEffect(manager.anchorView)
        manager.adContainer.understitialHandler = null
        // The effects move the ad view inside its container; it starts again at the top.
        manager.adView?.y = 0f
    }

    /**
     * A one-pixel scroll triggers a scroll change, so the effect's scroll listeners see the current
     * layout without waiting for user input. A null view does nothing.
     */
    fun scrollForEffectUpdate(view: View?) {
        view?.scrollBy(0, 1)
    }
}
