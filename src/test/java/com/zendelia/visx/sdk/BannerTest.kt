/*
 * Robolectric tests that build banners in code, from an activity or from XML attributes, and
 * answer their ad requests from AdServerStandIn. They check what the callback records: callback
 * order, the rendered page, failure codes, expiry, request parameters, refresh and lifecycle
 * calls. Each test registers an answer per ad unit in the server's adUnits map before building,
 * because building already starts the request. The requests the server saw are read back to count
 * loads and inspect query parameters. Time passes only when the main looper is advanced, so timers
 * such as expiry are driven with idleFor.
 */
package com.zendelia.visx.sdk

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.util.Size
import androidx.preference.PreferenceManager
import com.zendelia.visx.sdk.adview.VisxAd
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.util.constants.VISXConstants
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn
import standin.AdServerStandIn.Answer

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private val markup = "<div id='creative'>ad</div>"
    private val json = """{"adm":"$markup","ext":{"size":{"width":320,"height":50},"effect":"none"}}"""

    /**
     * Builds a 320 x 50 banner for the given ad unit; the cast exposes the manager's views and
     * state to the assertions, and no loadAd call is needed for the first request.
     */
    private fun banner(tracker: RecordingTracker, auid: String, activity: Activity = Host.activity(), custom: HashMap<String, String> = HashMap()) =
        VisxAdManager.Builder().context(activity).visxAdUnitID(auid).adSize(Size(320, 50))
            .callback(tracker).customTargetParams(custom).build() as VisxAdSDKManager

    /** Waits for the ad view and finishes its page load, as the WebView would. */
    private fun pageLoaded(manager: VisxAdSDKManager): VisxAdView {
        Host.runUntil { manager.adView != null }
        val webView = manager.adView!!
        // The tracker sees onAdLoadingFinished only after this callback, which is why later tests
        // wait for that event after calling pageLoaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, VISXConstants.AD_BASE_URL)
        return webView
    }

    /** Runs the main looper and the request threads for a while. */
    private fun settle(seconds: Int) = repeat(seconds * 20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

    /**
     * Keeps only requests on AD_PATH, so the counts below are ad loads alone.
     */
    private fun adRequests() = AdServerStandIn.requests.filter { it.path == AdServerStandIn.AD_PATH }

    @Test
    fun bannerInCodeShowsTheServedMarkupFromJsonAndHtmlResponses() {
        // Both ad units are answered before either activity starts: 9001 with the JSON envelope
        // whose adm holds the markup, and 9002 with the bare markup served as HTML.
        val server = Host.server()
        server.adUnits["9001"] = Answer(200, "application/json", json)
        server.adUnits["9002"] = Answer(200, "text/html; charset=utf-8", markup)
        for (auid in listOf("9001", "9002")) {
            // The auid travels in the launch intent; the activity's banner and its callbacks list
            // are checked afterwards.
            val host = Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra("auid", auid)).setup().get()
            val manager = host.banner as VisxAdSDKManager
            val webView = pageLoaded(manager)

            assertEquals(listOf("onAdRequestStarted", "onAdResponseReceived", "onAdLoadingStarted", "onAdLoadingFinished"), host.callbacks)
            val page = shadowOf(webView).lastLoadDataWithBaseURL
            // Both response types end up as the same page: the markup plus the mraid.js script
            // tag, loaded under AD_BASE_URL.
            assertTrue(page.data.contains(markup) && page.data.contains("<script src=\"mraid.js\">"))
            assertEquals(VISXConstants.AD_BASE_URL, page.baseUrl)
            assertSame(manager.adContainer, webView.parent)
            assertTrue(webView.isAttachedToWindow)
            // The last request carries this loop's auid, and the final count of 2 shows that each
            // activity sent exactly one request.
            assertEquals(auid, adRequests().last().query["auid"])
        }
        assertEquals(2, adRequests().size)
    }

    @Test
    fun failuresReachTheTrackerWithTheirCodes() {
        val server = Host.server()
        server.adUnits["404"] = Answer(404, "text/plain", "unknown")
        server.adUnits["500"] = Answer(500, "text/plain", "down")
        server.adUnits["bad"] = Answer(200, "application/json", "not json")
        // Ad unit "none" has no registered answer. Each entry reads callback:code:flag, and the
        // flag is true only on the failure that no retry follows. A 404 gives 103 at once, a 500
        // gives 102 three times, and unparsable JSON gives 201 followed by 202.
        val cases = mapOf(
            "none" to listOf("onAdLoadingFailed:202:true"),
            "404" to listOf("onAdLoadingFailed:103:true"),
            // A 5xx is retried until the tries are used up; the last failure is final.
            "500" to List(2) { "onAdLoadingFailed:102:false" } + "onAdLoadingFailed:102:true",
            "bad" to listOf("onAdLoadingFailed:201:false", "onAdLoadingFailed:202:true"))
        for ((auid, failures) in cases) {
            val tracker = RecordingTracker()
            banner(tracker, auid)
            Host.runUntil { tracker.events.count { it.startsWith("onAdLoadingFailed") } >= failures.size }
            // Waiting for the expected count alone could miss extra failures. settle(3) runs 60
            // rounds, which is 3 s of looper time in 50 ms steps plus about 0.6 s of real sleep
            // for the request threads, so a late retry is recorded before the exact list is
            // compared.
            settle(3)
            assertEquals(auid, failures, tracker.events.filter { it.startsWith("onAdLoadingFailed") })
        }

        // With no network, each try fails at once; the third reports 100.
        val offline = Host.activity()
        // With no active network the connectivity check finds nothing connected.
        shadowOf(offline.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val tracker = RecordingTracker()
        banner(tracker, "9001", offline)
        Host.runUntil { tracker.events.isNotEmpty() }
        assertEquals(listOf("onAdLoadingFailed:100:true"), tracker.events)
    }

    @Test
    fun anAdLeftUnseenExpiresAfterFifteenMinutes() {
        Host.server().adUnits["9001"] = Answer(200, "application/json", json)
        val tracker = RecordingTracker()
        pageLoaded(banner(tracker, "9001"))
        Host.runUntil { "onAdLoadingFinished" in tracker.events }

        // 899 s of looper time keeps the ad inside its 900 s (15 minute) life; the next second
        // crosses that limit and the expiry arrives as final failure 501.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(899))
        assertEquals("onAdLoadingFinished", tracker.events.last())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("onAdLoadingFailed:501:true", tracker.events.last())
    }

    @Test
    fun consentLimitAdTrackingAndCustomParametersReachTheRequest() {
        Host.server()
        val activity = Host.activity()
        // commit writes synchronously, so the consent values are stored before the manager is
        // built and are present in its first request.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtcf").commit()
        val manager = banner(RecordingTracker(), "9001", activity, hashMapOf("section" to "sports"))
        Host.runUntil { adRequests().isNotEmpty() }
        val query = adRequests().single().query
        // The IAB TCF keys become gdpr_applies and gdpr_consent, the custom parameter keeps its
        // own key, and lmt stays 0 until limitAdTracking is set.
        assertEquals(listOf("1", "CPtcf", "sports", "0"), listOf(query["gdpr_applies"], query["gdpr_consent"], query["section"], query["lmt"]))

        manager.limitAdTracking = true
        manager.loadAd()
        // The second request, sent by the explicit loadAd, carries the changed flag.
        Host.runUntil { adRequests().size == 2 }
        assertEquals("1", adRequests().last().query["lmt"])
    }

    @Test
    fun bannerInXmlShowsTheAdInsideTheViewRefreshesAndStopsWhenDetached() {
        Host.server().adUnits["9001"] = Answer(200, "application/json", json)
        val activity = Host.activity()
        // adID and adSize arrive as layout attributes; "320x50" is parsed into the manager's width
        // and height.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adID, "9001").addAttribute(R.attr.adSize, "320x50").build()
        val visxAd = VisxAd(activity, attrs)
        activity.setContentView(visxAd)
        val manager = visxAd.adManager as VisxAdSDKManager
        val webView = pageLoaded(manager)

        // The view holds the manager's wrapper as its first child, and the ad's WebView sits in
        // the container inside that wrapper.
        assertSame(manager.containerWrapper, visxAd.getChildAt(0))
        assertSame(manager.adContainer, webView.parent)
        assertEquals(Size(320, 50), Size(manager.width, manager.height))
        // Without the isFixedSize attribute the banner is not built as fixed size.
        assertTrue(manager.isUniversalAd)
        visxAd.refresh()
        Host.runUntil { adRequests().size == 2 }

        // A refresh whose request has not run yet is dropped when the view goes.
        visxAd.refresh()
        // Replacing the content view detaches the banner; three seconds of settling then show that
        // the pending refresh never reached the server.
        activity.setContentView(android.widget.FrameLayout(activity))
        settle(3)
        assertEquals(2, adRequests().size)
    }

    @Test
    fun pauseResumeAndStopReachTheAdAndWhatTheManagerStarted() {
        Host.server().adUnits["9001"] = Answer(200, "application/json", json)
        val tracker = RecordingTracker()
        val manager = banner(tracker, "9001")
        val webView = pageLoaded(manager)
        Host.runUntil { "onAdLoadingFinished" in tracker.events }

        manager.pause()
        manager.resume()
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled())

        // The manager holds one observer on the system settings URI while loaded, and stop has to
        // remove it.
        val observers = { shadowOf(manager.context.contentResolver).getContentObservers(Settings.System.CONTENT_URI) }
        assertEquals(1, observers().size)
        manager.loadAd()
        manager.stop()
        // 1000 s is past the 900 s expiry, so an unchanged last event shows that stop also
        // cancelled the expiry timer. The request count shows that the loadAd issued just before
        // stop never went out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1000))
        settle(1)
        assertEquals(1, adRequests().size)
        assertEquals("onAdLoadingFinished", tracker.events.last())
        assertTrue(observers().isEmpty())
    }
}
