package com.quanorel.sdk

import androidx.recyclerview.widget.RecyclerView
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler

/**
 * Applies the handler's understitial effect on every scroll of the RecyclerView, as the
 * ScrollView listeners of UnderstitialHandler do.
 */
class UnderstitialRecyclerListener(private val handler: UnderstitialHandler) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        handler.applyEffect(handler.understitialType)
    }
}
