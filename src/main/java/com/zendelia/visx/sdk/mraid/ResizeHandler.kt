package com.zendelia.visx.sdk.mraid

import android.graphics.Rect
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.close.CloseEventRegion
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.display.SizeManager
import kotlin.math.roundToInt

/**
 * Handles the MRAID resize command. Moves the [VisxAdViewContainer] into a
 * [RelativeLayout] attached to the window's decor view, adds a "close" button
 * and restores the original layout hierarchy afterwards.
 */
class ResizeHandler(
    val manager: VisxAdSDKManager,
    var resizeProperties: MraidProperties.ResizeProperties
) {
    /**
     * These views are captured once at construction. Later changes on the manager are not seen by
     * this handler.
     */
    private val adView: VisxAdView? = manager.adView
    private val adViewContainer: VisxAdViewContainer? = manager.visxAdViewContainer
    private val wrapperView: VisxContainerWrapperView? = manager.containerWrapper

    private var resizeLayout: RelativeLayout? = null
    private var rootView: ViewGroup? = null
    /**
     * True between performResize and restoreDefaultState. It gates re-parenting, so a repeated
     * resize only moves and resizes the container.
     */
    var isResized: Boolean = false

    private var resizeWidth = 0
    private var resizeHeight = 0
    private var offsetX = 0
    private var offsetY = 0
    private val screenLocation = intArrayOf(0, 0)
    private var posX = 0
    private var posY = 0
    private var statusBarHeight = 0
    private var screenWidth = 0
    private var screenHeight = 0

    fun resizeOnUiThread() {
        if (wrapperView != null && adViewContainer != null) {
            manager.activity?.runOnUiThread { performResize(this) }
        }
    }

    fun restoreOnUiThread() {
        // resizeLayout is set only by performResize, so a restore before any resize does nothing.
        if (manager.orientationHandler != null && adViewContainer != null && resizeLayout != null && adView != null && wrapperView != null) {
            manager.activity?.runOnUiThread { restoreDefaultState(this) }
        }
    }

    fun applyResize() {
        // Rounded as DisplayUtil.dipsToPixels does: at 2.625 a width of 320 gives 840 px.
        val density = manager.displayDensity

        // Entries in ResizeProperties are without consideration of device
        // density so convert them accordingly
        resizeWidth = (resizeProperties.width * density).roundToInt()
        resizeHeight = (resizeProperties.height * density).roundToInt()
        offsetX = (resizeProperties.offsetX * density).roundToInt()
        offsetY = (resizeProperties.offsetY * density).roundToInt()

        adViewContainer?.getLocationOnScreen(screenLocation)
        // Offsets are relative to the container's current screen position. With offsetX 10,
        // density 2 and the container at x 100, posX is 120.
        posX = offsetX + screenLocation[0]
        posY = offsetY + screenLocation[1]

        val frame = Rect()
        manager.activity?.window?.decorView?.getWindowVisibleDisplayFrame(frame)
        // The status bar height comes from the visible frame's top. When the top is 0, the
        // previous value (initially 0) is kept.
        if (frame.top != 0) {
            val statFrame = Rect()
            manager.activity?.window?.decorView?.getWindowVisibleDisplayFrame(statFrame)
            statusBarHeight = statFrame.top
        }
        screenWidth = manager.context.resources?.displayMetrics?.widthPixels ?: 0
        screenHeight = manager.context.resources?.displayMetrics?.heightPixels ?: 0

        // Worked example of the clamp: with screenWidth 1080, resizeWidth 600 and posX 700, posX
        // shifts by 220 to 480, so the right edge sits at 1080.
        if (resizeWidth <= screenWidth && resizeHeight <= screenHeight) {
            // Move the resized ad back inside the screen where it would cross an edge
            // if posX < 0 posX = 0
            if (posX < 0) posX = 0
            else if (posX + resizeWidth > screenWidth) posX -= (posX + resizeWidth - screenWidth)

            // if posY < statusBarHeight posY = statusBarHeight
            if (posY < statusBarHeight) posY = statusBarHeight
            else if (posY + resizeHeight > screenHeight) posY -= (posY + resizeHeight - screenHeight)

            // Check if resized view containing close button is totally on-screen, including the close button
            val maxWidth = posX + resizeWidth
            val maxHeight = posY + resizeHeight
            if (maxWidth <= screenWidth) {
                if (maxHeight <= screenHeight) {
                    manager.releaseCompanion()
                    // The view change is only posted, so the RESIZED state below may be set before
                    // it runs when called off the UI thread.
                    resizeOnUiThread()
                    adView?.let {
                        it.setState(MraidProperties.State.RESIZED)
                        manager.mraidState = MraidProperties.State.RESIZED
                    }
                    VISXLog.log(
                        LogType.REMOTE_LOGGING,
                        ResizeHandler::class.java.simpleName,
                        "MraidResizeSuccess",
                        VisxLogLevel.DEBUG,
                        "initResize", manager
                    )
                } else reportResizeError("The given resize dimensions put the view partially off-screen on Y axis.")
            } else reportResizeError("The given resize dimensions put the view partially off-screen on X axis.")
        } else reportResizeError("The given resize dimensions are larger than the screen.")
    }

    /**
     * The error goes both to the ad and to the remote log. Nothing is moved and isResized is
     * unchanged.
     */
    private fun reportResizeError(message: String) {
        adView?.fireError(message, "initResize")
        VISXLog.log(
            LogType.REMOTE_LOGGING,
            ResizeHandler::class.java.simpleName,
            "MraidExpandFailed Error: " + message,
            VisxLogLevel.NOTICE,
            "initResize", manager
        )
    }

    private fun createCloseButton(): Button {
        val closeButton = CloseEventRegion.createCloseButton(manager, adView)
        // Clicking "close" restores the ad to its default state
        closeButton.setOnClickListener { restoreOnUiThread() }
        return closeButton
    }

    companion object {
        private fun performResize(handler: ResizeHandler) {
            // Only the first resize re-parents the container. Later ones only update position and
            // size.
            if (!handler.isResized) {
                // View hierarchy needs to be changed in order to make the resize
                // outside ad view boundaries possible. First create a new layout
                // and attach it to rootView. WebView object will be inside this
                // layout.
                handler.rootView = handler.manager.activity?.window?.decorView as ViewGroup
                handler.resizeLayout = RelativeLayout(handler.manager.context)
                val resizeLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )

                // If there is a status bar on top of the screen, resize layout must
                // be below this bar
                val frame = Rect()
                handler.manager.activity?.window?.decorView?.getWindowVisibleDisplayFrame(frame)
                if (frame.top != 0) resizeLayoutParams.setMargins(0, handler.statusBarHeight, 0, 0)
                handler.resizeLayout?.layoutParams = resizeLayoutParams
                handler.rootView?.addView(handler.resizeLayout)
                // A view can have only one parent, so the container must leave the wrapper before
                // resizeLayout.addView below.
                handler.wrapperView?.removeView(handler.adViewContainer)
            }

            handler.adViewContainer?.x = handler.posX.toFloat()
            // resizeLayout is pushed down by statusBarHeight, and posY is a screen coordinate.
            // With posY 200 and a status bar of 63, y is 137.
            handler.adViewContainer?.y = (handler.posY - handler.statusBarHeight).toFloat()
            SizeManager.setViewSize(
                handler.adViewContainer, handler.resizeWidth, handler.resizeHeight
            )
            if (!handler.isResized) {
                handler.resizeLayout?.addView(handler.adViewContainer)
                // The close button lives inside the container, and removeAllViews in
                // restoreDefaultState drops it again.
                handler.adViewContainer?.addView(handler.createCloseButton())
            }
            handler.isResized = true
        }

        private fun restoreDefaultState(handler: ResizeHandler) {
            handler.manager.orientationHandler?.releaseOrientation()

            CloseHandler.updateCloseRegionActive(handler.manager, false)

            handler.resizeLayout?.removeView(handler.adViewContainer)
            handler.rootView?.removeView(handler.resizeLayout)

            // The container wraps the ad view again, as before the resize. A 0x0 size would count
            // as a close in VisxAdViewContainer.onSizeChanged and hide the ad.
            SizeManager.setViewSize(handler.adViewContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Remove closable view container from canvas view
            handler.adViewContainer?.removeAllViews()

            // Set default view region and anchor position
            handler.adViewContainer?.y = 0f
            handler.adViewContainer?.x = 0f

            // Add ad view and container back to wrapper view
            handler.adViewContainer?.addView(handler.adView)

            // Wrapper slot rules: with two children the container goes at index 1. With one child
            // it goes after a child with id 10001 and before any other. With none, it is appended.
            val wrapper = handler.wrapperView
            if (wrapper != null) {
                val container = handler.adViewContainer
                if (wrapper.childCount > 0) {
                    if (wrapper.childCount == 2) wrapper.addView(container, 1)
                    else if (wrapper.childCount == 1) {
                        if (wrapper.getChildAt(0).id == 10001) wrapper.addView(container)
                        else wrapper.addView(container, 0)
                    }
                } else wrapper.addView(container)
            }

            // Set ad state and notify ad
            handler.adView?.setState(MraidProperties.State.DEFAULT)
            handler.manager.mraidState = MraidProperties.State.DEFAULT
            // Reset so the next resize re-parents the container again.
            handler.isResized = false
        }
    }
}
