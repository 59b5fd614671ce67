/*
 * Runs once after the anchor view mirror's first layout, when its size is known, then has the
 * handler position the sticky ad.
 */
package com.zendelia.visx.sdk.adview.effect

import android.view.ViewTreeObserver

internal class RedrawUiWithStickyValuesListener(private val handler: StickyHandler) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistering first stops later layout passes from repositioning the ad again.
        handler.anchorViewMirror?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        handler.updateStickyPosition()
    }
}
