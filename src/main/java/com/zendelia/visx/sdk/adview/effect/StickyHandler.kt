package com.zendelia.visx.sdk.adview.effect

import android.content.res.Configuration
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.iab.omid.library.yoc.adsession.FriendlyObstructionPurpose
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.close.CloseEventRegion
import com.zendelia.visx.sdk.util.display.DisplayUtil
import com.zendelia.visx.sdk.util.display.SizeManager
import com.zendelia.visx.sdk.util.omsdk.OMSDKUtil
import kotlin.math.ceil

/**
 * Handles the behaviour for ads which are set to sticky or inline-to-sticky (mode).
 *
 */
internal class StickyHandler(val manager: VisxAdSDKManager) {
    var adView: VisxAdView? = null
    var adViewContainer: VisxAdViewContainer? = null
    var containerWrapper: VisxContainerWrapperView? = null

    private var adHeight = 0
    private var adWidth = 0

    lateinit var closeButton: Button
    var anchorViewMirror: RelativeLayout? = null
    var decorView: ViewGroup? = null
    private lateinit var properties: StickyProperties

    // Set to false once the sticky ad gets closed or hidden.
    var stickyVisible = false

    // True while the ad container is shown in the sticky layout.
    var stickyActive = false

    // Sticky position that decides when the sticky ad gets hidden on scroll.
    var stickyPosition: String? = null

    // Listener registered on the anchor view's ViewTreeObserver
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * initViews must run first: initCloseButton reads adView, and the size fields must be set
     * before any sticky layout uses them.
     */
    init {
        initViews()
        initProperties()
        initCloseButton()
        if (manager.isInlineToSticky()) {
            registerScrollListener()
        }
        stickyPosition = "auto"
    }

    /**
     * Registers the scroll change listener on the anchor view.
     *
     */
    private fun registerScrollListener() {
        // The listener is kept in a field so that unregisterScrollListener can remove this same
        // instance.
        scrollListener = ViewTreeObserver.OnScrollChangedListener { onScrollChanged() }
        manager.anchorView?.viewTreeObserver?.addOnScrollChangedListener(scrollListener)
    }

    /**
     * Unregister scroll change listener.
     *
     */
    fun unregisterScrollListener() {
        // Only inline-to-sticky ads register the listener, so for other modes this field is null
        // and nothing is removed.
        if (scrollListener != null) {
            manager.anchorView?.viewTreeObserver?.removeOnScrollChangedListener(scrollListener)
        }
    }

    /**
     * Scroll change listener for anchor view.
     *
     */
    private fun onScrollChanged() {
        val containerRect = Rect()
        manager.anchorView?.getHitRect(containerRect)

        if (containerWrapper?.getLocalVisibleRect(containerRect) == true) {
            val adContainerLocation = IntArray(2)
            val inlineAdLocation = IntArray(2)
            containerWrapper?.getLocationOnScreen(adContainerLocation)
            adViewContainer?.getLocationOnScreen(inlineAdLocation)

            var shouldAdContainerBeHidden = false

            // ************************** CASE 1 **************************
            // Sticky position top:
            // If the top position of the container wrapper (plus the navigation bar height) reaches the height
            // of the ad container, then the sticky ad should vanish.
            if (stickyActive && stickyPosition == "top") {
                val resources = manager.getContext().resources
                val resourceId = if ((resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    "navigation_bar_height"
                } else {
                    "navigation_bar_height_landscape"
                }
                // getIdentifier returns 0 when the platform has no such dimen, so the height then
                // falls back to 0.
                val id = resources.getIdentifier(
                    resourceId,
                    "dimen",
                    "android"
                )

                val navigationBarHeight = if (id > 0) {
                    // `Resources.getDimensionPixelSize`: Gets the value of a dimension resource (= always in pixel), scaled for display according to the current DisplayMetrics.
                    resources.getDimensionPixelSize(id)
                } else {
                    0
                }

                // Convert here to px
                val containerTopPosition = adContainerLocation[1] + manager.getDisplayDensity() * navigationBarHeight

                // Example: wrapper at y=200, density 2.0, navigation bar 48 → 200 + 96 = 296, so
                // the sticky ad hides once its container is at most 296 tall.
                if (containerTopPosition >= adViewContainer!!.height) {
                    shouldAdContainerBeHidden = true
                }
            }

            // end CASE 1 ---

            // ************************** CASE 2 **************************
            // Sticky position bottom:
            // Only checked if the container wrapper and the ad container do not overlap.
            val adContainerLeftPosition = adContainerLocation[0]
            val adContainerTopPosition = adContainerLocation[1]
            val adContainerRightPosition = adContainerLocation[0] + (containerWrapper?.width ?: 0)
            val adContainerBottomPosition = adContainerLocation[1] + (containerWrapper?.height ?: 0)
            val inlineAdLeftPosition = inlineAdLocation[0]
            val inlineAdRightPosition = inlineAdLocation[0] + (adViewContainer?.width ?: 0)
            val inlineAdTopPosition = inlineAdLocation[1]
            val inlineAdBottomPosition = inlineAdLocation[1] + (adViewContainer?.height ?: 0)

            // Axis-aligned rectangle test: true only when the inline ad and the wrapper do not
            // touch. Shared edges count as overlapping because the comparisons are strict.
            if (
                inlineAdLeftPosition > adContainerRightPosition ||
                inlineAdRightPosition < adContainerLeftPosition ||
                inlineAdTopPosition > adContainerBottomPosition ||
                inlineAdBottomPosition < adContainerTopPosition) {
                val adContainerTopPositionBeforeScroll = adContainerLocation[1]

                if (stickyActive && stickyPosition == "bottom") {
                    val displayHeight = DisplayUtil.computeAdSize(manager).height
                    // Example: ad container 250 and display height 1800 → the wrapper must be at y
                    // ≤ 2050 before the bottom checks run.
                    if (adContainerTopPositionBeforeScroll <= adViewContainer!!.height + displayHeight) {
                        // The container wrapper is back at (or within 10px of) the position of the ad container,
                        // or above it, while still inside the AnchorViewMirror.
                        if (anchorViewMirror!!.height > adContainerTopPositionBeforeScroll &&
                            (Math.abs(adContainerTopPositionBeforeScroll - inlineAdTopPosition) <= 10 ||
                                (adContainerTopPositionBeforeScroll != 0 && adContainerTopPositionBeforeScroll < inlineAdTopPosition))) {
                            shouldAdContainerBeHidden = true
                        }
                    }
                }
            }

            // end CASE 2 ---

            if (shouldAdContainerBeHidden) {
                // clearStickyEffect only restores while stickyActive is true, so the flags must be
                // reset after this call, not before.
                clearStickyEffect()
                stickyVisible = false
                stickyActive = false
            }
        }
    }

    /**
     * Root function that prepares and runs sticky effect.
     * 1. The normal layout and the sticky layout differ in their parents concerning the AdView.
     * 2. Additionally the sticky layout has a close button.
     *
     * A `AnchorViewMirror`, a transparent RelativeLayout with the height of the anchor view, gets added to decorView
     * at the position of the anchor view. The ad container and the close button are moved into it.
     *
     */
    private fun setupStickyLayout() {
        decorView = manager.getActivity()?.window?.decorView as ViewGroup
        anchorViewMirror = RelativeLayout(manager.getContext())

        // Only use the height of the anchor view because it is later used to align the sticky AdContainer.
        var anchorViewMirrorHeight = manager.anchorView?.height ?: 0

        // anchor view is null -> fallback to decorView minus the navigation bar height
        if (manager.anchorView == null) {
            val resources = manager.getContext().resources
            val resourceId = if ((resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                "navigation_bar_height"
            } else {
                "navigation_bar_height_landscape"
            }
            val id = resources.getIdentifier(
                resourceId,
                "dimen",
                "android"
            )
            val navigationBarHeight = if (id > 0) {
                resources.getDimensionPixelSize(id)
            } else {
                0
            }
            // Example: decorView 2000, navigation bar 126 → mirror height 1874.
            anchorViewMirrorHeight = (decorView?.height ?: 0) - navigationBarHeight
        }

        val anchorViewMirrorLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, anchorViewMirrorHeight)

        anchorViewMirror?.layoutParams = anchorViewMirrorLayoutParams
        // The mirror must be attached before its y is set; width is MATCH_PARENT and x stays 0, so
        // only the vertical offset follows the anchor.
        decorView?.addView(anchorViewMirror)

        // set AnchorViewMirror to the position of the anchor view
        if (anchorViewMirror != null) {
            val anchorLayoutPosition = IntArray(2)
            if (manager.anchorView != null) {
                manager.anchorView?.getLocationInWindow(anchorLayoutPosition)
            } else {
                decorView?.getLocationInWindow(anchorLayoutPosition)
            }
            anchorViewMirror?.y = anchorLayoutPosition[1].toFloat()
        }

        // Register listener for friendly obstruction
        OMSDKUtil.addFriendlyObstruction(
            anchorViewMirror,
            manager.adSession,
            FriendlyObstructionPurpose.OTHER,
            "Transparent Anchor View Mirror for StickyAd"
        )
        // Register listener to update UI once the view is fully initialized and
        // we know its size and location:
        anchorViewMirror?.viewTreeObserver?.addOnGlobalLayoutListener(RedrawUiWithStickyValuesListener(this))

        // The ad container gets moved into the AnchorViewMirror and resized to the sticky size.
        if (containerWrapper != null && adViewContainer != null && anchorViewMirror != null && adView != null) {
            // First the view must be detached from the parent:
            containerWrapper?.removeView(adViewContainer)
            // Then the container wrapper is shrunk to a height of 1
            SizeManager.setViewSize(containerWrapper, adWidth, 1)

            // A view can have only one parent; addView throws if adViewContainer is still attached
            // elsewhere.
            if (adViewContainer?.parent != null) {
                (adViewContainer?.parent as ViewGroup).removeView(adViewContainer)
            }

            anchorViewMirror?.addView(adViewContainer)

            // Same single-parent rule for the close button, which may still sit in an earlier
            // container.
            if (closeButton.parent != null) {
                (closeButton.parent as ViewGroup).removeView(closeButton)
            }

            adViewContainer?.addView(closeButton)
            // Sizes are applied after re-parenting, so the new LayoutParams belong to the mirror's
            // layout.
            SizeManager.setViewSize(adViewContainer, adWidth, adHeight)
            SizeManager.setViewSize(adView, adWidth, adHeight)

            // fire the visxToSticky event
            adView?.executeJavascript("mraid.fireEvent('visxToSticky');")
            // Set only when the move succeeded; clearStickyEffect and the scroll checks depend on
            // it.
            stickyActive = true
        } else {
            logFailure("VisxAdViewContainer, AnchorViewMirror, VisxContainerWrapperView and/or VisxAdView null", "setupVisxAdViewContainer")
        }

        // A one-pixel scroll triggers a scroll change, so the scroll listeners see the new layout
        // without waiting for user input.
        if (manager.anchorView != null) {
            // Scroll the anchor view by one pixel
            manager.anchorView?.scrollTo(
                0,
                (manager.anchorView?.scrollY ?: 0) + 1
            )
        } else {
            logFailure("VisxAdSDMManager and/or AnchorView null", "updateCurrentScrollHeight")
        }
    }

    /**
     * Runs after the layout is set up, to redraw the UI with the correct sticky values.
     *
     */
    fun updateStickyPosition() {
        if (anchorViewMirror != null && adViewContainer != null) {
            VISXLog.log(LogType.REMOTE_LOGGING, TAG, "StickyEffectSucces", VisxLogLevel.DEBUG, "positionStickyAd", manager)

            // An explicit bottom position, a bottom stickyPosition, or auto position in manual
            // mode all pin the ad to the bottom; everything else pins it to the top.
            if (getProperties().position == "bottom" || stickyPosition == "bottom" ||
                (getProperties().position == "auto" && getProperties().stickyMode == "manual")) {
                if (manager.anchorView is RecyclerView) {
                    // Example: mirror measured 1800, adHeight 250 → y = 1550.
                    adViewContainer?.y = ((anchorViewMirror?.measuredHeight ?: 0) - adHeight).toFloat()
                } else {
                    adViewContainer?.y = ((DisplayUtil.computeAdSize(manager).height) - adHeight).toFloat()
                }
            } else {
                // as default sticky position is top
                adViewContainer?.y = 0f
            }

            // set horizontal position
            if (decorView != null && adViewContainer != null) {
                // Example: decorView 1080 wide, container 320 → x = 380.
                val horizontalCenterPosition = (decorView!!.width - (adViewContainer?.width ?: 0)) / 2
                adViewContainer?.x = horizontalCenterPosition.toFloat()
            } else {
                logFailure("VisxAdSDMManager and/or VisxAdViewContainer null", "positionAdContainerCenterHorizontal")
            }
        } else {
            logFailure("AnchorViewMirror and/or VisxAdViewContainer null", "positionStickyAd")
        }
    }

    /**
     * Initializes the properties for sticky behaviour with default values.
     *
     */
    private fun initProperties() {
        properties = StickyProperties(manager.aspectWidth, manager.aspectHeight)
    }

    /**
     * Gets the properties for sticky behaviour.
     *
     * @return StickyProperties
     */
    fun getProperties(): StickyProperties {
        return properties
    }

    /**
     * Initializes sticky relevant view references.
     *
     */
    private fun initViews() {
        adView = manager.adView
        adViewContainer = manager.adContainer
        containerWrapper = manager.containerWrapper

        // Manager sizes are in dips; all layout code here works in pixels.
        adHeight = DisplayUtil.dipsToPixels(manager.height, manager.getContext())
        adWidth = DisplayUtil.dipsToPixels(manager.width, manager.getContext())
    }

    /**
     * Starts the sticky effect, if all necessary views are initialized.
     *
     */
    fun startStickyEffect() {
        // Re-parenting views must happen on the UI thread.
        if (adView != null && containerWrapper != null && adViewContainer != null) {
            manager.runOnUiThread { this.setupStickyLayout() }
        }
    }

    /**
     * Clears the sticky effect, if all necessary views are initialized.
     *
     */
    fun clearStickyEffect() {
        // Without an active sticky layout, a second close or hide only logs and does not restore
        // twice.
        if (stickyActive && anchorViewMirror != null && containerWrapper != null && adViewContainer != null) {
            // With no activity, the restore is skipped silently.
            manager.getActivity()?.runOnUiThread { this.restoreOriginalLayout() }
        } else {
            logFailure("VisxAdSDMManager, AnchorViewMirror, VisxContainerWrapperView and/or VisxAdViewContainer null", "clearStickyEffect")
        }
    }

    private fun initCloseButton() {
        // Needs adView, so initViews must have run.
        closeButton = CloseEventRegion.createCloseButton(manager, adView)

        closeButton.setOnClickListener { view -> onCloseClicked(view) }
    }

    /**
     * Handling argument parameters of visSetStickyProperties.
     * Also calculates the optimal viable ad size, which changes depending on the orientation.
     *
     * @param threshold sticky threshold, ignored if negative
     * @param width requested width
     * @param height requested height
     * @param position "bottom", "top" or "auto"; other values are ignored
     * @param stickyMode sticky mode
     */
    fun setStickyProperties(threshold: Int, width: Int, height: Int, position: String, stickyMode: String) {
        // A negative threshold keeps the previous value, 50 by default.
        if (threshold >= 0) {
            getProperties().threshold = threshold
        }

        if (position == "bottom" || position == "top" || position == "auto") {
            getProperties().position = position
            stickyPosition = position
        }

        // stickyMode is stored unchecked, unlike position.
        getProperties().stickyMode = stickyMode

        // If either dimension is 0 or negative, the stored size and adWidth/adHeight stay
        // unchanged.
        if (width > 0 && height > 0) {
            val size = DisplayUtil.computeAdSize(manager)
            val maxWidth = DisplayUtil.pixelsToDips(DisplayUtil.getScreenWidthPixels(manager.getActivity()!!), manager.getContext())
            var maxHeight = DisplayUtil.pixelsToDips(size.height, manager.getContext())
            // The width is always the full screen width; only the requested aspect ratio is used.
            // Example: screen 360 dp, requested 320×50 → ceil(360 / 320 × 50) = ceil(56.25) = 57
            // dp.
            if (maxHeight > maxWidth) {
                maxHeight = (ceil(((maxWidth.toDouble() / width) * height))).toInt()
            }
            getProperties().width = DisplayUtil.dipsToPixels(maxWidth, manager.getContext())
            getProperties().height = DisplayUtil.dipsToPixels(maxHeight, manager.getContext())

            // setupStickyLayout reads these fields, so properties must be set before
            // startStickyEffect for the new size to apply.
            adWidth = getProperties().width
            adHeight = getProperties().height
        } else {
            Log.i("VISX_SDK --->", "visSetToStickyProperties width and/or height are 0")
        }
    }

    /**
     * Close button that removes the sticky effect completely.
     *
     * @param view the close button
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onCloseClicked(view: View) {
        manager.getActionTracker().stickyAdWillBeClosed(manager)
        clearStickyEffect()
        stickyVisible = false
    }

    /**
     * Restores the layout to the original state
     *
     */
    private fun restoreOriginalLayout() {
        // The container leaves the mirror before it rejoins the wrapper; the hidden mirror itself
        // stays in decorView.
        anchorViewMirror?.removeView(adViewContainer)
        anchorViewMirror?.visibility = View.GONE
        anchorViewMirror?.invalidate()

        if (adViewContainer?.parent != null) {
            (adViewContainer?.parent as ViewGroup).removeView(adViewContainer)
        }
        adViewContainer!!.removeView(closeButton)

        containerWrapper?.addView(adViewContainer)
        // Undoes the 1-pixel placeholder height from setupStickyLayout.
        SizeManager.setViewSize(containerWrapper, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The original inline size comes from the manager, not adWidth/adHeight, which
        // setStickyProperties may have changed.
        SizeManager.setViewSize(adViewContainer, DisplayUtil.dipsToPixels(manager.width, manager.getContext()), DisplayUtil.dipsToPixels(manager.height, manager.getContext()))
        // updateStickyPosition moved y for the sticky layout; inline it must start at 0.
        adViewContainer?.y = 0F

        containerWrapper?.requestLayout()
        containerWrapper?.invalidate()

        stickyActive = false
        // Reported only after the layout is fully restored.
        manager.getActionTracker().stickyAdClosed(manager)
    }

    /**
     * Log statement for unsuccessful sticky effect
     *
     * @param message failure description
     * @param methodName name of the step that failed
     */
    fun logFailure(message: String, methodName: String) {
        VISXLog.log(LogType.REMOTE_LOGGING, TAG, "StickyEffectFailed : $message", VisxLogLevel.NOTICE, methodName, manager)
    }

    companion object {
        private const val TAG = "StickyHandler"
    }
}
