package com.zendelia.visx.sdk.util.omsdk

import android.view.View
import android.view.ViewTreeObserver
import com.iab.omid.library.yoc.adsession.AdSession
import com.iab.omid.library.yoc.adsession.FriendlyObstructionPurpose

/**
 * This listener is added to the ViewTreeObserver and registers the view as a friendly obstruction
 * on each global layout. Once the view has a non-zero size, it removes itself from the ViewTreeObserver.
 */
class ObstructionLayoutListener(
    val view: View,
    val adSession: AdSession?,
    val purpose: FriendlyObstructionPurpose,
    val detailReason: String?
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The view is registered again on every layout pass until both of its sides are non-zero. With
     * no session, nothing is registered, but the listener is still removed once the view has a
     * size.
     */
    override fun onGlobalLayout() {
        adSession?.addFriendlyObstruction(view, purpose, detailReason)
        if (view.width > 0 && view.height > 0) {
            view.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        }
    }
}
