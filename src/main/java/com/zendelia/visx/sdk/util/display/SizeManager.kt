/*
 * Sizes the ad view and its container for a VisxAdSDKManager, either to the display or to the
 * space the ad may fill. updateLayoutSize works out pixel sizes in the view's current layout
 * params and then hands them to applyLayoutParams on the UI thread, which also sets the container
 * to wrap content through setViewSize. refreshSize covers the full-display cases by running
 * resizeToDisplay on the UI thread, or hides the container when there is no ad view.
 */
package com.zendelia.visx.sdk.util.display

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.mraid.properties.MraidProperties

object SizeManager {
    /**
     * Does nothing unless both adView and adContainer exist, and the container is set to wrap
     * content so it follows the size just given to the view.
     */
    internal fun applyLayoutParams(vasm: VisxAdSDKManager, lp: ViewGroup.LayoutParams?) {
        vasm.adView?.also {
            vasm.adContainer?.run {
                it.layoutParams = lp
                setViewSize(vasm.adContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    internal fun updateLayoutSize(vasm: VisxAdSDKManager) {
        var finalWidth = 0
        var finalHeight = 0

        val lp = vasm.adView?.layoutParams

        // Interstitials take the size of the interstitial rect, and other ads have their dip size
        // converted to pixels and shrunk to fit adSize with the aspect ratio kept.
        if (vasm.isInterstitial) {
            val rect = DisplayUtil.getInterstitialRect(vasm.context)

            lp?.height = rect.height()
            lp?.width = rect.width()
        }
        else {
            val adWidth = DisplayUtil.dipsToPixels(vasm.width, vasm.context)
            val adHeight = DisplayUtil.dipsToPixels(vasm.height, vasm.context)

            var scale = 1.0

            var maxFilledWidth = vasm.adSize.width
            var maxFilledHeight = vasm.adSize.height

            finalWidth = adWidth
            finalHeight = adHeight

            if (adWidth > maxFilledWidth) { // downscale width
                scale = maxFilledWidth.toDouble() / adWidth
                finalWidth = maxFilledWidth
                finalHeight = (adHeight * scale).toInt()
            }

            // Example: an 800x200 px ad with adSize 600x100 is first scaled by 0.75 to 600x150,
            // and heightScale 0.5 is smaller, so the result is 400x100; height only takes over
            // when it needs the stronger shrink.
            val heightScale = maxFilledHeight.toDouble() / adHeight
            if (adHeight > maxFilledHeight && heightScale < scale) { // downscale height
                finalHeight = maxFilledHeight
                finalWidth = (adWidth * heightScale).toInt()
            }

            // The existing params object is changed in place and reaches the view only through
            // applyLayoutParams below.
            lp?.width = finalWidth
            lp?.height = finalHeight
        }

        vasm.runOnUiThread {
            applyLayoutParams(vasm, lp)
        }
    }

    internal fun setViewSize(view: ViewGroup?, width: Int, height: Int) {
        view?.let { v ->
            var lp = v.layoutParams
            // New params are created only for VisxAdView (RelativeLayout params) and the two
            // container types (LinearLayout params), and any other view without params is left as
            // it is.
            if (lp == null && v is VisxAdView) {
                lp = RelativeLayout.LayoutParams(width, height)
            } else if (lp == null && (v is VisxAdViewContainer || v is VisxContainerWrapperView)) {
                lp = LinearLayout.LayoutParams(width, height)
            } else {
                lp?.width = width
                lp?.height = height
            }
            // Assigning the params again, even the same object, makes the view request a new
            // layout.
            lp?.let {
                v.layoutParams = it
            }
        }
    }

    /**
     * The ad view fills the interstitial rect while the container wraps it, and nothing happens
     * when there is no container.
     */
    fun resizeToDisplay(vasm: VisxAdSDKManager) {
        vasm.adContainer?.let {
            setViewSize(vasm.adContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val rect = DisplayUtil.getInterstitialRect(vasm.context)
            setViewSize(vasm.adView, rect.width(), rect.height())
        }
    }

    fun refreshSize(vasm: VisxAdSDKManager) {
        if (vasm.width == 1 || vasm.height == 1 || vasm.mraidState == MraidProperties.State.EXPANDED) {
            /*
             * If width or height is 1 (interstitial) or the mraid state is EXPANDED, resize the ad view to the display.
             * Without an ad view the container is hidden.
             */
            vasm.adView?.let {
                vasm.runOnUiThread {
                    resizeToDisplay(vasm)
                }
            } ?: run {
                vasm.adContainer?.let {
                    it.visibility = View.GONE
                }
            }
        }
    }
}
