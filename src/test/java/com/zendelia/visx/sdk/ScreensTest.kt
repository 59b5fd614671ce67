/*
 * Drives the ad manager's full-screen activities under Robolectric: the interstitial, the expanded
 * ad and the in-app landing page. load serves ad unit 1, signals the page finish by hand and waits
 * for onAdLoadingFinished. The manager then starts a screen through the host activity; the test
 * takes the queued intent and builds the activity with Robolectric.buildActivity. Each test then
 * checks where the ad view sits, the MRAID state and the ordered tracker events.
 */
package com.zendelia.visx.sdk

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.zendelia.visx.sdk.adview.VisxAd
import com.zendelia.visx.sdk.adview.modal.VisxExpandAdModalActivity
import com.zendelia.visx.sdk.adview.modal.VisxLandingPageModal
import com.zendelia.visx.sdk.adview.modal.VisxInterstitialActivity
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.ad.AdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.AdServerStandIn

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val host: Activity = Host.activity()
    private val tracker = RecordingTracker()

    /** Builds a manager for ad unit "1", which the stand-in serves, and lets its creative finish loading. */
    private fun load(configure: VisxAdManager.Builder.() -> VisxAdManager.Builder): VisxAdSDKManager {
        // The answer must be in place before build, because building alone starts the ad request.
        Host.server().adUnits["1"] = AdServerStandIn.Answer(200, "text/html", "<html><body>AD</body></html>")
        // configure runs between visxAdUnitID and build, so a test can add interstitial(), adSize
        // or fixedSize while this method keeps the context, callback and unit id.
        val manager = VisxAdManager.Builder().context(host).callback(tracker).visxAdUnitID("1").configure().build() as VisxAdSDKManager
        Host.runUntil { manager.adView != null }
        val adView = manager.adView!!
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand;
        // without it the wait below would not be met.
        shadowOf(adView).webViewClient.onPageFinished(adView, "https://ad.adsdk.example/")
        Host.runUntil { "onAdLoadingFinished" in tracker.events }
        return manager
    }

    /**
     * Each call takes the next queued intent off the shadow activity, so a second call returns a
     * later one, or null when nothing more was started.
     */
    private fun startedScreen(): android.content.Intent = shadowOf(host).nextStartedActivity

    @Test
    fun interstitialShowsOnItsBackgroundAndCreativeCloseClosesIt() {
        val manager = load { interstitial().setInterstitialBackground(Color.RED) }
        manager.showModalInterstitial()
        val intent = startedScreen()
        assertEquals(VisxInterstitialActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(VisxInterstitialActivity::class.java, intent).setup().get()

        // adContainer's parent is the root that was moved into the screen, so identity with the
        // content's first child shows that the ad view itself is displayed.
        val root = manager.adContainer.parent as ViewGroup
        assertSame(root, screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(Color.RED, (root.background as ColorDrawable).color)

        manager.bridge.close()
        Host.runUntil { screen.isFinishing }
        // Filtering on Interstitial drops loading and viewability events, and the order shows that
        // the will-close callback comes before the closed one.
        assertEquals(listOf("onInterstitialWillBeClosed", "onInterstitialClosed"), tracker.events.filter { "Interstitial" in it })
    }

    @Test
    fun aRecreatedInterstitialShowsTheSameAdOnItsSemiTransparentBackgroundAndASystemDestroyClosesIt() {
        // ARGB red with alpha 0x40, so the check shows that the alpha byte is kept along with the
        // colour.
        val manager = load { interstitial().setInterstitialBackground(0x40FF0000) }
        manager.showModalInterstitial()
        val screen = Robolectric.buildActivity(VisxInterstitialActivity::class.java, startedScreen()).setup()
        // recreate destroys and rebuilds the activity as a configuration change does; the same ad
        // must move into the new screen and no close callback may fire.
        screen.recreate()

        val root = manager.adContainer.parent as ViewGroup
        assertSame(root, screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(0x40FF0000, (root.background as ColorDrawable).color)
        assertTrue(tracker.events.none { "Interstitial" in it })
        // A plain destroy, unlike recreate, counts as closing, so onInterstitialClosed ends the
        // event list.
        screen.pause().stop().destroy()
        assertEquals("onInterstitialClosed", tracker.events.last())
    }

    @Test
    fun backTellsTheCreativeAndClosesTheInterstitial() {
        val manager = load { interstitial() }
        manager.showModalInterstitial()
        val screen = Robolectric.buildActivity(VisxInterstitialActivity::class.java, startedScreen()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        screen.onBackPressedDispatcher.onBackPressed()
        // Task by task, as viewability reports may be queued beside the event.
        val backPressed = "javascript:mraid.fireEvent('visxOnBackPressed');"
        val looper = shadowOf(Looper.getMainLooper())
        // Stops as soon as lastLoadedUrl is the back event or the queue is empty, since draining
        // everything would leave only the last script in lastLoadedUrl.
        while (!looper.isIdle && shadowOf(manager.adView).lastLoadedUrl != backPressed) looper.runOneTask()
        assertEquals(backPressed, shadowOf(manager.adView).lastLoadedUrl)
        assertTrue(screen.isFinishing)
        assertEquals(MraidProperties.State.HIDDEN, manager.mraidState)
        assertEquals("onInterstitialClosed", tracker.events.last())
    }

    @Test
    fun interstitialIsShownWithoutTheHostFromTheViewAndForANonFullscreenSize() {
        Host.server().adUnits["1"] = AdServerStandIn.Answer(200, "text/html", "<html><body>AD</body></html>")
        // VisxAd is a view built directly on the host activity, and displayInterstitial creates
        // its own manager, reached through interstitialManager.
        val view = VisxAd(host)
        view.displayInterstitial("1", Color.BLUE)
        val viewManager = view.interstitialManager as VisxAdSDKManager
        Host.runUntil { viewManager.adView != null }
        shadowOf(viewManager.adView).webViewClient.onPageFinished(viewManager.adView, "https://ad.adsdk.example/")
        // The colour given to displayInterstitial travels in the intent under color_key, and a
        // missing extra would read as 0 and fail.
        assertEquals(Color.BLUE, startedScreen().getIntExtra("color_key", 0))

        // A manager built with AdSize.INTERSTITIAL_300x600 and no interstitial() call must still
        // start VisxInterstitialActivity once loaded.
        load { adSize(AdSize.INTERSTITIAL_300x600) }
        assertEquals(VisxInterstitialActivity::class.java.name, startedScreen().component!!.className)
    }

    @Test
    fun expandMovesTheAdIntoItsScreenAndBothClosesPutItBackForGood() {
        val manager = load { adSize(Size(320, 50)).fixedSize() }
        val wrapper = manager.adContainer.parent as ViewGroup
        // The wrapper sits in the host layout, so that each close can return the ad to it for the
        // parent check.
        host.setContentView(FrameLayout(host).apply { addView(wrapper) })

        // Expands the same manager twice, closing once from the creative and once by the native
        // button, so the ad must be expandable again after either close.
        for (closeByCreative in listOf(true, false)) {
            manager.bridge.setExpandProperties("320", "480", "false")
            manager.bridge.expand()
            val intent = startedScreen()
            assertEquals(VisxExpandAdModalActivity::class.java.name, intent.component!!.className)
            val screen = Robolectric.buildActivity(VisxExpandAdModalActivity::class.java, intent).setup().get()
            // single() fails when there is no Button or more than one, so a close button left over
            // from the first round would also fail here.
            val button = (0 until manager.adContainer.childCount).map { manager.adContainer.getChildAt(it) }.filterIsInstance<Button>().single()
            assertEquals(R.drawable.ic_grey_close, shadowOf(button.background).createdFromResId)
            assertSame(screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0), manager.adContainer.parent)
            assertEquals(MraidProperties.State.EXPANDED, manager.mraidState)

            if (closeByCreative) manager.bridge.close() else button.performClick()
            Host.runUntil { screen.isFinishing }
            assertSame(wrapper, manager.adContainer.parent)
            assertEquals(MraidProperties.State.DEFAULT, manager.mraidState)
            assertTrue(button.parent == null)
            assertEquals(View.GONE, manager.closeRegion!!.visibility)
        }
        // Unloading later reaches no finished modal, which would move the ad and resume again.
        manager.bridge.unload()
        Host.runUntil { "onAdClosed" in tracker.events }
        // One leave/resume pair per expand and no further resume from unload.
        assertEquals(listOf("onAdLeftApplication", "onAdResumeApplication", "onAdLeftApplication", "onAdResumeApplication"),
            tracker.events.filter { "Application" in it })
    }

    @Test
    fun inAppViewOpensTheLandingPageAndLeavingItIsReported() {
        val manager = load { adSize(Size(320, 50)) }
        manager.bridge.openInAppView("http://landing.example/")
        // An http URL is refused: no screen starts and only a log line records it.
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(ShadowLog.getLogs().any { "does not start with https:// or // -> http://landing.example/" in it.msg })

        manager.bridge.openInAppView("https://landing.example/page")
        val intent = startedScreen()
        assertEquals(VisxLandingPageModal::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(VisxLandingPageModal::class.java, intent).setup()
        val page = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://landing.example/page", shadowOf(page).lastLoadedUrl)

        screen.get().onBackPressedDispatcher.onBackPressed()
        screen.destroy()
        // Both openInAppView calls report a click, the refused http one included; the page reports
        // opened with false for an in-app view, and closed on destroy.
        assertEquals(listOf("onAdClicked", "onAdClicked", "onLandingPageOpened:false", "onLandingPageClosed"),
            tracker.events.filter { "Clicked" in it || "LandingPage" in it })
    }
}
