/*
 * Robolectric tests for header bidding, the mediation fallback waterfall, a remote-config switch
 * and the Open Measurement session. A response with a fallback block and no adm makes the SDK walk
 * its mediation list. It looks up adapters by className and calls loadAd with the entry's
 * parameter map plus SDK fields. HostMediationAdapter answers asynchronously and records each call
 * in a list shared by all its instances, so reset clears that list before every test. The tracker
 * records callbacks as strings, and a test that builds several managers clears it between loads.
 */
package com.zendelia.visx.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import com.iab.omid.library.yoc.Omid
import com.iab.omid.library.yoc.adsession.AdSession
import com.iab.omid.library.yoc.adsession.FriendlyObstructionPurpose
import com.quanorel.sdk.HdmiAudioReceiver
import com.quanorel.sdk.ScreenStateReceiver
import com.zendelia.visx.sdk.mediation.VISXMediationEventListener
import com.zendelia.visx.sdk.mediation.adapter.VisxMediationAdapter
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn.Answer

/** A host's mediation adapter: it answers later, as an ad network would, with a view unless told it has no ad. */
class HostMediationAdapter : VisxMediationAdapter {
    /**
     * The copy keeps each recorded map apart from the caller's. Posting the answer means loadAd
     * returns before any result, and the view is handed over through showAd before onAdLoaded
     * fires.
     */
    override fun loadAd(targetingParams: Map<String, String>?, context: Context, eventListener: VISXMediationEventListener?) {
        loads += HashMap(targetingParams)
        Handler(Looper.getMainLooper()).post {
            if (targetingParams?.get("fill") == "no") eventListener?.mediationFailWithNoAd()
            else { eventListener?.showAd(FrameLayout(context)); eventListener?.onAdLoaded() }
        }
    }
    override fun show() {}
    override fun destroy() {}
    /**
     * Shared by every instance, since the SDK creates the adapter itself; reset empties it.
     */
    companion object { val loads = mutableListOf<Map<String, String>>() }
}

@RunWith(RobolectricTestRunner::class)
class BiddingTest {

    private val tracker = RecordingTracker()

    @After
    fun forgetConfig() {
        // The site config loaded by initialize lives in this singleton, and clearing it keeps the
        // disabled-mediation setting out of later tests.
        RemoteConfigHandler.instance = null
    }

    @Before
    fun reset() {
        HostMediationAdapter.loads.clear()
        Omid.a.a = false
    }

    /**
     * Registers the answer first, because building the manager starts the request; build lets a
     * test add options such as headerBidding before build().
     */
    private fun load(auid: String, body: String, build: (VisxAdManager.Builder) -> Unit = {}): VisxAdSDKManager {
        Host.server().adUnits[auid] = Answer(200, "application/json", body)
        val builder = VisxAdManager.Builder().context(Host.activity()).visxAdUnitID(auid).adSize(Size(320, 50)).callback(tracker)
        build(builder)
        return builder.build() as VisxAdSDKManager
    }

    /**
     * One mediation entry. The fill value in parameter reaches the adapter as a targeting
     * parameter, and that is how HostMediationAdapter is told whether to fill.
     */
    private fun adapter(className: String, fill: String) =
        """{"className":"$className","packageName":"com.zendelia.visx.sdk","label":"t","parameter":{"fill":"$fill"}}"""

    /**
     * A response with a size but no adm, whose fallback lists the given entries in waterfall
     * order.
     */
    private fun fallback(vararg adapters: String) =
        """{"ext":{"size":{"width":320,"height":50}},"fallback":{"show_ad":true,"mediation":[${adapters.joinToString(",")}]}}"""

    @Test
    fun headerBiddingGivesPriceAndCurrencyAndWaitsForRenderAd() {
        // With headerBidding the response is only reported, with price and currency appended to
        // the event, and no ad view exists until renderAd is called.
        val manager = load("77", """{"adm":"<html><body>bid</body></html>","ext":{"size":{"width":320,"height":50},"price":0.42,"currency":"USD"}}""") { it.headerBidding() }

        Host.runUntil { tracker.events.any { it.startsWith("onAdResponseReceived") } }
        assertEquals("onAdResponseReceived:0.42:USD", tracker.events.last())
        assertNull(manager.adView)

        // renderAd creates the WebView as the container's first child and loads the adm body into
        // it.
        manager.renderAd()
        assertEquals(manager.adView, manager.adContainer.getChildAt(0))
        assertTrue(shadowOf(manager.adView).lastLoadDataWithBaseURL.data.contains("<body>bid</body>"))
    }

    @Test
    fun eachAdsFallbackStartsAtItsFirstAdapterAndSkipsOneWithNoAd() {
        // The first entry answers with no ad and the second one fills.
        val manager = load("78", fallback(adapter("HostMediationAdapter", "no"), adapter("HostMediationAdapter", "yes")))

        Host.runUntil { "onAdLoadingFinished" in tracker.events }
        // Both adapters were asked, in list order.
        assertEquals(listOf("no", "yes"), HostMediationAdapter.loads.map { it["fill"] })
        val params = HostMediationAdapter.loads.last()
        // Besides the entry's own parameters, the SDK adds wrapperType, the ad unit id as auid and
        // the app's package name as bi.
        assertEquals(listOf("visx_sdk_android", "78", RuntimeEnvironment.getApplication().packageName),
            listOf(params["wrapperType"], params["auid"], params["bi"]))
        assertTrue(manager.adContainer.getChildAt(0) is FrameLayout)

        // The next ad's waterfall starts at its own first adapter, which fills; one the app lacks is
        // passed over without a failure report.
        HostMediationAdapter.loads.clear()
        tracker.events.clear()
        // NoSuchAdapter cannot be loaded, so the walk moves on; the second entry fills, so the
        // third, which would report no fill, is never asked.
        val next = load("81", fallback(adapter("NoSuchAdapter", "yes"), adapter("HostMediationAdapter", "yes"), adapter("HostMediationAdapter", "no")))
        Host.runUntil { tracker.events.any { it == "onAdLoadingFinished" || it.startsWith("onAdLoadingFailed") } }
        assertEquals(listOf("onAdRequestStarted", "onAdLoadingFinished"), tracker.events)
        assertEquals(listOf("yes"), HostMediationAdapter.loads.map { it["fill"] })
        assertTrue(next.adContainer.getChildAt(0) is FrameLayout)
    }

    @Test
    fun fallbackFailuresGiveTheirCodes() {
        // Code 303 ends the load when no adapter in the list yields an ad: first the only class
        // does not exist, then the only adapter has no fill.
        load("79", fallback(adapter("NoSuchAdapter", "yes")))
        Host.runUntil { tracker.events.any { it.startsWith("onAdLoadingFailed:303") } }
        assertEquals(listOf("onAdRequestStarted", "onAdLoadingFailed:303:true"), tracker.events)

        tracker.events.clear()
        load("80", fallback(adapter("HostMediationAdapter", "no")))
        Host.runUntil { tracker.events.any { it.startsWith("onAdLoadingFailed") } }
        assertEquals(listOf("onAdRequestStarted", "onAdLoadingFailed:303:true"), tracker.events)

        // The site's remote config turns mediation off for the ad unit: no adapter is asked.
        HostMediationAdapter.loads.clear()
        tracker.events.clear()
        // The site config holds a mediation feature for ad unit 82 whose disable parameter is
        // true.
        Host.server().sites["s"] = """{"id":"s","configurations":[],"adunits":[{"auid":"82","configurations":[""" +
            """{"featureClass":"mediation","parameters":[{"key":"disable","type":"Boolean","value":true}]}]}]}"""
        // initialize fetches the config for site "s" from the server; the wait below holds the
        // load back until the handler has the mediation items for 82.
        VisxSDK.initialize(RuntimeEnvironment.getApplication(), "s")
        Host.runUntil { RemoteConfigHandler.instance!!.getFeatureItems("82", "mediation").isNotEmpty() }
        load("82", fallback(adapter("HostMediationAdapter", "yes")))
        Host.runUntil { tracker.events.any { it.startsWith("onAdLoadingFailed") } }
        assertEquals(listOf("onAdRequestStarted", "onAdLoadingFailed:303:true"), tracker.events)
        // Mediation is refused before any adapter call, yet the failure code is the same 303 as in
        // the cases above.
        assertTrue(HostMediationAdapter.loads.isEmpty())
    }

    @Test
    fun pageLoadStartsTheOmSessionWithTheAdViewAndFriendlyObstructions() {
        val activity = Host.activity()
        val host = FrameLayout(activity)
        val overlay = View(activity)
        // A 40 x 40 host view, declared below as a friendly obstruction with a purpose string and
        // a reason.
        host.addView(overlay, 40, 40)
        activity.setContentView(host)
        Host.server().adUnits["81"] = Answer(200, "application/json", """{"adm":"<p>om</p>","ext":{"size":{"width":320,"height":50}}}""")
        val manager = VisxAdManager.Builder().context(activity).visxAdUnitID("81").adSize(Size(320, 50)).callback(tracker)
            .friendlyObstruction(overlay, "overlay", "host overlay").build() as VisxAdSDKManager
        // The wrapper goes into the laid-out host, so the ad view is attached when the page
        // finishes.
        host.addView(manager.containerWrapper)
        Host.runUntil { manager.adView != null }
        val webView = manager.adView!!
        // The page-finished callback starts the session, and the last entry in startedSessions is
        // then this ad's session; the wait covers the obstruction being added after layout.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://mobile-sdk.example/")
        host.requestLayout()
        val session = AdSession.startedSessions.last()
        Host.runUntil { session.friendlyObstructions.any { it.view == overlay } }

        assertEquals(webView, session.adView)
        // The SDK registers its own close button with the CLOSE_AD purpose, and the host's reason
        // string is kept exactly as given.
        assertTrue(session.friendlyObstructions.any { it.view == manager.closeButton && it.purpose == FriendlyObstructionPurpose.CLOSE_AD })
        assertEquals("host overlay", session.friendlyObstructions.first { it.view == overlay }.reason)
        // The sticky and companion views the creative opens are friendly obstructions too.
        manager.bridge.visxShowBrandedTakeoverSticky("<p>brand</p>", "320", "100", "", "")
        // The order matters: the companion opens first, then the sticky effect is set, given top
        // placement and switched on; each mirror view is matched by its fixed reason string.
        manager.bridge.visxSetPlacementEffect("sticky", "320", "50", "320", "50")
        manager.bridge.visxSetStickyProperties("50", "320", "50", "top", "auto")
        manager.bridge.visxToSticky()
        Host.runUntil { session.friendlyObstructions.map { it.reason }.containsAll(listOf(
            "Transparent Anchor View Mirror for StickyAd", "Transparent Anchor View Mirror for CompanionAd")) }
        // The receivers for HDMI audio and screen state are registered on the application by this
        // point.
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.map { it.broadcastReceiver.javaClass }
        assertTrue(receivers.containsAll(listOf(HdmiAudioReceiver::class.java, ScreenStateReceiver::class.java)))
    }
}
