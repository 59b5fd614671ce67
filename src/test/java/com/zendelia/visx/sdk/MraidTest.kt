/*
 * Tests the MRAID commands a creative calls on the bridge of a served ad, inside a Robolectric
 * activity. Each test checks three things: the javascript: URLs the ad view is sent back, the
 * intents the host activity starts, and the callbacks the tracker records. loadAd serves a fixed
 * HTML answer and builds the manager, then waits for the ad view and simulates its page load. It
 * then clears sent and the tracker so later assertions see only the command under test. js() is
 * the sync point: it pumps the main looper and collects each newly loaded URL. Tests that change
 * process-wide state, such as the default time zone or LocationHelper.hasLocation, restore it
 * before returning.
 */
package com.zendelia.visx.sdk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.CalendarContract
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.adview.modal.VisxExpandAdModalActivity
import com.zendelia.visx.sdk.adview.modal.VisxInterstitialActivity
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.mraid.properties.MraidProperties.State
import com.zendelia.visx.sdk.util.LocationHelper
import com.zendelia.visx.sdk.util.ad.AdSize
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import standin.AdServerStandIn

/** The creative's MRAID commands, called on mraid_bridge of an ad the stand-in served. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MraidTest {
    /**
     * Its events list holds the callback names the manager reports, and tests compare it whole.
     * loadAd clears it once loading has finished, so a test sees only the callbacks its own
     * commands cause.
     */
    private val tracker = RecordingTracker()
    /**
     * These three are set only by loadAd, so reading them before it throws; a second loadAd in the
     * same test replaces all three.
     */
    private lateinit var activity: Activity
    private lateinit var manager: VisxAdSDKManager
    private lateinit var view: VisxAdView
    /**
     * A getter rather than a stored value, so after a second loadAd it reaches the new manager's
     * bridge and not the old one.
     */
    private val bridge get() = manager.bridge
    /**
     * Every javascript: URL js() has seen, in order and including viewability reports. Tests clear
     * it to start a fresh count.
     */
    private val sent = mutableListOf<String>()
    // The last URL recorded, kept apart from sent so that clearing sent does not record it again.
    private var lastSeen: String? = null

    // A 320x50 ad served by the stand-in in a host's layout, its page load simulated.
    private fun loadAd(fixedSize: Boolean = true, interstitial: Boolean = false) {
        // AdServerStandIn answers ad unit "auid" with status 200 and a small HTML page.
        // Host.server() resets its inventory and records first, so each loadAd starts from the
        // same server state.
        Host.server().adUnits["auid"] = AdServerStandIn.Answer(200, "text/html", "<html><body>AD</body></html>")
        activity = Host.activity()
        // Robolectric leaves the activity's base context without the activity type a device gives
        // it, and Activity.getDisplay() would throw.
        ReflectionHelpers.setField(activity.baseContext, "mContextType", 2)
        // The builder asks for ad unit "auid" at the 320x50 smartphone size and reports its
        // callbacks to the tracker.
        val builder = VisxAdManager.Builder().context(activity).visxAdUnitID("auid").adSize(AdSize.SMARTPHONE_320x50).callback(tracker)
        if (fixedSize) builder.fixedSize()
        if (interstitial) builder.interstitial()
        // The cast reaches members the tests read, such as bridge, adView, containerWrapper,
        // closeRegion and mraidState.
        manager = builder.build() as VisxAdSDKManager
        // The wrapper goes into the activity's layout so the ad is laid out and measured. The
        // resize tests later check that the container returns to this wrapper.
        activity.setContentView(FrameLayout(activity).apply { addView(manager.containerWrapper) })
        // The ad view only appears after the server's answer has been handled, so the test polls
        // while the looper runs.
        Host.runUntil { manager.adView != null }
        view = manager.adView!!
        // Nothing loads a page under Robolectric, so the web view client's onPageFinished is
        // called directly. Only after this does onAdLoadingFinished arrive.
        shadowOf(view).webViewClient.onPageFinished(view, "https://mobile-sdk.example/")
        Host.runUntil { "onAdLoadingFinished" in tracker.events }
        // Records the URLs sent during setup and then clears them. lastSeen keeps the last one, so
        // it is not counted again later.
        js()
        sent.clear(); tracker.events.clear()
    }

    // Runs the main looper task by task and returns the javascript: URLs the ad view was sent,
    // without the viewability reports that come all the time.
    private fun js(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        // Compares by identity, not by text. A command sent twice gives two new String objects, so
        // both are recorded even though their text is equal.
        val keep = { shadowOf(view).lastLoadedUrl?.let { if (lastSeen !== it) { sent += it; lastSeen = it } } }
        keep()
        // Ten rounds. Each round runs queued tasks one at a time and captures the latest URL after
        // each task, because the shadow keeps only the last one. It then moves the clock on 10 ms
        // so delayed posts become due: 100 ms per call in all.
        repeat(10) {
            while (!looper.isIdle) {
                looper.runOneTask()
                keep()
            }
            looper.idleFor(Duration.ofMillis(10))
        }
        // Only the returned list is filtered; sent keeps the viewability reports as well.
        return sent.filter { !it.contains("exposureChange") && !it.contains("setViewable") }
    }

    /**
     * Builds the exact URL the SDK sends for an error or warning. Tests compare whole strings, so
     * the key order, action before message, must match.
     */
    private fun event(name: String, message: String, action: String) =
        "javascript:mraid.fireEvent('$name', {\"action\":\"$action\",\"message\":\"$message\"});"

    /**
     * nextStartedActivity removes the intent it returns. Each call gives the next one, and null
     * once none are left, which is how the tests show that nothing was started.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Gives the latest dialog only while it is showing; a dismissed or absent dialog gives null.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /**
     * The !! fails the test when no dialog is showing. js() then delivers whatever javascript the
     * button's handler sends.
     */
    private fun click(dialog: AlertDialog?, button: Int) { dialog!!.getButton(button).performClick(); js() }

    @Test
    fun closeHidesTheAdAndAClosedAdOnlyWarns() {
        loadAd()
        // useCustomClose only reports an error and otherwise changes nothing.
        bridge.useCustomClose()
        assertEquals(listOf(event("error", "useCustomClose() is not supported by VIS.X SDK", "useCustomClose")), js())

        bridge.setCloseButtonPosition("top-right")
        js()
        // closeRegion exists only once a close button position has been set.
        val closeButton = manager.closeRegion!!.closeButton
        assertTrue(closeButton.isShown)
        assertEquals(100, manager.closeRegion!!.layoutParams.width) // 50 dp
        // Clicking close hides the ad: the state becomes HIDDEN, setState('hidden') is sent, and
        // the wrapper collapses to height 0.
        closeButton.performClick()
        js()
        assertEquals(State.HIDDEN, manager.mraidState)
        assertTrue("javascript:mraid.setState('hidden');" in js())
        assertEquals(0, manager.containerWrapper!!.height)

        // A second close on a hidden ad gives only a warning.
        bridge.close()
        assertEquals(event("warning", "Ad already closed", "mraid.close()"), js().last())
    }

    @Test
    fun interstitialStoresPicturesFromItsScreenAndCloses() {
        loadAd(interstitial = true)
        // The interstitial starts its own screen. Robolectric does not launch started activities,
        // so the test builds VisxInterstitialActivity from the recorded intent.
        manager.showModalInterstitial()
        val screen = Robolectric.buildActivity(VisxInterstitialActivity::class.java, started()).setup().get()
        // Without this permission no dialog is shown at all, as the storePicture test shows.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each call asks again on the interstitial's screen.
        repeat(2) {
            bridge.storePicture("https://ad.adsdk.example/picture")
            // The dialog's context may be a ContextThemeWrapper, which is unwrapped one level. It
            // must be the interstitial's screen, not the host activity.
            assertSame(screen, dialog()!!.context.let { (it as? android.view.ContextThemeWrapper)?.baseContext ?: it })
            click(dialog(), DialogInterface.BUTTON_NEGATIVE)
            assertEquals(event("error", "User does not permit storing this picture.", "storePicture"), js().last())
            sent.clear()
        }

        // Closing the interstitial hides the ad and finishes its screen. It reports will-be-closed
        // before closed.
        tracker.events.clear()
        bridge.close()
        js()
        assertEquals(State.HIDDEN, manager.mraidState)
        assertTrue(screen.isFinishing)
        assertEquals(listOf("onInterstitialWillBeClosed", "onInterstitialClosed"), tracker.events)
    }

    @Test
    fun closeCollapsesAnExpandedAd() {
        loadAd()
        // Expanding, then closing, returns the state to DEFAULT and sends setState('default')
        // last.
        bridge.expand()
        js()
        assertEquals(State.EXPANDED, manager.mraidState)
        bridge.close()
        assertEquals("javascript:mraid.setState('default');", js().last())
        assertEquals(State.DEFAULT, manager.mraidState)
    }

    @Test
    fun unloadRemovesTheAd() {
        loadAd()
        // Unloading blanks the web view with about:blank, drops the ad view and empties the
        // container. It reports only onAdClosed.
        bridge.unload()
        js()
        assertTrue("about:blank" in js())
        assertNull(manager.adView)
        assertEquals(0, manager.adContainer.childCount)
        assertEquals(listOf("onAdClosed"), tracker.events)
    }

    // A density of 2.625, not a whole number: 300 x 100 dp at offset 10 dp are 788 x 263 px at 26 px.
    @Test
    @Config(qualifiers = "w360dp-h640dp-420dpi")
    fun resizeTakesTheNewSizeWithACloseButtonAndCloseRestoresIt() {
        loadAd()
        // Asks for 300 x 100 dp with the close control at top-right, at an x offset of 10 and a y
        // offset of 0.
        bridge.setResizeProperties("300", "100", "top-right", "10", "0", "false")
        bridge.resize()
        js()
        val container = manager.adContainer
        assertEquals(State.RESIZED, manager.mraidState)
        assertEquals("javascript:mraid.setState('resized');", js().last())
        // While resized, the container is moved out of the wrapper into a RelativeLayout on the
        // window's decor view.
        assertSame(activity.window.decorView, (container.parent as RelativeLayout).parent)
        assertEquals(listOf(788, 263, 26), listOf(container.width, container.height, container.x.toInt()))
        // Exactly one Button child, so the close button is not added twice.
        assertEquals(1, (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<Button>().size)

        bridge.close()
        js()
        assertEquals(State.DEFAULT, manager.mraidState)
        assertEquals("javascript:mraid.setState('default');", js().last())
        assertSame(manager.containerWrapper, container.parent)
        // Back at its own 320 x 50 dp: 320 x 2.625 = 840 and 50 x 2.625 = 131.25, which is 131 px.
        assertEquals(840 to 131, container.width to container.height)
        assertTrue(view.isShown)
    }

    // The ad at the bottom of the screen takes a lower size there; its own 50 dp height would not fit.
    @Test
    fun resizeChecksTheRequestedSizeAgainstTheScreen() {
        loadAd()
        // A y offset of 1000 dp is far past the 640 dp screen. Null close position and null last
        // argument are accepted.
        bridge.setResizeProperties("300", "40", null, "0", "1000", null)
        bridge.resize()
        js()
        assertEquals(State.RESIZED, manager.mraidState)
        // The container's bottom edge lands exactly on the screen's pixel height.
        assertEquals(activity.resources.displayMetrics.heightPixels, manager.adContainer.y.toInt() + manager.adContainer.height)
    }

    @Test
    fun resizeErrors() {
        loadAd()
        // 400 dp is wider than the 360 dp screen, so the resize is refused and the state stays
        // DEFAULT.
        bridge.setResizeProperties("400", "100", null, "0", "0", null)
        bridge.resize()
        assertEquals(event("error", "The given resize dimensions are larger than the screen.", "initResize"), js().last())
        assertEquals(State.DEFAULT, manager.mraidState)

        // Without fixedSize the ad may not resize at all, and the call is answered with a warning,
        // not an error.
        loadAd(fixedSize = false)
        bridge.setResizeProperties("300", "100", null, "0", "0", null)
        bridge.resize()
        assertEquals(event("warning", "Resize is not possible, Ad is Interstitial, Universal or Sticky", "mraid.resize()"), js().last())
    }

    @Test
    fun queriesAnswerFromTheViewsAndTheDisplay() {
        loadAd()
        val position = JSONObject(bridge.getCurrentPosition())
        // The ad sits at x 0 and measures 320 x 50 in dp, not pixels; at xhdpi the view is 640 x
        // 100 px.
        assertEquals(listOf(0, 320, 50), listOf(position.getInt("x"), position.getInt("width"), position.getInt("height")))
        // In this layout the maximum size equals the ad's own 320 x 50.
        assertEquals("{\"width\":320, \"height\": 50}", bridge.getMaxSize())
        // The screen size in dp, 360 x 640, taken from the test's qualifiers.
        assertEquals("{\"width\":360, \"height\": 640}", bridge.getScreenSize())
        // The size passed in comes back unchanged.
        assertEquals("{\"width\":360,\"height\":640}", bridge.getAbsoluteScreenSize("{\"width\":360,\"height\":640}"))
        assertEquals("portrait", JSONObject(bridge.getCurrentAppOrientation()).getString("orientation"))
        // Locked unless auto-rotate is on, as the orientation event tells.
        assertTrue(JSONObject(bridge.getCurrentAppOrientation()).getBoolean("locked"))
        // Turning on auto-rotate in system settings clears the lock flag.
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        assertFalse(JSONObject(bridge.getCurrentAppOrientation()).getBoolean("locked"))
    }

    @Test
    fun locationOnlyWithThePermission() {
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; accuracy = 5f; time = System.currentTimeMillis() }
        loadAd()
        // The last known GPS location is set, but without the permission the answer is "-1".
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        assertEquals("-1", bridge.getLocation())

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A new ad is loaded after granting fine location.
        loadAd()
        val answer = JSONObject(bridge.getLocation())
        // Latitude, longitude and accuracy come back as given, with accuracy 5f read as 5.0.
        assertEquals(listOf(52.5, 13.4, 5.0), listOf(answer.getDouble("lat"), answer.getDouble("lon"), answer.getDouble("accuracy")))
        LocationHelper.hasLocation = false // the fix is process-wide; later tests start without one
    }

    @Test
    fun orientationPropertiesApplyWhileTheAdIsLocked() {
        loadAd()
        val before = activity.requestedOrientation
        // Before expanding, orientation properties leave the host's requested orientation alone.
        bridge.setOrientationProperties("false", "landscape")
        assertEquals(before, activity.requestedOrientation)

        bridge.expand()
        js()
        // Once expanded, a forced landscape is applied to the host activity.
        bridge.setOrientationProperties("false", "landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // Collapsed again, the host gets its orientation back and is no longer locked.
        val screen = Robolectric.buildActivity(VisxExpandAdModalActivity::class.java, started()).setup().get()
        bridge.close()
        // Close finishes the modal screen asynchronously, so the test waits for it.
        Host.runUntil { screen.isFinishing }
        assertEquals(before, activity.requestedOrientation)
        // Once collapsed, the same request no longer changes the orientation.
        bridge.setOrientationProperties("false", "landscape")
        assertEquals(before, activity.requestedOrientation)
    }

    // Robolectric's ImageDecoder can't open the file MediaStore.insertImage decodes, so the last
    // step, the gallery insert and its success event, is not reached here.
    @Test
    fun storePictureAsksThenDownloadsTheImage() {
        loadAd()
        bridge.storePicture("https://ad.adsdk.example/picture?w=4&h=3")
        assertNull("no dialog without the storage permission", dialog())

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Storage is reported unmounted, so the download succeeds but the save is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        bridge.storePicture("https://ad.adsdk.example/picture?w=4&h=3")
        // Showing the save dialog already reports onAdLeftApplication, before any answer.
        assertEquals(listOf("onAdLeftApplication"), tracker.events)
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        // The download goes to AdServerStandIn, so the test polls with js() until a URL arrives.
        Host.runUntil { js().isNotEmpty() }
        // Downloaded, then refused for want of storage.
        assertEquals(listOf(event("error", "No external storage is available.", "storePicture")), js())
        // The server recorded a request for /picture, which shows the image was fetched.
        assertTrue(AdServerStandIn.requests.any { it.path == "/picture" })

        // Custom dialog texts. missing.png has no answer on the server, so the download fails.
        bridge.storePicture("https://ad.adsdk.example/missing.png", "Save?", "Yes", "No")
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        // sent was not cleared, so two URLs means the earlier storage error plus this new one.
        Host.runUntil { js().size == 2 }
        assertEquals(event("error", "Image could not be downloaded.", "storePicture"), js().last())

        // Declining reports its error at once, with no download.
        bridge.storePicture("https://ad.adsdk.example/picture")
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(event("error", "User does not permit storing this picture.", "storePicture"), js().last())
    }

    @Test
    fun createCalendarEventStartsAnInsertIntent() {
        loadAd()
        val insert = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
        val app = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cal"; name = "Calendar" } }
        // Registers an app for the insert intent so the SDK finds a handler for it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(insert, app)
        // A device in a zone with summer time; the times given are kept whatever their offset.
        val zone = TimeZone.getDefault()
        // Berlin has summer time, so the times below prove that each given offset wins over the
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        val intents = try {
            // Arguments 2 to 4 become description, location and title. Seconds are optional:
            // 18:00+05:30 is 12:30Z.
            bridge.createCalendarEvent("1", "Launch party", "Berlin", "Launch", "2027-07-10T18:00:00+02:00",
                "2027-01-10T18:00+05:30", "confirmed", "opaque", "{\"frequency\":\"weekly\",\"interval\":2,\"daysInWeek\":[1,3]}", "")
            val summer = started()!!
            // A space may replace the T: 10:00-05:00 is 15:00Z and 10:00+01:00 is 09:00Z.
            bridge.createCalendarEvent("4", "", "", "Launch", "2027-01-02 10:00:00-05:00", "2027-01-02 10:00+01:00", "", "", "", "")
            listOf(summer, started()!!)
        } finally { TimeZone.setDefault(zone) }
        val intent = intents[0]
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        assertEquals(listOf("Launch", "Launch party", "Berlin"), listOf(CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION).map { intent.getStringExtra(it) })
        // The begin and end times of both intents in order, as epoch milliseconds; a missing extra
        // would read 0.
        assertEquals(listOf("2027-07-10T16:00:00Z", "2027-01-10T12:30:00Z", "2027-01-02T15:00:00Z", "2027-01-02T09:00:00Z").map { Instant.parse(it).toEpochMilli() },
            intents.flatMap { listOf(it.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0), it.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)) })
        assertEquals(CalendarContract.Events.STATUS_CONFIRMED, intent.getIntExtra(CalendarContract.Events.STATUS, -1))
        // Weekly every 2 weeks on days 1 and 3 becomes FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE", intent.getStringExtra(CalendarContract.Events.RRULE))

        // A date too short to hold an offset is refused as well.
        for (start in listOf("tomorrow at ten", "10:00")) {
            // Each bad start time is refused with an error and starts no intent.
            bridge.createCalendarEvent("2", "", "", "Launch", start, "", "", "", "", "")
            assertEquals(event("error", "Date format for start time is invalid.", "createCalendarEvent"), js().last())
            assertNull(started())
        }

        // Without an app for the insert, the older editor intent is the fallback.
        shadowOf(activity.packageManager).removeResolveInfosForIntent(insert, "cal")
        // The editor intent is matched by the event item type rather than by a URI.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"), app)
        bridge.createCalendarEvent("3", "", "", "Launch", "2027-01-02T10:00:00+02:00", "", "", "", "", "")
        assertEquals(Intent.ACTION_EDIT, started()!!.action)
    }

    @Test
    fun playVideoViewsAnMp4Url() {
        loadAd()
        val url = "https://ad.adsdk.example/media?type=video/mp4"
        // An mp4 URL is viewed with an ACTION_VIEW intent typed video/mp4, carrying the URL
        // unchanged.
        bridge.playVideo(url)
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW to "video/mp4", intent.action to intent.type)
        assertEquals(url, intent.dataString)

        // A URL of type text/html starts nothing.
        bridge.playVideo("https://ad.adsdk.example/media?type=text/html")
        assertNull(started())
    }

    @Test
    fun openAndOpenInBrowserViewTheUrlAfterTheExitAlert() {
        loadAd()
        // open views the URL and reports clicked, left application and landing page opened, in
        // that order.
        bridge.open("https://example.com/landing")
        js()
        assertEquals("https://example.com/landing", started()!!.dataString)
        assertEquals(listOf("onAdClicked", "onAdLeftApplication", "onLandingPageOpened:true"), tracker.events)
        // A lone percent sign can't be decoded; the URL opens as given.
        bridge.open("https://example.com/?sale=50%")
        assertEquals("https://example.com/?sale=50%", started()!!.dataString)

        // With the exit alert on, opening waits for the user, and nothing starts until the
        // positive button.
        bridge.setExitApplicationAlertData("true", "Leave?", "You are leaving the app.", "Stay", "Leave")
        bridge.openInBrowser("https://example.com/other")
        assertNull(started())
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW to "https://example.com/other", started()!!.let { it.action to it.dataString })

        tracker.events.clear()
        // Landing URLs are separated by "|". A resource load that matches one starts an activity
        // carrying it under url_key.
        bridge.setLandingPageURLs("https://a.example/|https://b.example/")
        shadowOf(view).webViewClient.onLoadResource(view, "https://b.example/")
        assertEquals("https://b.example/", started()!!.getStringExtra("url_key"))
        assertEquals(listOf("onAdClicked", "onAdLeftApplication", "onLandingPageOpened:true"), tracker.events)
    }

    @Test
    fun audioVolumeAndVideoFocus() {
        loadAd()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The music stream is set to half its maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        bridge.initAudioVolumeChange()
        // Computed the same way as the SDK's message, as a Double divided by a Float times 100, so
        // the printed digits match.
        val percent = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat() * 100
        assertEquals("javascript:mraid.audioVolumeChange($percent);", js().last())

        bridge.visxVideoWasUnmuted()
        // Unmuting requests transient audio focus.
        val focus = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.focusGain)
        bridge.visxVideoWasMuted()
        // Muting gives up that same focus request.
        assertSame(focus, shadowOf(audio).lastAbandonedAudioFocusRequest)
        bridge.visxVideoFinished()
        // Both report their callbacks without any javascript.
        bridge.visxOnAdViewable()
        assertEquals(listOf("onVideoFinished", "onAdViewable"), tracker.events)
    }

    @Test
    fun theCreativeGetsTheSdksMraidScript() {
        loadAd()
        // A bare GET request for mraid.js, not for the main frame and without a gesture.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://mobile-sdk.example/mraid.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client answers the request itself with the SDK's MRAID script instead of letting it
        // reach the network.
        val script = shadowOf(view).webViewClient.shouldInterceptRequest(view, request)!!
        assertEquals("application/javascript", script.mimeType)
        assertTrue(script.data.reader().readText().contains("window.mraid = {"))
    }

    @Test
    fun logMessageLogs() {
        loadAd()
        bridge.logMessage("creative says hi")
        // The creative's text is logged under the JavaScriptBridge tag, at the end of the message.
        assertTrue(ShadowLog.getLogsForTag("JavaScriptBridge").any { it.msg.endsWith("creative says hi") })
    }
}

