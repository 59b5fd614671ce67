/*
 * Tests how VisxSDK.initialize fetches and stores a site's configuration JSON, and how its feature
 * classes delivery, placement and logging change ad loading, display and remote logging. The
 * param, configs and site helpers build that JSON: a parameter nests in a feature class, and the
 * feature class nests in the site-wide or a per-ad-unit configurations array. initialize has the
 * server answer that JSON for site-1 and waits for the first fetch, then load shows an ad in a
 * host activity. Shared preferences carry the stored config between the steps of one test.
 */
package com.zendelia.visx.sdk

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.preference.PreferenceManager
import com.zendelia.visx.sdk.adview.effect.ManualUnderstitialHandler
import com.zendelia.visx.sdk.adview.modal.VisxInterstitialActivity
import com.zendelia.visx.sdk.connection.ConnectionManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val tracker = RecordingTracker()
    private lateinit var activity: Activity

    /**
     * The value goes in unquoted, so the caller passes JSON text; a quoted value such as "false"
     * under type Boolean makes a parameter whose value is a string.
     */
    private fun param(key: String, type: String, value: String) = """{"key":"$key","type":"$type","value":$value}"""
    private fun configs(featureClass: String, vararg params: String) =
        """[{"featureClass":"$featureClass","parameters":[${params.joinToString(",")}]}]"""
    /**
     * The first argument is the site-wide configurations array, and each pair adds an ad unit with
     * its auid first and its configurations second; site("[]", "u" to configs(...)) has no
     * site-wide entries and one entry for u.
     */
    private fun site(configurations: String = "[]", vararg adUnits: Pair<String, String>) =
        """{"id":"site-1","name":"x","customOptions":"","configurations":$configurations,"adunits":[""" +
            adUnits.joinToString(",") { """{"auid":"${it.first}","configurations":${it.second}}""" } + "]}"

    @After
    fun forgetConfig() {
        // The handler is held in a static field, and initialize reuses it when set, so without
        // clearing it the next test would run against this test's handler.
        RemoteConfigHandler.instance = null
    }

    /** The host initialises the SDK; the stand-in serves the site's config (or knows no such site). */
    private fun initialize(config: String?): AdServerStandIn {
        val server = Host.server()
        // With null no site is stored, so the server answers 404 for site-1.
        config?.let { server.sites["site-1"] = it }
        VisxSDK.initialize(app, "site-1")
        awaitFetch(server, 0)
        return server
    }

    /** Waits until the fetch after the given number of requests has been answered and handled. */
    private fun awaitFetch(server: AdServerStandIn, before: Int) =
        Host.runUntil { server.requests.size > before && ConnectionManager.instance!!.activeConnections.isEmpty() }

    /** Lets the main looper and the connections run for half a second. */
    private fun settle() = (System.currentTimeMillis() + 500).let { end -> Host.runUntil { System.currentTimeMillis() > end } }

    private fun load(auid: String, builder: VisxAdManager.Builder.() -> Unit = {}): VisxAdSDKManager {
        AdServerStandIn.adUnits[auid] = AdServerStandIn.Answer(200, "text/html", "<html><body>AD</body></html>")
        activity = Host.activity()
        val manager = VisxAdManager.Builder().context(activity).visxAdUnitID(auid).adSize(Size(320, 50))
            .callback(tracker).apply(builder).build() as VisxAdSDKManager
        activity.setContentView(FrameLayout(activity).apply { addView(manager.containerWrapper) })
        Host.runUntil { manager.adView != null }
        // Robolectric's WebView finishes no page by itself, so the finish is signalled by hand;
        // without it onAdLoadingFinished would not arrive.
        shadowOf(manager.adView!!).webViewClient.onPageFinished(manager.adView, "https://ad.adsdk.example/")
        Host.runUntil { "onAdLoadingFinished" in tracker.events }
        return manager
    }

    @Test
    fun initializeStoresTheConfigAndReplacesItOnlyWhenOlderThanSixHours() {
        val server = initialize("""{"id":"a"}""")
        // single() also proves the first initialize sent exactly one request.
        assertEquals("site-1", server.requests.single().query["sid"])
        assertEquals("""{"id":"a"}""", prefs.getString(RemoteConfigHandler.JSON_KEY, null)!!.trim())
        assertTrue(prefs.getString(RemoteConfigHandler.RANDOM_PROBABILITY_KEY, null)!!.toDouble() in 0.0..1.0)
        val handler = RemoteConfigHandler.instance
        // A second initialize with another site id keeps the existing handler, and the final
        // assertion shows that site-2 is never requested.
        VisxSDK.initialize(app, "site-2")
        assertSame(handler, RemoteConfigHandler.instance)

        // Hours are counted whole: 6 h 59 min keeps the stored config, 7 h lets a fetch replace it.
        for ((minutes, expected) in listOf(419 to "a", 420 to "c")) {
            server.sites["site-1"] = """{"id":"c"}"""
            // Back-dates the stored timestamp: 419 × 60 000 ms is 6 h 59 min and 420 × 60 000 ms
            // is 7 h.
            val timestamp = System.currentTimeMillis() - minutes * 60_000L
            prefs.edit().putString(RemoteConfigHandler.TIMESTAMP_KEY, timestamp.toString()).commit()
            val before = server.requests.size
            handler!!.fetchRemoteConfig()
            // The wait needs a new request even in the 419-minute round, so the fetch is still
            // sent and only its answer is not stored.
            awaitFetch(server, before)
            assertEquals("""{"id":"$expected"}""", prefs.getString(RemoteConfigHandler.JSON_KEY, null)!!.trim())
        }
        assertTrue(server.requests.none { it.query["sid"] == "site-2" })
    }

    @Test
    fun deliveryDisableForAnAdUnitKeepsItsRequestFromBeingSent() {
        // Only ad unit off carries delivery disable = true; the site-wide list is empty.
        val server = initialize(site("[]", "off" to configs("delivery", param("disable", "Boolean", "true"))))
        VisxAdManager.Builder().context(Host.activity()).visxAdUnitID("off").adSize(Size(320, 50)).callback(tracker).build()
        Host.runUntil { tracker.events.any { it.startsWith("onAdLoadingFailed") } }

        // The request is announced, then fails at once with code 202 marked final, and the next
        // check confirms that no ad request reached the server.
        assertEquals(listOf("onAdRequestStarted", "onAdLoadingFailed:202:true"), tracker.events)
        assertTrue(server.requests.none { it.path == AdServerStandIn.AD_PATH })

        // An empty 204 from the ad server is the same final "no ad".
        tracker.events.clear()
        server.adUnits["empty"] = AdServerStandIn.Answer(204, "text/plain", "")
        VisxAdManager.Builder().context(Host.activity()).visxAdUnitID("empty").adSize(Size(320, 50)).callback(tracker).build()
        Host.runUntil { tracker.events.any { it.startsWith("onAdLoadingFailed") } }
        assertEquals(listOf("onAdRequestStarted", "onAdLoadingFailed:202:true"), tracker.events)
    }

    @Test
    fun interstitialBackgroundFromTheConfigWinsOverTheHostsColour() {
        initialize(site(configs("placement", param("interstitial.background", "String", "\"#102030\""))))
        // The builder asks for Color.RED, and the config's interstitial.background string is
        // expected to be parsed and applied in its place.
        val manager = load("inter") { interstitial().setInterstitialBackground(Color.RED) }
        manager.showModalInterstitial()
        val intent = shadowOf(activity).nextStartedActivity
        // Robolectric only queues the started intent, so the test builds the interstitial activity
        // from it itself.
        val modal = Robolectric.buildActivity(VisxInterstitialActivity::class.java, intent).setup().get()

        val root = modal.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals(Color.parseColor("#102030"), (root.background as ColorDrawable).color)
    }

    @Test
    fun brandedTakeoverAndExposureSwitchesAreReadFromTheConfig() {
        // All three placement switches are set on the inline ad unit only; two are Booleans and
        // messageAbove is a JSON string.
        initialize(site("[]", "inline" to configs("placement", param("inline.disableBrandedTakeover", "Boolean", "true"),
            param("inline.disableExposureUnderstitial", "Boolean", "true"), param("inline.messageAbove", "String", "\"Ad\""))))
        val manager = load("inline")
        // With inline.disableBrandedTakeover set, this call from the creative is expected to leave
        // the companion handler without a webContainer.
        manager.bridge.visxShowBrandedTakeoverSticky("<p>brand</p>", "320", "100", "slide", "bottom")
        settle()

        // Not built, so not shown; the understitial's Boolean switch reads without a cast failure.
        assertNull(manager.bridge.companionHandler!!.webContainer)
        ManualUnderstitialHandler.checkExposureConfig(manager)
        // The config's message stands above the ad as its label.
        assertEquals(View.VISIBLE, manager.containerWrapper!!.findViewById<View>(10001)?.visibility)
        // Closing the ad releases the companion that was never built.
        manager.bridge.close()
        settle()
        // The MRAID state is compared through toString, as the lowercase name hidden.
        assertEquals("hidden", manager.mraidState.toString())
    }

    @Test
    fun missingMalformedOrMistypedConfigsAreReadAsTheValidatorAllows() {
        initialize(null)
        val handler = RemoteConfigHandler.instance!!
        // Writes json into the preferences when one is given, so null keeps whatever is stored,
        // and then lists the keys the handler returns for that ad unit and feature class.
        fun keys(json: String?, auid: String = "u", featureClass: String = "delivery"): List<String> {
            json?.let { prefs.edit().putString(RemoteConfigHandler.JSON_KEY, it).commit() }
            return handler.getFeatureItems(auid, featureClass).map { it.key }
        }
        // The stand-in's "unknown site" answer, text that is not JSON, and arrays of the wrong type.
        for (json in listOf(null, "not json", """{"configurations":"oops"}""", """{"adunits":{"auid":"u"}}""")) {
            // Each case must yield no items rather than an exception: nothing stored, text that is
            // not JSON, configurations given as a string, and adunits given as an object.
            assertEquals(emptyList<String>(), keys(json))
        }
        assertFalse(RemoteConfigHandler.checkDeliveryDisabled("u"))

        // Only parameters that have a key and a value of their declared type are kept; site-wide
        // ones come first, then the ad unit's own, and other feature classes and ad units are left out.
        val mixed = site(
            """[{"featureClass":"delivery","parameters":[${param("", "String", "\"x\"")},${param("on", "Boolean", "true")},
                ${param("off", "Boolean", "\"false\"")},${param("bad", "Boolean", "\"yes\"")},${param("text", "String", "\"x\"")},
                ${param("n", "Number", "1")},5]},{"featureClass":"placement","parameters":[${param("p", "String", "\"x\"")}]}]""",
            "u" to configs("delivery", param("disable", "Boolean", "true")), "v" to configs("delivery", param("v", "String", "\"x\"")))
        // Traced: the empty key is dropped, on is kept, off is kept because the string "false"
        // passes as a Boolean, bad is dropped because "yes" does not, text is kept, n of type
        // Number and the bare 5 are dropped, then u's disable follows; p and v are left out.
        assertEquals(listOf("on", "off", "text", "disable"), keys(mixed))
        assertTrue(RemoteConfigHandler.checkDeliveryDisabled("u"))
        // Ad unit w has no entry of its own, so only the three site-wide keys remain.
        assertEquals(listOf("on", "off", "text"), keys(null, auid = "w"))
        // A single object in place of the configurations array is read as a one-element array.
        assertEquals(listOf("p"), keys("""{"configurations":${configs("placement", param("p", "String", "\"x\""))
            .removeSurrounding("[", "]")}}""", featureClass = "placement"))
    }

    @Test
    fun aBannerBuiltWithTheApplicationContextLoadsAtThePublisherSize() {
        // The answer is JSON with adm markup and a 320×50 size under ext, not HTML.
        Host.server().adUnits["app"] = AdServerStandIn.Answer(200, "application/json", """{"adm":"<p>ad</p>","ext":{"size":{"width":320,"height":50}}}""")
        val manager = VisxAdManager.Builder().context(app).visxAdUnitID("app").adSize(Size(320, 50)).callback(tracker).build() as VisxAdSDKManager
        Host.runUntil { manager.adView != null }
        // maxSize must hold the publisher's 320×50 in the exact text the bridge builds, spacing
        // included.
        assertEquals("{\"width\":320, \"height\": 50}", manager.bridge.maxSize)
    }

    /**
     * Every logging POST has a path under /remote-logging/, and its last segment is remote-error
     * or remote-logs.
     */
    private fun remoteLogs(server: AdServerStandIn) = server.requests.filter { it.path.startsWith("/remote-logging/") }

    /**
     * Reports a crash when handed to onRenderProcessGone below, as the detail of a renderer that
     * died.
     */
    private val gone = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    @Test
    fun errorsReachTheLoggingServerAndTheLogFileOnlyWithALogger() {
        // Logging is enabled for ad unit log only, so the crash of quiet must send nothing.
        val server = initialize(site("[]", "log" to configs("logging", param("enabled", "Boolean", "true"))))
        val quiet = load("quiet")
        shadowOf(quiet.adView!!).webViewClient.onRenderProcessGone(WebView(activity), gone)
        val logged = load("log")
        settle()
        // Nothing from the ad without a logger, nor the ad's own debug logs, went out.
        assertEquals(emptyList<String>(), remoteLogs(server).map { it.path })

        shadowOf(logged.adView!!).webViewClient.onRenderProcessGone(WebView(activity), gone)
        // One crash produces four logging requests; the checks below take one remote-error and one
        // remote-logs request from them.
        Host.runUntil { remoteLogs(server).size == 4 }
        val error = JSONObject(remoteLogs(server).first { it.path.endsWith("remote-error") }.body)
        assertTrue(error.getString("message").startsWith("AdViewCrashed"))
        // A remote-logs body is a JSON array of entries with severity and labels, and the first
        // entry names the ad unit.
        val cloud = JSONArray(remoteLogs(server).first { it.path.endsWith("remote-logs") }.body).getJSONObject(0)
        assertEquals("ERROR", cloud.getString("severity"))
        assertEquals("log", cloud.getJSONObject("labels").getString("adUnitId"))
        assertTrue(File(app.filesDir, "visx_logs.log").readText().contains("AdViewCrashed"))
    }

    @Test
    fun logTypesAndLevelsDecideWhatGoesRemote() {
        val server = initialize(site(configs("logging", param("enabled", "Boolean", "true"))))
        val manager = load("any")
        settle()
        // Drops the requests from the config fetch and the ad load, so only this test's own log
        // calls are counted.
        server.requests.clear()
        // Every LogType is logged at WARNING and ERROR, each with the message type-level, so the
        // requests can be grouped by it.
        for (type in LogType.values()) for (level in listOf(VisxLogLevel.WARNING, VisxLogLevel.ERROR)) {
            VISXLog.log(type, "Test", "$type-$level", level, "test", manager)
        }
        // Types left out of the map send nothing, the two LOGGING types send only ERROR to
        // remote-logs, and the two ERROR types send both levels to both endpoints: 1 + 1 + 4 × 2 =
        // 10 requests.
        val expected = mapOf(
            "CONSOLE_REMOTE_LOGGING-ERROR" to listOf("remote-logs"), "REMOTE_LOGGING-ERROR" to listOf("remote-logs"),
            "CONSOLE_REMOTE_ERROR-WARNING" to listOf("remote-error", "remote-logs"), "CONSOLE_REMOTE_ERROR-ERROR" to listOf("remote-error", "remote-logs"),
            "REMOTE_ERROR-WARNING" to listOf("remote-error", "remote-logs"), "REMOTE_ERROR-ERROR" to listOf("remote-error", "remote-logs"))
        Host.runUntil { remoteLogs(server).size == 10 }
        // Waits a little longer, so an extra request would show up in the comparison.
        settle()
        // Keys are the message taken from each body by the regex and values are the sorted last
        // path segments, so the order of arrival does not matter.
        val sent = remoteLogs(server).groupBy({ Regex("\"message\":\"([^\"]*)\"").find(it.body)!!.groupValues[1] },
            { it.path.substringAfterLast("/") }).mapValues { it.value.sorted() }
        assertEquals(expected, sent)
    }
}
