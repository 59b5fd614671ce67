package com.zendelia.visx.sdk.adview.effect

import android.view.View

/**
 * Holds the height state and layout listener for one observed view. A height of -1 means it has
 * not been captured yet.
 */
class DynamicViewHandler {

    // Initial height, captured once the view has a valid height
    var initialHeight = -1

    // Last known height (after change is detected)
    var lastHeight = -1

    // Current height (updated on each global layout event)
    var currentHeight = -1

    // Reference to the observed view
    var view: View? = null

    // Listener attached to the view tree to detect layout changes
    var listener: DynamicUIListener? = null

    /**
     * Check if the current height of the observed view is different from the last stored height.
     *
     * @return true if the height has changed
     */
    fun hasHeightChanged(): Boolean {
        return currentHeight != lastHeight
    }

    /**
     * Resets the height values and removes the global layout listener from the view tree observer.
     * Should be called to clean up resources when no longer needed.
     */
    fun release() {
        // Reset heights
        currentHeight = 0
        // After release both heights are 0, so hasHeightChanged() stays false until currentHeight
        // is written again.
        lastHeight = 0

        // Remove listener from view tree observer if both are available
        val view = this.view
        val listener = this.listener
        // The listener is detached only when both references are set, but both references are
        // cleared below either way.
        if (view != null && listener != null) {
            view.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }

        // Nullify references
        this.view = null
        this.listener = null
    }
}
