/*
 * A transparent RelativeLayout that holds a centred close ImageButton and sits over the top-right
 * corner of an anchor view. The region's visibility (VISIBLE or GONE) and the button's visibility
 * (VISIBLE or INVISIBLE) are set separately. Showing the button also activates the region and
 * raises it above its siblings. A click listener set on the region is passed on to the button as
 * well. The companion builds a separate plain Button with the same drawable, to be placed beside
 * an ad WebView.
 */
package com.zendelia.visx.sdk.mraid.close

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.R
import com.zendelia.visx.sdk.VisxAdSDKManager

class CloseEventRegion(context: Context) : RelativeLayout(context) {

    val closeButton = ImageButton(context)
    /**
     * View id that applyLayout aligns the region to. It is 0 until a caller assigns it.
     */
    var anchorId: Int = 0
    /**
     * Scale factor that CloseHandler multiplies by 50 to size the region. It stays 0 unless
     * assigned.
     */
    var density: Float = 0F

    init {
        initCloseButton()
    }

    fun setCloseButtonVisible(visible: Boolean) {
        // Showing makes the region VISIBLE first, because a visible button inside a GONE parent
        // still would not draw. Hiding only makes the button INVISIBLE and leaves the region's own
        // state as it is.
        if (visible) {
            setCloseRegionActive(true)
            closeButton.visibility = View.VISIBLE
            // Moves the region to the end of its parent's drawing order, so it is drawn on top of
            // the ad.
            bringToFront()
        } else {
            this.closeButton.visibility = View.INVISIBLE
        }
    }

    fun setCloseRegionActive(active: Boolean) {
        // GONE rather than INVISIBLE, so an inactive region takes no layout space and receives no
        // touches.
        visibility = if (active) { View.VISIBLE } else { View.GONE }
    }

    fun applyLayout() {
        // LayoutParams(int, int) takes raw pixels, so this is 24 px on every density.
        val layoutParams = LayoutParams(24,24)

        // These rules pin the region to the anchor's top-right corner. They only work when the
        // parent is a RelativeLayout that contains a view with anchorId.
        layoutParams.addRule(ALIGN_RIGHT, this.anchorId)
        layoutParams.addRule(ALIGN_TOP, this.anchorId)
        this.layoutParams = layoutParams
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // The button handles its own clicks, so without this a tap on the button would not reach
        // the listener set on the region.
        closeButton.setOnClickListener(l)
    }

    private fun initCloseButton() {
        closeButton.setBackgroundColor(Color.TRANSPARENT)
        setBackgroundColor(Color.TRANSPARENT)

        closeButton.setImageResource(R.drawable.ic_grey_close)
        // The button starts hidden until setCloseButtonVisible(true) is called.
        closeButton.visibility = View.INVISIBLE

        val closeButtonParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        closeButtonParams.addRule(CENTER_IN_PARENT, TRUE)
        closeButton.layoutParams = closeButtonParams

        addView(closeButton)
    }

    companion object {
        @JvmField
        var instanceCount = 0

        /**
         * Layout params are set only when the WebView's parent is a RelativeLayout, because
         * ALIGN_TOP and ALIGN_RIGHT refer to a sibling id. The side is 24 scaled by density, for
         * example 24 × 2.75 = 66 px.
         */
        fun createCloseButton(manager: VisxAdSDKManager, adViewToEmbedTo: WebView?): Button {
            return Button(manager.context).apply {
                text = ""
                background = manager.context.getDrawable(R.drawable.ic_grey_close)
                if (adViewToEmbedTo != null && adViewToEmbedTo.parent is RelativeLayout) {
                    val sizeInPixel = (24 * manager.displayDensity).toInt()
                    val params: LayoutParams = LayoutParams(sizeInPixel, sizeInPixel)
                    adViewToEmbedTo.id.let { id ->
                        params.addRule(ALIGN_TOP, id)
                        params.addRule(ALIGN_RIGHT, id)
                    }
                    layoutParams = params
                }
            }
        }
    }
}
