/*
 * Reports the anchor view's scroll state to the ad's JavaScript by calling mraid.visxOnScroll with
 * two heights, a scroll offset and a delta, all converted from pixels to dips. init picks a path
 * by the anchor's type: ScrollView and NestedScrollView go through initScrollView, which sends one
 * call and then registers onScrollChanged with the view tree observer, while a RecyclerView sends
 * one call and adds its own scroll listener. The counters live on this singleton object, so every
 * init call shares them. Each outcome goes to remote logging, failures through logEnableFailure.
 */
package com.zendelia.visx.sdk.adview.effect

import android.app.Activity
import android.graphics.Point
import android.widget.ScrollView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.util.display.DisplayUtil

object ReactiveScrollingHandler {

    private const val TAG = "ReactiveScrollingHandler"

    /**
     * Sums each RecyclerView dy in dips and is sent as the offset; nothing in this object resets
     * it.
     */
    var cumulativeScroll = 0
    /**
     * previousScrollY and currentScrollY hold scroll-view offsets in dips, and scrollDelta is
     * their difference; it starts at 0, which is what the first call sent from init carries.
     */
    var previousScrollY = 0
    var currentScrollY = 0
    var scrollDelta = 0

    fun init(manager: VisxAdSDKManager) {
        // Returns early with a failure log when either view is null; the cast below throws
        // ClassCastException if the context is not an Activity.
        if (manager.anchorView == null || manager.adView == null)
            return logEnableFailure(manager, "AnchorView and/or VisxAdView and/or Context is NULL", ::init.name)

        var scrollHeight: Int
        val activity = manager.context as Activity
        val display = DisplayUtil.getActivityDisplay(activity)
        val size = Point()
        display?.getRealSize(size)

        when (manager.anchorView) {

            is ScrollView, is NestedScrollView -> {
                // The visible height is the span of the anchor's visible rectangle, and is 0 when
                // no rectangle is returned.
                val visibleRect = manager.anchorView?.let { DisplayUtil.getVisibleRect(it) }
                val visibleHeight: Int = (visibleRect?.bottom ?: 0) - (visibleRect?.top ?: 0)
                initScrollView(manager, visibleHeight)
            }

            is RecyclerView -> {
                val recyclerView = manager.anchorView as RecyclerView

                val visibleRect = manager.anchorView?.let { DisplayUtil.getVisibleRect(it) }
                val visibleHeight: Int = (visibleRect?.bottom ?: 0) - (visibleRect?.top ?: 0)

                if (manager.anchorView == null || manager.adView == null)
                    return logEnableFailure(manager, "AnchorView and/or VisxAdView and/or Context is NULL", "initRecyclerView")

                // The scroll range minus the visible height is the distance that can be scrolled,
                // e.g. a 3000 px range with 1000 px visible leaves 2000 px before conversion to
                // dips.
                scrollHeight = recyclerView.computeVerticalScrollRange()
                scrollHeight -= visibleHeight
                val scrollHeightPointDps =
                    DisplayUtil.pixelsToDips(scrollHeight, manager.context)
                val scrollHeightVisibleDps =
                    DisplayUtil.pixelsToDips(scrollHeight, manager.context)
                val scrollOffsetDps =
                    DisplayUtil.pixelsToDips(manager.anchorView?.getScrollY() ?: 0, manager.context)

                manager.adView?.executeJavascript("mraid.visxOnScroll($scrollHeightPointDps, $scrollHeightVisibleDps, $scrollOffsetDps, $scrollDelta);")

                // Each onScrolled adds dy in dips to cumulativeScroll and sends it with that dy as
                // the delta, while both heights stay as computed here.
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val dyDps = DisplayUtil.pixelsToDips(dy, manager.context)
                        cumulativeScroll += dyDps
                        val adView = manager.adView
                        if (manager.anchorView != null && adView != null) {
                            adView.executeJavascript("mraid.visxOnScroll($scrollHeightPointDps, $scrollHeightVisibleDps, $cumulativeScroll, ${DisplayUtil.pixelsToDips(dy, manager.context)});")
                        }
                    }
                })
                VISXLog.log(LogType.REMOTE_LOGGING,
                    TAG,
                    "VisxOnScrollEnableSuccess", VisxLogLevel.INFO, "initRecyclerView", manager)
            }

            else -> logEnableFailure(manager, "AnchorView is not instance of ScrollView nor RecyclerView", ::init.name)
        }
    }

    /**
     * visibleHeight is in pixels; the scrollable height is the first child's height minus it, e.g.
     * a 2500 px child with 800 px visible gives 1700 px. A null anchor or a missing first child
     * ends in a failure log with nothing registered.
     */
    fun initScrollView(manager: VisxAdSDKManager, visibleHeight: Int) {

        manager.anchorView?. let { anchorView ->

            val scrollHeight: Int = when {
                anchorView is ScrollView && anchorView.getChildAt(0) != null -> anchorView.getChildAt(0).height - visibleHeight
                anchorView is NestedScrollView && anchorView.getChildAt(0) != null -> anchorView.getChildAt(0).height - visibleHeight
                else -> return logEnableFailure(manager, "Scroll view height not obtained", ::initScrollView.name)
            }
            val totalOffsetDps = DisplayUtil.pixelsToDips(scrollHeight, manager.context)
            val visibleHeightDps = DisplayUtil.pixelsToDips(scrollHeight, manager.context)
            val initialScrollOffsetDps = DisplayUtil.pixelsToDips(manager.anchorView?.scrollY ?: 0, manager.context)

            manager.adView?.executeJavascript("mraid.visxOnScroll($totalOffsetDps, $visibleHeightDps, $initialScrollOffsetDps, $scrollDelta);")

            // The listener captures totalOffsetDps and the pixel visibleHeight from this call, so
            // every later update reuses them.
            anchorView.viewTreeObserver?.addOnScrollChangedListener {
                onScrollChanged(manager, totalOffsetDps, visibleHeight)
            }
            VISXLog.log(LogType.REMOTE_LOGGING,
                TAG,
                "VisxOnScrollEnableSuccess", VisxLogLevel.INFO, ::initScrollView.name, manager)
        } ?: run {
            logEnableFailure(manager, "Scroll view child at 0 position is NULL", ::initScrollView.name)
        }
    }

    /**
     * Derives the delta from the offset stored by the previous call, e.g. 120 dips after 100 gives
     * 20, and stores the new offset at the end even when no ad view exists, so the next delta
     * counts from here.
     */
    fun onScrollChanged(manager: VisxAdSDKManager, totalOffsetDps: Int, visibleHeight: Int) {
        val scrollOffsetDps = DisplayUtil.pixelsToDips(manager.anchorView?.scrollY ?: 0, manager.context)
        currentScrollY = scrollOffsetDps
        scrollDelta = currentScrollY - previousScrollY

        manager.adView?. let { adView ->
            when {
                // Only a ScrollView or NestedScrollView with a first child gets a call, and its
                // second value is recomputed from the child's current height; any other anchor
                // sends nothing.
                manager.anchorView is ScrollView && (manager.anchorView as ScrollView).getChildAt(0) != null -> {
                    val scrollView = manager.anchorView as ScrollView
                    adView.executeJavascript("mraid.visxOnScroll($totalOffsetDps, ${DisplayUtil.pixelsToDips(scrollView.getChildAt(0).height - visibleHeight, manager.context)}, ${DisplayUtil.pixelsToDips(manager.anchorView?.scrollY ?: 0, manager.context)}, $scrollDelta);")
                }
                manager.anchorView is NestedScrollView && (manager.anchorView as NestedScrollView).getChildAt(0) != null -> {
                    val scrollView = manager.anchorView as NestedScrollView
                    adView.executeJavascript("mraid.visxOnScroll($totalOffsetDps, ${DisplayUtil.pixelsToDips(scrollView.getChildAt(0).height - visibleHeight, manager.context)}, ${DisplayUtil.pixelsToDips(manager.anchorView?.scrollY ?: 0, manager.context)}, $scrollDelta);")
                }
                else -> { }
            }
        }
        previousScrollY = currentScrollY
    }

    /**
     * Failures are logged at NOTICE level, with the message prefixed so they can be told apart
     * from the INFO success entries.
     */
    fun logEnableFailure(manager: VisxAdSDKManager, errorMessage: String, methodName: String) {
        VISXLog.log(
            LogType.REMOTE_LOGGING,
            TAG,
            "VisxOnScrollEnableFailed : $errorMessage",
            VisxLogLevel.NOTICE, methodName,
            manager)
    }
}
