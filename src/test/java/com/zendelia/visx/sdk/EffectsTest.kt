/*
 * Robolectric tests for the effects a creative requests through manager.bridge: placement sizes,
 * understitials with and without an anchor, stickies, companions, refresh, close, labels and
 * exposure. JsRecordingWebView keeps every URL loaded into a WebView, so the javascript: replies
 * are read from its shared list, and it gives web views real bounds. loadAd places the ad between
 * two 2000 px spacers, finishes the page load and waits for onAdLoadingFinished. Work is posted to
 * the main looper, so each bridge call is followed by idle() before its effect is checked.
 */
package com.zendelia.visx.sdk

import android.app.Activity
import android.os.Looper
import android.util.Base64
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import java.time.Duration
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zendelia.visx.sdk.util.display.DisplayUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.AdServerStandIn

/**
 * Keeps every URL a WebView loads, so all the javascript: calls the SDK sent can be read, and
 * gives a WebView the bounds its layout sets (Robolectric's WebView otherwise stays 0 x 0).
 */
@Implements(WebView::class)
class JsRecordingWebView : ShadowWebView() {
    /**
     * The shared list spans every WebView in the process, label and companion views included,
     * until loadAd clears it.
     */
    @Implementation
    override fun loadUrl(url: String) { urls += url; super.loadUrl(url) }
    /**
     * Runs View.setFrame itself on the real view and passes the four ints as primitive parameters,
     * so reflection finds the right method and the frame that layout assigns is kept.
     */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = Shadow.directlyOn(realView, View::class.java, "setFrame",
        *listOf(left, top, right, bottom).map { ClassParameter.from(Int::class.javaPrimitiveType, it) }.toTypedArray())
    companion object { val urls = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsRecordingWebView::class])
class EffectsTest {
    private val tracker = RecordingTracker()
    private lateinit var activity: Activity
    private lateinit var scroll: ScrollView
    private lateinit var root: LinearLayout
    private lateinit var content: LinearLayout

    /** A host layout: a scroll view holding content, the ad's wrapper, and more content. */
    private fun loadAd(anchor: Boolean = true, answer: AdServerStandIn.Answer = AdServerStandIn.Answer(200, "text/html", "<html><body>AD</body></html>"),
                       configure: (VisxAdManager.Builder) -> Unit = {}): VisxAdSDKManager {
        // Cleared for each ad, so js() only shows calls sent since this load.
        JsRecordingWebView.urls.clear()
        Host.server().adUnits["auid"] = answer
        activity = Host.activity()
        scroll = ScrollView(activity)
        content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // With an anchor, a scroll view of height 0 and weight 1 fills the root and scrolls the
        // content; without one, the content sits directly in the root and no scroll view is on
        // screen.
        if (anchor) root.addView(scroll.also { it.addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f)) else root.addView(content)
        activity.setContentView(root)
        val builder = VisxAdManager.Builder().context(activity).visxAdUnitID("auid").adSize(Size(320, 50)).callback(tracker)
        configure(builder)
        val manager = builder.build() as VisxAdSDKManager
        // The wrapper lands at y = 2000 px in the content, with another 2000 px below it, so the
        // scroll view can move the ad fully in and out of sight.
        content.addView(View(activity), LinearLayout.LayoutParams(-1, 2000))
        content.addView(manager.containerWrapper)
        content.addView(View(activity), LinearLayout.LayoutParams(-1, 2000))
        Host.runUntil { manager.adView != null }
        val adView = manager.adView!!
        // Robolectric loads no page, so the page-finished callback is called here to let the SDK
        // report onAdLoadingFinished.
        shadowOf(adView).webViewClient.onPageFinished(adView, "https://ad.adsdk.example/")
        Host.runUntil(2) { tracker.events.contains("onAdLoadingFinished") }
        return manager
    }

    private fun js(): List<String> {
        // Idling first runs any posted work, so calls the SDK has queued are already in the list.
        shadowOf(Looper.getMainLooper()).idle()
        return JsRecordingWebView.urls
    }

    private fun px(dp: Int) = DisplayUtil.dipsToPixels(dp, activity)

    /** Scrolls the host's scroll view; Robolectric draws no frame, so the window's scroll listeners are told here. */
    private fun scrollTo(y: Int) {
        scroll.scrollTo(0, y)
        // dispatchOnScrollChanged is hidden API, hence the reflection; the idle after it lets the
        // SDK's posted position updates run.
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        idle()
    }

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The understitial holds the ad at the scroll view's top: its y makes up for where the container is in the window. */
    private fun assertAdAtUnderstitialTop(manager: VisxAdSDKManager) {
        val location = IntArray(2).also { manager.adContainer.getLocationInWindow(it) }
        // adView.y is relative to the container, so it equals viewTop minus the container's window
        // y. With viewTop 100 and the container at window y 600, y is -500, which draws the ad at
        // window y 100.
        assertEquals((manager.adContainer.understitialHandler!!.viewTop - location[1]).toFloat(), manager.adView!!.y)
    }

    @Test
    fun placementDimensionSizesTheContainerOnceAndWarnsWhenUnchanged() {
        val manager = loadAd()
        // Sent twice with the same 300 x 250: the first call resizes and reports the change, and
        // the second still answers success but adds the warning and no second size event.
        manager.bridge.visxSetPlacementDimension("300", "250", "300", "250")
        manager.bridge.visxSetPlacementDimension("300", "250", "300", "250")
        idle()

        // Dimensions arrive in dp and are set on the container's layout params in pixels.
        assertEquals(listOf(px(300), px(250)), manager.adContainer.layoutParams.let { listOf(it.width, it.height) })
        assertEquals(1, tracker.events.count { it == "onAdSizeChanged:300:250" })
        assertEquals(2, js().count { it.contains("'success', {\"action\":\"visxSetPlacementDimension\"}") })
        assertTrue(js().any { it.contains("Size values same as previous") })
    }

    @Test
    fun understitialWithAnchorKeepsTheAdAtTheTopOfTheScrollViewWhileContentScrolls() {
        val manager = loadAd()
        // The last two numbers, 320 x 200, are the size reported to the app; the 480 never reaches
        // onAdSizeChanged.
        manager.bridge.visxSetPlacementEffect("understitial", "320", "480", "320", "200")
        idle()
        // At 1500 px down, the wrapper is 500 px below the scroll view's top, yet the ad must be
        // drawn at the understitial's top.
        scrollTo(1500)

        assertAdAtUnderstitialTop(manager)
        assertTrue(tracker.events.contains("onEffectChange:understitial"))
        assertTrue(tracker.events.contains("onAdSizeChanged:320:200"))
    }

    @Test
    fun aHostWithItsOwnScrollListenerMovesTheUnderstitialAndSetsItsValues() {
        // fixedSize with setScrollListenerPresent(true) leaves scroll tracking to the host, which
        // then calls updateUnderstitialPosition and setViewValues itself.
        val manager = loadAd { it.fixedSize().setScrollListenerPresent(true).anchorView(scroll) }
        manager.bridge.visxSetPlacementEffect("understitial", "320", "480", "320", "200")
        idle()
        scrollTo(1500)
        // The SDK's own scroll handling did not move the ad; the host's call below does.
        assertEquals(0f, manager.adView!!.y)
        manager.updateUnderstitialPosition()

        assertEquals(UnderstitialHandler.UnderstitialType.STANDARD, manager.adContainer.understitialHandler!!.understitialType)
        assertAdAtUnderstitialTop(manager)
        // The one-argument form sets the ad's y. From the exposureChange it produces, the
        // five-argument form reads as exposure 50.0, y 12.0, x 0.0, height 400.0 and width 320.0.
        manager.setViewValues(12.0)
        manager.setViewValues(50.0, 12.0, 0.0, 400.0, 320.0)
        idle()
        assertEquals(12f, manager.adView!!.y)
        assertTrue(js().contains("javascript:mraid.exposureChange(50.0, {'x':0.0, 'y':12.0, 'width':320.0, 'height':400.0}, null);"))
    }

    @Test
    fun aNewEffectEndsTheUnderstitialAndALaterOneStartsAfresh() {
        val manager = loadAd()
        manager.bridge.visxSetPlacementEffect("understitial", "320", "480", "320", "200")
        idle()
        // Switching to "none" ends the understitial: the handler is dropped and scrolling no
        // longer moves the ad.
        manager.bridge.visxSetPlacementEffect("none", "320", "50", "320", "50")
        idle()
        scrollTo(1500)
        assertEquals(null, manager.adContainer.understitialHandler)
        assertEquals(0f, manager.adView!!.y)

        // A later understitial builds a new handler that tracks scrolling again, here checked at
        // 1200.
        manager.bridge.visxSetPlacementEffect("understitial", "320", "480", "320", "200")
        idle()
        scrollTo(1200)
        assertAdAtUnderstitialTop(manager)
    }

    @Test
    fun endingOneOfTwoUnderstitialsInAScrollOrRecyclerViewStopsItAloneAndTheOtherFollows() {
        Host.server().adUnits["auid"] = AdServerStandIn.Answer(200, "text/html", "<html><body>AD</body></html>")
        for (recycler in listOf(false, true)) {
            activity = Host.activity()
            // Runs once with a ScrollView and once with a RecyclerView, each holding two ads on
            // the same auid that are anchored to that host.
            val host: ViewGroup = if (recycler) RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) } else ScrollView(activity)
            val managers = List(2) { VisxAdManager.Builder().context(activity).visxAdUnitID("auid").adSize(Size(320, 50)).callback(tracker).anchorView(host).build() as VisxAdSDKManager }
            val views = listOf(View(activity), managers[0].containerWrapper!!, View(activity), managers[1].containerWrapper!!, View(activity))
            // The spacers at positions 0 and 2 are 50 px tall, and the last is 3000 px so the host
            // has room to scroll.
            listOf(0, 2, 4).forEach { views[it].layoutParams = ViewGroup.LayoutParams(-1, if (it == 4) 3000 else 50) }
            if (host is RecyclerView) host.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = views.size
                // Using the position as the view type makes onCreateViewHolder hand out the
                // prebuilt view for that row, so each wrapper is placed once.
                override fun getItemViewType(position: Int) = position
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(views[viewType]) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            } else host.addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; views.forEach { addView(it) } })
            activity.setContentView(host)
            // Cleared after setup, so the count of two onAdLoadingFinished events covers just this
            // pair of ads.
            tracker.events.clear()
            for (manager in managers) {
                Host.runUntil { manager.adView != null }
                shadowOf(manager.adView).webViewClient.onPageFinished(manager.adView, "https://ad.adsdk.example/")
            }
            Host.runUntil(2) { tracker.events.count { it == "onAdLoadingFinished" } == 2 }
            managers.forEach { it.bridge.visxSetPlacementEffect("understitial", "320", "480", "320", "100") }
            idle()
            // Only the first ad leaves the understitial; after a 150 px scroll it stays at y 0
            // while the second still follows the host's top.
            managers[0].bridge.visxSetPlacementEffect("none", "320", "50", "320", "50")
            idle()
            host.scrollBy(0, 150)
            idle()
            assertEquals(0f, managers[0].adView!!.y)
            assertAdAtUnderstitialTop(managers[1])
        }
    }

    @Test
    fun companionAskedForTwiceBeforeItsLayoutIsBuiltOnceAndShowsAgainAfterAResizeHidIt() {
        val manager = loadAd { it.fixedSize() }
        ReflectionHelpers.setField(activity.baseContext, "mContextType", 2)
        // Two requests arrive before any idle, and the companion's layout must still be built only
        // once.
        repeat(2) { manager.bridge.visxShowBrandedTakeoverSticky("<p>brand</p>", "320", "100", "", "") }
        idle()
        val companion = manager.bridge.companionHandler!!
        // A resize to 300 x 100 hides the companion's container.
        manager.bridge.setResizeProperties("300", "100", null, "0", "0", null)
        manager.bridge.resize()
        idle()
        assertEquals(View.GONE, companion.containerLayout!!.visibility)

        // close() ends the resized state; showing the companion again makes both its layout and
        // its web container visible once a second of looper time has passed.
        manager.bridge.close()
        manager.bridge.visxShowBrandedTakeoverSticky("<p>brand</p>", "320", "100", "", "")
        idle(1000)
        assertEquals(View.VISIBLE, companion.containerLayout!!.visibility)
        assertEquals(View.VISIBLE, companion.webContainer!!.visibility)
    }

    @Test
    fun understitialMiniWithoutAnchorRunsTheManualUnderstitialOnlyUnderThatName() {
        val manager = loadAd(anchor = false)
        // Without an anchor view, understitial-mini starts the manual understitial, which
        // positions the ad from timer updates instead of scroll callbacks.
        manager.bridge.visxSetPlacementEffect("understitial-mini", "320", "480", "320", "50")
        idle()
        // The ad's upper half shows at the bottom of the screen: the manual understitial lifts it so its bottom meets the visible bottom.
        content.getChildAt(0).layoutParams.height = root.height - px(25)
        // Suppose the root is 800 px tall and px(25) is 25: the wrapper then starts at y 775, only
        // 25 px of the ad show, and the ad's y must reach -25 so that its bottom sits at 800.
        content.requestLayout()
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Measuring and laying out by hand applies the new height at once.
        root.measure(exactly(root.width), exactly(root.height))
        root.layout(root.left, root.top, root.right, root.bottom)
        // The timer's updates move the ad on the main thread only.
        Thread.sleep(300)
        assertEquals(0f, manager.adView!!.y)
        // runUntil advances the main looper, so the queued timer updates can land and move the ad.
        Host.runUntil(5) { manager.adView!!.y == -px(25).toFloat() }
        // No anchor view was set, and the manual understitial does not create one.
        assertEquals(null, manager.anchorView)

        // The camel-case spelling counts as a different effect, so it ends the manual understitial
        // instead of starting it.
        manager.bridge.visxSetPlacementEffect("understitialMini", "320", "480", "320", "50")
        assertEquals(null, manager.manualUnderstitialHandler)
    }

    @Test
    fun otherEffectsResizePlainlyAndResetThePosition() {
        val manager = loadAd()
        // An earlier offset must be cleared by a plain effect.
        manager.adView!!.y = 40f
        // The new size goes on the ad view's layout params, in pixels.
        manager.bridge.visxSetPlacementEffect("none", "300", "600", "300", "600")
        idle()

        assertEquals(listOf(px(300), px(600)), manager.adView!!.layoutParams.let { listOf(it.width, it.height) })
        assertEquals(0f, manager.adView!!.y)
        assertEquals(null, manager.adContainer.understitialHandler)
        assertTrue(js().any { it.contains("'success', {\"action\":\"visxSetPlacementEffect\"}") })
    }

    @Test
    fun stickyBottomOpensWithItsCloseButtonAndScrollingBackOrTheCreativeRestoresTheAd() {
        val manager = loadAd()
        // The order here is effect, then properties, then effect again, the same sequence goSticky
        // uses below to open the sticky.
        manager.bridge.visxSetPlacementEffect("sticky", "320", "50", "320", "50")
        manager.bridge.visxSetStickyProperties("50", "320", "50", "bottom", "auto")
        manager.bridge.visxSetPlacementEffect("sticky", "320", "50", "320", "50")
        idle()
        val sticky = manager.stickyHandler!!
        // Open means the container has moved into a mirror view on the window's decor view and
        // carries the sticky's close button.
        assertEquals(sticky.anchorViewMirror, manager.adContainer.parent)
        assertEquals(activity.window.decorView, sticky.anchorViewMirror!!.parent)
        assertEquals(manager.adContainer, sticky.closeButton.parent)
        // For bottom placement, the container's y is the computed ad height minus the sticky's
        // height.
        assertEquals((DisplayUtil.computeAdSize(manager).height - sticky.getProperties().height).toFloat(), manager.adContainer.y)
        assertTrue(js().contains("javascript:mraid.fireEvent('visxToSticky');"))
        manager.bridge.visxCloseSticky()
        idle()
        assertEquals(manager.containerWrapper, manager.adContainer.parent)

        manager.bridge.visxToSticky()
        idle()
        assertEquals(sticky.anchorViewMirror, manager.adContainer.parent)
        // Scrolling to 1990 brings the slot back on screen, which ends the sticky and returns the
        // container to its wrapper.
        scrollTo(1990)
        assertEquals(manager.containerWrapper, manager.adContainer.parent)
        assertEquals(listOf("stickyAdOpened", "stickyAdClosed", "stickyAdOpened", "stickyAdClosed"), tracker.events.filter { it.startsWith("sticky") })
    }

    @Test
    fun stickyTopOpensOnceTheAdScrolledAwayAndScrollingBackOrTheCloseButtonRestoresIt() {
        val manager = loadAd()
        // At 2300 the ad has scrolled above the view, so a top sticky can open, at y 0.
        scrollTo(2300)
        manager.bridge.visxSetPlacementEffect("sticky", "320", "50", "320", "50")
        manager.bridge.visxSetStickyProperties("50", "320", "50", "top", "auto")
        manager.bridge.visxToSticky()
        idle()
        val sticky = manager.stickyHandler!!
        assertEquals(sticky.anchorViewMirror, manager.adContainer.parent)
        assertEquals(0f, manager.adContainer.y)
        scrollTo(1900)
        assertEquals(manager.containerWrapper, manager.adContainer.parent)

        manager.bridge.visxToSticky()
        idle()
        assertEquals(sticky.anchorViewMirror, manager.adContainer.parent)
        // Only the close button adds stickyAdWillBeClosed before the close; scrolling back closes
        // the sticky without it.
        sticky.closeButton.performClick()
        idle()
        assertEquals(manager.containerWrapper, manager.adContainer.parent)
        assertEquals(listOf("stickyAdOpened", "stickyAdClosed", "stickyAdOpened", "stickyAdWillBeClosed", "stickyAdClosed"),
            tracker.events.filter { it.startsWith("sticky") })
    }

    @Test
    fun refreshAfterAStickyRendersTheNewAdInTheSlotAndItCanGoStickyAgain() {
        val manager = loadAd()
        // The creative asks for 300 x 50; the sticky spans the screen's width.
        val goSticky = {
            manager.bridge.visxSetPlacementEffect("sticky", "300", "50", "300", "50")
            manager.bridge.visxSetStickyProperties("50", "300", "50", "bottom", "auto")
            manager.bridge.visxSetPlacementEffect("sticky", "300", "50", "300", "50")
            idle()
        }
        // The first ad goes sticky before the refresh.
        goSticky()
        val first = manager.adView
        // Refresh loads a new ad view into the normal slot: the sticky is closed and the container
        // is back in its wrapper before the new page finishes.
        manager.bridge.visxRefreshPlacement()
        Host.runUntil { manager.adView !== first }
        val adView = manager.adView!!
        assertEquals(manager.adContainer, adView.parent)
        assertEquals(manager.containerWrapper, manager.adContainer.parent)

        shadowOf(adView).webViewClient.onPageFinished(adView, "https://ad.adsdk.example/")
        idle()
        goSticky()
        assertEquals(manager.stickyHandler!!.anchorViewMirror, manager.adContainer.parent)
        val sticky = manager.stickyHandler!!.getProperties()
        // The new ad view takes the sticky's own width and height, not the 300 x 50 the creative
        // asked for.
        assertEquals(sticky.width to sticky.height, adView.layoutParams.width to adView.layoutParams.height)
        assertEquals(listOf("stickyAdOpened", "stickyAdClosed", "stickyAdOpened"), tracker.events.filter { it.startsWith("sticky") })
    }

    @Test
    fun companionShowsOverTheHostLayoutShiftedByAdjustCompanionAndItsCloseButtonClosesIt() {
        // adjustCompanion(30, 20) adds 30 px to the companion layout's height and raises its
        // target y by 20.
        val manager = loadAd { it.adjustCompanion(30, 20) }
        manager.bridge.visxShowBrandedTakeoverSticky("<p>brand</p>", "320", "100", "", "")
        idle()
        val companion = manager.bridge.companionHandler!!
        val layout = companion.containerLayout!!
        assertEquals(activity.window.decorView, layout.parent)
        // The height is the scroll view's height minus the navigation bar's height plus 30.
        assertEquals(scroll.height - DisplayUtil.getNavigationBarHeight(activity) + 30, layout.layoutParams.height)
        // targetY is the computed ad height minus the companion's 100 dp minus 20.
        assertEquals(DisplayUtil.computeAdSize(manager).height - px(100) - 20f, companion.targetY)
        assertTrue(js().contains("javascript:mraid.fireEvent('visxStickyIsDisplayed');"))

        // The close button hides the web container after a second of looper time and tells the
        // creative visxStickyIsClosed.
        companion.closeButton.performClick()
        idle(1000)
        assertEquals(View.INVISIBLE, companion.webContainer!!.visibility)
        assertTrue(js().contains("javascript:mraid.fireEvent('visxStickyIsClosed');"))
    }

    @Test
    fun companionHidesOnTheCreativesCallAndIsReleasedWhenTheAdCloses() {
        val manager = loadAd()
        manager.bridge.visxShowBrandedTakeoverSticky("<p>brand</p>", "320", "100", "", "")
        idle()
        val companion = manager.bridge.companionHandler!!
        // The creative's hide call, with an animation name, makes only the web container
        // invisible; close() later sets the whole layout to GONE.
        manager.bridge.visxHideBrandedTakeoverSticky("", "rising-up")
        idle(1000)
        assertEquals(View.INVISIBLE, companion.webContainer!!.visibility)

        manager.bridge.close()
        idle()
        assertEquals(View.GONE, companion.containerLayout!!.visibility)
    }

    @Test
    fun dynamicUiMovesTheUnderstitialBoundsWithTheHostViewUntilStopped() {
        lateinit var header: View
        // The header sits above the scroll view at 10 px; dynamicUI(header) makes the SDK follow
        // that view's layout changes.
        val manager = loadAd { header = View(activity); root.addView(header, 0, LinearLayout.LayoutParams(-1, 10)); it.dynamicUI(header) }
        manager.bridge.visxSetPlacementEffect("understitial", "320", "480", "320", "200")
        idle()
        val handler = manager.adContainer.understitialHandler!!
        val scrolled = scroll.scrollY
        // Growing the header to 100 px pushes the scroll view down: the understitial's viewTop
        // follows the scroll view's visible top, and the scroll position moves by one pixel.
        header.layoutParams.height = 100
        header.requestLayout()
        idle()
        assertEquals(DisplayUtil.getVisibleRect(scroll).top, handler.viewTop)
        assertEquals(scrolled + 1, scroll.scrollY)

        val top = handler.viewTop
        // After stopDynamicUI, another header change leaves viewTop where it was.
        manager.stopDynamicUI()
        header.layoutParams.height = 200
        header.requestLayout()
        idle()
        assertEquals(top, handler.viewTop)
    }

    @Test
    fun scrollEventsReachTheCreativeOnEachScroll() {
        val manager = loadAd()
        // Enabling sends an event for the current position and then one event per scroll; the
        // third comma-separated argument is the offset in dp.
        manager.bridge.visxEnableOnScrollEvent()
        scrollTo(100)
        scrollTo(300)
        val scrolls = js().filter { it.contains("mraid.visxOnScroll(") }.map { it.split(", ")[2] }
        assertEquals(listOf("0", "${DisplayUtil.pixelsToDips(100, activity)}", "${DisplayUtil.pixelsToDips(300, activity)}"), scrolls)
    }

    @Test
    fun refreshRequestsAndShowsANewAdUnlessMediated() {
        // Counts ad requests for this auid only.
        val requests = { AdServerStandIn.requests.count { it.path == AdServerStandIn.AD_PATH && it.query["auid"] == "auid" } }
        val manager = loadAd()
        manager.bridge.visxSetPlacementEffect("none", "300", "250", "300", "250")
        val first = manager.adView
        val before = requests()
        manager.bridge.visxRefreshPlacement()
        Host.runUntil { manager.adView !== first }
        assertEquals(before + 1, requests())
        // The new ad starts again at 320 x 50 with effect none, although the old one had been set
        // to 300 x 250.
        assertTrue(tracker.events.containsAll(listOf("onAdSizeChanged:320:50", "onEffectChange:none")))

        // With setMediation, refresh is refused with a warning, and no request is sent even after
        // two seconds.
        val mediated = loadAd { it.setMediation() }
        val loaded = requests()
        mediated.bridge.visxRefreshPlacement()
        idle(2000)
        assertEquals(loaded, requests())
        assertTrue(js().any { it.contains("visxRefreshPlacement not supported in mediation") })
    }

    @Test
    fun clearAndClosePlacementUnloadAndCloseWithTheirWarnings() {
        val manager = loadAd()
        // visxClosePlacement warns that it is deprecated and moves the MRAID state to HIDDEN.
        manager.bridge.visxClosePlacement()
        idle()
        assertTrue(js().any { it.contains("visxClosePlacement is deprecated use mraid.close()") })
        assertEquals(MraidProperties.State.HIDDEN, manager.mraidState)

        val cleared = loadAd()
        val view = cleared.adView!!
        // visxClearPlacement unloads the ad: the view is removed from its parent, the manager
        // drops it and the app gets onAdClosed.
        cleared.bridge.visxClearPlacement()
        idle()
        assertTrue(JsRecordingWebView.urls.any { it.contains("visxClearPlacement is deprecated use mraid.unload()") })
        assertEquals(null, cleared.adView)
        assertEquals(null, view.parent)
        assertTrue(tracker.events.contains("onAdClosed"))
    }

    @Test
    fun labelAboveAndMarkupBelowTheAdCountInTheSize() {
        // The label WebView goes above the container with id 10001 and the markup below it with id
        // 10002, each loaded as base64 data.
        val manager = loadAd { it.setAdvertisingLabel("Anzeige") }
        manager.bridge.visxShowAdvertisementMessageBelow("<b>brand</b>")
        idle()
        val wrapper = manager.containerWrapper!!
        val label = wrapper.getChildAt(0) as WebView
        val brand = wrapper.getChildAt(2) as WebView
        assertEquals(listOf(10001, 10002), listOf(label.id, brand.id))
        assertEquals(manager.adContainer, wrapper.getChildAt(1))
        assertEquals("Anzeige", String(Base64.decode(shadowOf(label).lastLoadData.data, 0)))
        // Robolectric draws no page: give the two web views the height their content would have.
        label.layoutParams.height = 30
        brand.layoutParams.height = 40
        wrapper.requestLayout()
        idle()
        // The reported height adds up the wrapper's children: 50 for the ad, 30 for the label and
        // 40 for the markup, 120 in all.
        assertEquals("onAdSizeChanged:320:${50 + 30 + 40}", tracker.events.last())

        // An empty message removes the label above, which leaves 50 + 40 = 90 and makes the
        // container the first child.
        manager.bridge.visxShowAdvertisementMessageAbove("")
        idle()
        assertEquals("onAdSizeChanged:320:${50 + 40}", tracker.events.last())
        assertEquals(manager.adContainer, wrapper.getChildAt(0))
    }

    @Test
    fun responseMessagesPutLabelAndMarkupAroundTheAd() {
        // messageAbove and messageBelow in the response's ext build the same three-child wrapper
        // without any bridge call.
        val manager = loadAd(answer = AdServerStandIn.Answer(200, "application/json",
            """{"adm":"<div>ad</div>","ext":{"size":{"width":320,"height":50},"effect":"none","messageAbove":"Anzeige","messageBelow":"<b>brand</b>"}}"""))
        val wrapper = manager.containerWrapper!!
        assertEquals(3, wrapper.childCount)
        assertEquals(10001, wrapper.getChildAt(0).id)
        assertEquals(10002, wrapper.getChildAt(2).id)
        assertEquals("<b>brand</b>", String(Base64.decode(shadowOf(wrapper.getChildAt(2) as WebView).lastLoadData.data, 0)))
    }

    @Test
    fun exposureReportsTheVisibleShareAndOffsetsAndMaxHeightChangeTheComputedSize() {
        // Offsets of 40 at the top and 60 at the bottom shrink the usable height by 100 px. The
        // wrapper starts at 2000 px, so the scroll below puts the viewport's bottom 25 dp into the
        // 50 dp ad, which is 50% exposed.
        val manager = loadAd { it.setTopBottomOffset(40, 60) }
        // Half of the ad shows at the bottom of the scroll view.
        scrollTo(2000 + px(25) - scroll.height)
        Host.runUntil(5) { JsRecordingWebView.urls.any { it.startsWith("javascript:mraid.exposureChange(50.0, {") } }

        // getMaxSize reports the scroll view's width and its height minus the 100 px of offsets,
        // both converted to dp.
        assertEquals("{\"width\":${DisplayUtil.pixelsToDips(scroll.width, activity)}, \"height\": ${DisplayUtil.pixelsToDips(scroll.height - 100, activity)}}",
            manager.bridge.getMaxSize())
        // setMaxSizeHeight replaces the reported height, which is then given as 200 without
        // conversion.
        manager.setMaxSizeHeight(200)
        assertTrue(manager.bridge.getMaxSize().endsWith("\"height\": 200}"))
    }
}
