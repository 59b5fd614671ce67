/*
 * Runs an ad WebView for one VisxAdSDKManager. It turns link taps and loads of listed landing
 * pages into external opens with tracker events, and it serves mraid.js from the app assets. On
 * the first finished page it starts MRAID, sizes and shows the view, finds an anchor view, builds
 * an Open Measurement ad session and applies remote placement messages. Every callback reads and
 * writes state held on sdkManager, such as adView, the trackers, adSession and mraidState. Load
 * errors and renderer crashes are reported through logWebViewFailure and VISXLog.
 */
package com.zendelia.visx.sdk.adview.webview

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.iab.omid.library.yoc.Omid
import com.iab.omid.library.yoc.adsession.AdSessionConfiguration
import com.iab.omid.library.yoc.adsession.AdSessionContext
import com.iab.omid.library.yoc.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.yoc.adsession.Owner
import com.iab.omid.library.yoc.adsession.Partner
import com.quanorel.sdk.HdmiAudioReceiver
import com.quanorel.sdk.ScreenStateReceiver
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.AnchorViewUtil
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.BrowserHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.util.Util
import com.zendelia.visx.sdk.util.display.DisplayUtil
import com.zendelia.visx.sdk.util.display.SizeManager
import com.zendelia.visx.sdk.util.omsdk.OMSDKUtil

import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * One client serves one sdkManager. adView is read from it once, at construction, so a later
 * replacement of sdkManager.adView is not seen through this field.
 */
internal class CustomWebViewClient(val sdkManager: VisxAdSDKManager):WebViewClient() {

    val adView: VisxAdView? = sdkManager.adView
    /**
     * Set on the first handled onPageFinished so the set-up there runs only once for this client,
     * even if the WebView reports more finished pages.
     */
    var pageFinished = false

    /**
     * Treats the loading of any URL listed in the bridge's landingPageURLs as a click: the load is
     * stopped and the URL opens outside the ad. When there is no list, every resource passes
     * through untouched.
     */
    override fun onLoadResource(view: WebView, url: String) {
        VISXLog.logInfo("CustomWebViewClient onLoadResource: $url")
        super.onLoadResource(view, url)
        val bridge = sdkManager.bridge
        if (bridge.landingPageURLs == null) return else if (sdkManager.bridge.landingPageURLs != null) {
            if (sdkManager.bridge.landingPageURLs?.contains(url)!!) {
                @Suppress("NAME_SHADOWING") val url = if (url.startsWith("http://") || url.startsWith("https://")) {
                    url
                } else {
                    "http://$url"
                }
                // Loading stops before the trackers fire. Click and close go to the internal
                // tracker, but only the click goes to the action tracker.
                adView?.stopLoading()
                sdkManager.actionTracker.onAdClicked()
                sdkManager.internalTracker.onAdClicked()
                sdkManager.internalTracker.onAdClosed()
                BrowserHandler.openUrl(sdkManager, url, false)
            }
        }
    }

    // Notify the host application that a page has finished loading.
    override fun onPageFinished(view: WebView, url: String) {

        // Returns early on a repeated call or when no adView existed at construction; in the
        // second case pageFinished stays false.
        if (pageFinished || adView == null) {
            return
        }

        pageFinished = true
        super.onPageFinished(view, url)
        // The init script is injected first, then the state is set to DEFAULT and the 'ready'
        // event is fired, and the manager's mraidState is set to match.
        adView.executeJavascript(sdkManager.buildInitJs())
        adView.setState(MraidProperties.State.DEFAULT)
        adView.executeJavascript("mraid.fireEvent('ready');")
        adView.getAbsoluteScreenSize()
        sdkManager.mraidState = MraidProperties.State.DEFAULT
        sdkManager.internalTracker.onAdLoadingFinished(sdkManager, "HTML Ad loaded in the VisxAdViewContainer.")
        // The layout is resized and the view made visible before the media volume observer is
        // registered.
        SizeManager.updateLayoutSize(sdkManager)
        adView.visibility = View.VISIBLE
        sdkManager.registerMediaVolumeObserver()

        // Anchor detection runs only for non-interstitial ads without a preset anchorView. The
        // first lookup starts at adContainer only to test whether any scroll ancestor exists; the
        // stored anchor is searched from the container's parent, which the cast requires to be a
        // ViewGroup.
        if (sdkManager.anchorView == null && !sdkManager.isInterstitial) {
            if (AnchorViewUtil.findScrollAncestor(sdkManager.adContainer) != null) {
                // Try to generate anchor view if not been asigned
                val adContainerParent = sdkManager.adContainer.parent
                sdkManager.anchorView =
                    AnchorViewUtil.findScrollAncestor(adContainerParent as ViewGroup)
            } else {
                // Without a scroll ancestor, anchorView stays null, and that null is what
                // getRootViewRect receives below.
                VISXLog.log(
                    logType = LogType.REMOTE_LOGGING,
                    tag = VisxAdSDKManager.TAG,
                    message = "AnchorViewNotFound : Understitial effect cannot be applied. There is no AnchorView in the view hierarchy as a parent view",
                    logLevel = VisxLogLevel.WARNING,
                    method = "autoDetectAnchorView",
                    sdkManager = sdkManager
                )
            }
        }

        // Set the default position of the ad view
        adView.setDefaultPosition(
            DisplayUtil.getRootViewRect(sdkManager.context, sdkManager.anchorView)
        )

        // Activate the Open Measurement SDK if it is not active yet
        val appContext = sdkManager.context.applicationContext
        // The block below runs only while omid.a is false and sets it to true first, so its work
        // is done once per process. It fills static fields and registers receivers for HDMI audio
        // plug and for screen on/off on the application context.
        val omid = Omid.a
        val activationContext = appContext.applicationContext
        com.iab.omid.library.yoc.utils.g.a(activationContext, "Application Context cannot be null")
        if (!omid.a) {
            omid.a = true
            if (com.iab.omid.library.yoc.internal.i.f == null) {
                val volumeReader = com.iab.omid.library.yoc.devicevolume.b()
                val volumeObserverFactory = com.iab.omid.library.yoc.devicevolume.e()
                com.iab.omid.library.yoc.internal.i.f =
                    com.iab.omid.library.yoc.internal.i(volumeObserverFactory, volumeReader)
            }
            val omidInternal = com.iab.omid.library.yoc.internal.i.f
            val volumeConverter = com.iab.omid.library.yoc.devicevolume.a()
            // Handler() with no arguments takes the calling thread's Looper, which here is the
            // thread that WebView callbacks run on.
            val handler = Handler()
            omidInternal.d = com.iab.omid.library.yoc.devicevolume.d(handler, activationContext, volumeConverter, omidInternal)
            (com.iab.omid.library.yoc.internal.b.d as com.iab.omid.library.yoc.internal.d).a(activationContext)
            com.iab.omid.library.yoc.utils.a.a(activationContext)
            com.iab.omid.library.yoc.utils.c.c = activationContext.resources.displayMetrics.density
            com.iab.omid.library.yoc.utils.c.a = activationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            val hdmiFilter = IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)
            activationContext.registerReceiver(HdmiAudioReceiver(), hdmiFilter)
            com.iab.omid.library.yoc.internal.g.b.a = activationContext.applicationContext
            com.iab.omid.library.yoc.internal.a.f.a(activationContext)
            com.iab.omid.library.yoc.internal.j.d.a = WeakReference(activationContext)
            val screenFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            screenFilter.addAction(Intent.ACTION_SCREEN_ON)
            activationContext.registerReceiver(ScreenStateReceiver(), screenFilter)
        }
        // Logs failure or success depending on whether the flag is set after the block above.
        if (!omid.a) {
            VISXLog.log(
                logType = LogType.REMOTE_LOGGING,
                tag = "OMSDKUtil",
                message = "OMContextFailed : Open Measurement SDK failed to activate",
                logLevel = VisxLogLevel.INFO,
                method = "ensureOmidActivated",
                sdkManager = sdkManager
            )
        } else {
            VISXLog.log(
                logType = LogType.CONSOLE_REMOTE_LOGGING,
                tag = "OMSDKUtil",
                message = "OMInitialized",
                logLevel = VisxLogLevel.DEBUG,
                method = "ensureOmidActivated",
                sdkManager = sdkManager
            )
        }

        // Build the HTML ad session
        val configuration: AdSessionConfiguration
        // A configuration or partner failure is logged remotely and then rethrown, so
        // onPageFinished ends with an exception there and skips the remaining set-up.
        try {
            configuration = AdSessionConfiguration(Owner.NONE)
        } catch (e: IllegalArgumentException) {
            VISXLog.log(
                logType = LogType.REMOTE_LOGGING,
                tag = "OMSDKUtil",
                message = "OMConfigurationFailed: OMSDK Error: Supplied impression owner is null: ${Log.getStackTraceString(e)}",
                logLevel = VisxLogLevel.NOTICE,
                method = "getHtmlAdSession",
                sdkManager = sdkManager
            )
            throw IllegalArgumentException("OMSDK Error: Supplied impression owner is null", e)
        }
        val partner: Partner
        try {
            if (TextUtils.isEmpty("ExamplePartner")) {
                throw IllegalArgumentException("Name is null or empty")
            }
            if (TextUtils.isEmpty("null")) {
                throw IllegalArgumentException("Version is null or empty")
            }
            partner = Partner()
        } catch (e: IllegalArgumentException) {
            VISXLog.log(
                logType = LogType.REMOTE_LOGGING,
                tag = "OMSDKUtil",
                message = "OMPartnerUnknown: OMSDK Error: Partner name and/or version name not found: ${Log.getStackTraceString(e)}",
                logLevel = VisxLogLevel.INFO,
                method = "getHtmlAdSession",
                sdkManager = sdkManager
            )
            throw IllegalArgumentException("OMSDK Error: Partner name and/or version name not found", e)
        }
        val sessionAdView = sdkManager.adView
        com.iab.omid.library.yoc.utils.g.a(sessionAdView, "WebView is null")
        val sessionContext = AdSessionContext(partner, sessionAdView)
        // The session is built only if the activation flag is set; otherwise an
        // IllegalStateException leaves the method.
        if (!omid.a) {
            throw IllegalStateException("Method called before OM SDK activation")
        }

        // Start the ad session and register the friendly obstructions
        val session = com.iab.omid.library.yoc.adsession.a(
            configuration,
            sessionContext,
            UUID.randomUUID().toString()
        )
        session.registerAdView(sdkManager.adView)
        sdkManager.adSession = session
        // The close button is added to the new session before adSession.c() is called, while the
        // views in friendlyObstructionViews are added after it. Each entry value is a view paired
        // with its reason text.
        OMSDKUtil.addFriendlyObstruction(
            sdkManager.closeButton,
            session,
            FriendlyObstructionPurpose.CLOSE_AD,
            "Close button"
        )
        sdkManager.adSession?.c()
        val startedSession = sdkManager.adSession
        for (entry in sdkManager.friendlyObstructionViews.entries) {
            val (obstructionView, reason) = entry.value
            OMSDKUtil.addFriendlyObstruction(
                obstructionView,
                startedSession,
                FriendlyObstructionPurpose.OTHER,
                reason
            )
        }
        VISXLog.log(
            logType = LogType.CONSOLE_REMOTE_LOGGING,
            tag = VisxAdSDKManager.TAG,
            message = "OMSessionStarted",
            logLevel = VisxLogLevel.DEBUG,
            method = "startOMSDKSession",
            sdkManager = sdkManager
        )
        // Placement messages are applied only when both the container wrapper and the remote
        // config instance exist. Only items of type String with key inline.messageAbove or
        // inline.messageBelow are used; all other items are ignored.
        val container = sdkManager.containerWrapper
        val rf = RemoteConfigHandler.instance
        if (container != null && rf != null) {
            val placementGroup = rf.getFeatureItems(
                sdkManager.adUnitId,
                "placement"
            )

            if (placementGroup != null && !placementGroup.isEmpty()) {
                for (item in placementGroup) {
                    if (item.type == "String" && item.key == "inline.messageAbove") {
                        sdkManager.setMessageAbove(item.value)
                    } else if (item.type == "String" && item.key == "inline.messageBelow") sdkManager.setMessageBelow(item.value)
                }
            }
        }
        VISXLog.log(
            logType = LogType.CONSOLE_REMOTE_LOGGING,
            tag = TAG,
            message = "WebViewDidFinishLoading",
            logLevel = VisxLogLevel.DEBUG,
            method = "onPageFinished",
            sdkManager = sdkManager
        )

    }

    // When the user taps on a link inside a web page, should the link be opened inside
    // the WebView or be handed off to the device's built-in browser application?
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Both overloads hand the URL to processUrlLoading, so taps are handled the same way on
        // either callback.
        return processUrlLoading(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return processUrlLoading(request.url.toString())
    }

    /**
     * Only URLs that start with the SDK host and contain "mraid.js" are answered from the bundled
     * asset visx/mraid.js. The favicon on that host gets an empty reply, and every other request
     * gets the default handling.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        if (request.url != null) {
            val url = request.url.toString()
            // Only intercept mraid.js so it loads from the SDK
            if (url.startsWith("https://mobile-sdk.example") && url.contains("mraid.js")) {
                try {
                    val res = sdkManager.context.resources
                    var mraidStream: InputStream?
                    if (res != null) {
                        mraidStream = res.assets?.open("visx/mraid.js")
                    } else {
                        mraidStream = null
                    }
                    // If resources are null, the response carries a null stream. If opening the
                    // asset throws, the error is logged and the request falls through to the
                    // default handling below.
                    return WebResourceResponse(
                        "application/javascript",
                        "utf-8",
                        mraidStream
                    )
                } catch (e: Exception) {
                    val errorMessage = "Resource loading for request: ${request.url} failed with message: ${Log.getStackTraceString(e)}"
                    logWebViewFailure(
                        errorMessage, "shouldInterceptRequest"
                    )
                }
            } else if (url == "https://mobile-sdk.example/favicon.ico") {

                // Answering locally with an empty 204 means the favicon is never fetched from the
                // network.
                return WebResourceResponse(null, null, 204, "No Content", null, null)
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    // Opens a clicked URL and reports the click to the trackers.
    internal fun processUrlLoading(url: String?): Boolean {
        // A null or empty URL returns false, which lets the WebView load it itself. Every other
        // URL returns true, so the WebView never navigates, even when handleUrlClick reports that
        // the click was not handled.
        if (url == null || url.isEmpty()) {
            VISXLog.log(
                logType = LogType.CONSOLE_REMOTE_LOGGING,
                tag = TAG,
                message = "URL null or empty",
                logLevel = VisxLogLevel.DEBUG,
                method = "processUrlLoading()",
                sdkManager = sdkManager
            )
            return false
        }

        sdkManager.let {
            // Trackers fire only when handleUrlClick returns true. For an interstitial the close
            // is reported first, then click, left-application and landing-page-opened, each to
            // both the action and the internal tracker.
            if (Util.handleUrlClick(it, url, false)) {
                if (it.isInterstitial) {
                    it.actionTracker.onAdClosed()
                    it.internalTracker.onAdClosed()
                }

                it.actionTracker.onAdClicked()
                it.internalTracker.onAdClicked()

                it.actionTracker.onAdLeftApplication()
                it.internalTracker.onAdLeftApplication()

                it.actionTracker.onLandingPageOpened(true)
                it.internalTracker.onLandingPageOpened(true)
            }
        }
        return true
    }

    /**
     * Only this client's own adView is taken care of: the container wrapper's views are removed
     * and true is returned. For any other WebView the event is only logged and false is returned.
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        // Returning `false` lets the app crash.
        if (adView == view) {
            // Remove WebView from view hierarchy.
            sdkManager.containerWrapper?.removeAllViews()

            val errorMessage =
                "Web content rendering process killed: WebView removed from view hierarchy: ${view.hashCode()} detail: $detail"
            logWebViewFailure(errorMessage, "onRenderProcessGone")

            VISXLog.log(
                logType = LogType.CONSOLE_REMOTE_LOGGING,
                tag = TAG,
                message = "AdRenderingFailedWithException : $errorMessage",
                logLevel = VisxLogLevel.WARNING,
                method = "onRenderProcessGone",
                sdkManager = sdkManager
            )

            return true
        }

        // The failed WebView is not the current `adView`.
        val errorMessage =
            "Web content rendering process killed: WebView caused app crash${view.hashCode()} detail: $detail"

        // The case of another WebView is logged twice: once as a remote error carrying the ad unit
        // and user ids, and once as a console warning.
        VISXLog.log(
            logType = LogType.REMOTE_ERROR,
            tag = TAG,
            message = "AdViewCrashed : $errorMessage AdUnitID: ${sdkManager.adUnitId} AdvertiserID: ${sdkManager.userId}",
            logLevel = VisxLogLevel.ERROR,
            method = "onRenderProcessGone",
            sdkManager = sdkManager
        )

        VISXLog.log(
            logType = LogType.CONSOLE_REMOTE_ERROR,
            tag = TAG,
            message = "WebViewHasFailed : $errorMessage",
            logLevel = VisxLogLevel.WARNING,
            method = "onRenderProcessGone",
            sdkManager = sdkManager
        )

        return false
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Both overloads put the error's description and code into one message and report it
        // through logWebViewFailure.
        super.onReceivedError(view, request, error)
        val errorMessage = "Error M: ${error.description} error code: ${error.errorCode}"
        logWebViewFailure(errorMessage, "onReceivedError")
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        val errorMessage = "Error: $description error code: $errorCode"
        logWebViewFailure(errorMessage, "onReceivedError")
    }

    /**
     * All WebView failure logs pass through here. The message gets the "WebViewHasFailed : "
     * prefix and is sent as a WARNING remote log, tagged with the method name the caller passes
     * in.
     */
    fun logWebViewFailure(errorMessage: String, method: String) {
        VISXLog.log(
            logType = LogType.REMOTE_LOGGING,
            tag = TAG,
            message = "WebViewHasFailed : $errorMessage",
            logLevel = VisxLogLevel.WARNING,
            method = method,
            sdkManager = sdkManager
        )
    }

    companion object {
        private const val TAG = "CustomWebViewClient"
    }

}
