package com.zendelia.visx.sdk

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.View
import com.iab.omid.library.yoc.adsession.AdSession
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainerCallbackImpl
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView
import com.zendelia.visx.sdk.adview.effect.DynamicUIListener
import com.zendelia.visx.sdk.adview.effect.DynamicViewHandler
import com.zendelia.visx.sdk.adview.effect.ManualUnderstitialHandler
import com.zendelia.visx.sdk.adview.effect.StickyHandler
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler
import com.zendelia.visx.sdk.adview.modal.VisxInterstitialActivity
import com.zendelia.visx.sdk.adview.tracker.ActionTracker
import com.zendelia.visx.sdk.adview.tracker.IdleActionTracker
import com.zendelia.visx.sdk.adview.tracker.InternalActionTrackerImpl
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.adview.webview.CustomWebChromeClient
import com.zendelia.visx.sdk.adview.webview.CustomWebViewClient
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.connection.BaseNetworkManager
import com.zendelia.visx.sdk.connection.HttpConnection
import com.zendelia.visx.sdk.connection.ServerRequestTask
import com.zendelia.visx.sdk.header_bidding.HeaderBiddingHandler
import com.zendelia.visx.sdk.javascriptbridge.JavaScriptBridge
import com.zendelia.visx.sdk.logger.VisxRemoteLogger
import com.zendelia.visx.sdk.mediation.backfilling.BackfillingMediationHandler
import com.zendelia.visx.sdk.mraid.close.CloseEventRegion
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.orientation.OrientationPropertyHandler
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.util.JSONEnv
import com.zendelia.visx.sdk.util.ad.PlacementType
import com.zendelia.visx.sdk.util.ad.Platform
import com.zendelia.visx.sdk.util.constants.VISXConstants
import com.zendelia.visx.sdk.util.display.DisplayUtil
import com.zendelia.visx.sdk.util.id.AdvertisingIDTask
import com.zendelia.visx.sdk.util.id.AppSetIDTask
import com.zendelia.visx.sdk.util.media.AudioFocusHandler
import com.zendelia.visx.sdk.util.media.MediaVolumeHelper
import com.zendelia.visx.sdk.util.omsdk.OMSDKUtil
import com.zendelia.visx.sdk.util.targeting.VISXAdTargeting

/**
 * The manager the Builder returns. It holds the configuration, the state and the views of one ad
 * unit and runs the chain: advertising ID, ad request, response, ad view, modal.
 */
class VisxAdSDKManager : VisxAdManager() {

    // Configuration, written by the Builder. Sizes are in dp.
    var width = 0
    var height = 0
    var originalWidth = 0
    var originalHeight = 0
    var isInterstitial = false
    var isFullscreen = false
    var placementType = PlacementType.INLINE
    var platform = Platform.ANDROID
    var actionTracker: ActionTracker = IdleActionTracker()
    var targetingParams = HashMap<String, String>()
    var adUnitId = ""
    lateinit var context: Context
    var anchorView: View? = null
    var isMediation = false
    // fixedSize() turns this off; an inline ad that is not fixed takes its size from its container.
    var isUniversalAd = true
    var understitialEnabled = false
    var hasAdvertisingLabel = false
    var advertisingLabel = ""
    var interstitialBackgroundColor = 0
    val offsets = IntArray(2)
    val friendlyObstructionViews: MutableMap<String, Pair<View, String>> = HashMap()
    // Set by headerBidding() and by an opened sticky ad: the markup is then stored, not rendered.
    var isStickyOpened = false
    var headerBiddingHandler: HeaderBiddingHandler? = null
    var scrollPosition = 0
    var lastScrollOffset = 0
    var adReady = false

    // State
    var mraidState = MraidProperties.State.LOADING
    var expandProperties: MraidProperties.ExpandProperties? = null
    // Pixel space the ad may fill: the configured size until the container's first layout.
    var adSize = Size(0, 0)
    var markupHtml: String? = null
    var effectName = ""
    var aspectWidth = 0
        private set
    var aspectHeight = 0
        private set
    // -1 means no fixed height, so the computed height is used.
    var maxSizeHeight = -1
        private set
    var isDebug = false
    var isExpandable = false
    var limitAdTracking = false
    var advertiserId: String? = null
    var fallbackId: String? = null
    var isLoadFailed = false
    var isUnloaded = false
    var remainingLoadingTries = 3
    private var remainingTries = 3
    var pendingRequest: Runnable? = null

    // Views and helpers
    override lateinit var adContainer: VisxAdViewContainer
    var containerWrapper: VisxContainerWrapperView? = null
    var adView: VisxAdView? = null
    var bridge = JavaScriptBridge(this)
    internal val internalTracker = InternalActionTrackerImpl(this)
    val jsonEnv = JSONEnv()
    val mainHandler = Handler(Looper.getMainLooper())
    // Runs the expiry task, apart from mainHandler so that stop() can clear it alone.
    val delayHandler: Handler = Handler(Looper.getMainLooper())
    var orientationHandler: OrientationPropertyHandler? = null
    var closeRegion: CloseEventRegion? = null
    internal var stickyHandler: StickyHandler? = null
    var manualUnderstitialHandler: ManualUnderstitialHandler? = null
    var backfillingHandler: BackfillingMediationHandler? = null
    var audioFocusHandler: AudioFocusHandler? = null
    var adSession: AdSession? = null
    private var remoteLogger: VisxRemoteLogger? = null
    private var dynamicViewHandler: DynamicViewHandler? = null
    private var volumeObserver: ContentObserver? = null
    // The id tasks that have not yet called initAdView().
    private var idTasksPending = 0

    // Derived values
    val activity: Activity? get() = context as? Activity
    val displayDensity: Float get() = context.resources.displayMetrics.density
    override val auid: String get() = adUnitId
    @Deprecated("= it will be removed in the next version of the SDK")
    override val visxAdViewContainer: VisxAdViewContainer? get() = adContainer
    val adViewContainer: VisxAdViewContainer? get() = adContainer
    val closeButton: View? get() = closeRegion?.closeButton
    val webViewWidth: Int get() = width
    val webViewHeight: Int get() = height
    val userId: String? get() = if (advertiserId.isNullOrEmpty()) fallbackId else advertiserId
    val isInlineToSticky: Boolean get() = effectName == "sticky"
    val isStickyActive: Boolean get() = stickyHandler?.stickyActive == true
    val stickyTop: Boolean get() = stickyHandler?.getProperties()?.position == "top"
    val stickyBottom: Boolean get() = stickyHandler?.getProperties()?.position == "bottom"

    // Accessor functions
    @JvmName("contextOf") fun getContext() = context
    @JvmName("activityOf") fun getActivity() = activity
    @JvmName("displayDensityOf") fun getDisplayDensity() = displayDensity
    @JvmName("actionTrackerOf") fun getActionTracker() = actionTracker
    @JvmName("adUnitIdOf") fun getAdUnitId() = adUnitId
    @JvmName("bridgeOf") fun getBridge() = bridge
    @JvmName("jsonEnvOf") fun getJsonEnv() = jsonEnv
    @JvmName("mainHandlerOf") fun getMainHandler() = mainHandler
    @JvmName("pendingRequestOf") fun getPendingRequest() = pendingRequest
    @JvmName("pendingRequestTo") fun setPendingRequest(request: Runnable?) { pendingRequest = request }
    @JvmName("anchorViewTo") fun setAnchorView(view: View?) { anchorView = view }
    @JvmName("universalAd") fun isUniversalAd() = isUniversalAd
    @JvmName("inlineToSticky") fun isInlineToSticky() = isInlineToSticky
    fun getRemainingTries() = remainingTries
    fun setRemainingTries(tries: Int) { remainingTries = tries }
    internal fun getRemoteLogger() = remoteLogger
    fun setAspectWidth(width: Int) { aspectWidth = width }
    fun setAspectHeight(height: Int) { aspectHeight = height }
    override fun setMaxSizeHeight(maxSizeHeight: Int) { this.maxSizeHeight = maxSizeHeight }

    /**
     * Called by build(). The container reports to the manager from now on; the advertising ID is
     * read off the main thread and the app set ID through Play services, and each task then calls
     * initAdView() whether or not it succeeded.
     */
    fun startAdRequest() {
        adContainer.callback = VisxAdViewContainerCallbackImpl(this)
        adSize = Size(DisplayUtil.dipsToPixels(width, context), DisplayUtil.dipsToPixels(height, context))
        orientationHandler = OrientationPropertyHandler(this)
        audioFocusHandler = AudioFocusHandler(context)
        idTasksPending = 2
        AdvertisingIDTask.startFetch(this)
        AppSetIDTask.fetchAppSetId(this)
    }

    /**
     * Runs on the main thread once both IDs are settled: fills the environment and queues
     * the first ad request. Remote logging is on only when the remote config has "logging"
     * parameters for this ad unit.
     */
    fun initAdView() {
        if (--idTasksPending > 0) return
        jsonEnv.populate(this)
        remoteLogger = RemoteConfigHandler.instance?.getFeatureItems(adUnitId, "logging")?.takeIf { it.isNotEmpty() }?.let { VisxRemoteLogger(it) }
        queueAdRequest()
    }

    // Both counters start again at 3 tries, and only one request is queued at a time.
    private fun queueAdRequest() {
        remainingTries = 3
        remainingLoadingTries = 3
        pendingRequest?.let { mainHandler.removeCallbacks(it) }
        pendingRequest = ServerRequestTask(this)
        mainHandler.post(pendingRequest!!)
    }

    /**
     * Runs from ServerRequestTask on the main thread; the response reaches
     * VISXAdUnitIDResponseHandler. A disabled ad unit gets a final "no ad".
     */
    fun sendAdRequest() {
        internalTracker.onAdRequestStarted(this)
        if (RemoteConfigHandler.checkDeliveryDisabled(adUnitId)) {
            internalTracker.onAdLoadingFailed(this, VisxError.NO_AD.message, VisxError.NO_AD.code, true)
            return
        }
        val params = VISXAdTargeting().buildTargetingParams(this)
        params.putAll(targetingParams)
        params["auid"] = adUnitId
        val url = Uri.parse(VISXConstants.AD_SERVER_URL).buildUpon()
        params.forEach { (key, value) -> url.appendQueryParameter(key, value) }
        HttpConnection(BaseNetworkManager.VISXAdUnitIDResponseHandler(this))
            .enqueue(HttpConnection.HttpMethod.GET, url.build().toString(), null)
    }

    /**
     * Builds the ad view around the stored markup and loads it. The web view client is created
     * after adView is set, because it reads adView once when it is built.
     */
    fun setupAdView() {
        internalTracker.onAdLoadingStarted(this)
        if (!bridge.isActive()) bridge = JavaScriptBridge(this)
        val view = VisxAdView(context, bridge, this)
        view.id = View.generateViewId()
        adView = view
        view.webViewClient = CustomWebViewClient(this)
        view.webChromeClient = CustomWebChromeClient(this)
        adContainer.addCustomView(view)
        addCloseRegion(view)
        if (hasAdvertisingLabel) setAdLabel(advertisingLabel)
        // The page gets the SDK's mraid.js (served by CustomWebViewClient) unless the markup names it.
        val markup = markupHtml?.takeIf { it.isNotEmpty() && !it.contains("mraid.js") }?.let { "<script src=\"mraid.js\"></script>$it" }
        val html = OMSDKUtil.injectOmidScript(this, markup ?: markupHtml)
        view.loadDataWithBaseURL(VISXConstants.AD_BASE_URL, html, "text/html", "UTF-8", null)
    }

    // The close region sits next to the ad view in the container; a tap closes the ad as
    // mraid.close() does. The button shows only for interstitials until the creative asks for it.
    private fun addCloseRegion(view: VisxAdView) {
        val region = CloseEventRegion(context)
        region.anchorId = view.id
        region.density = displayDensity
        region.setOnClickListener { bridge.close() }
        closeRegion = region
        adContainer.addCustomView(region)
        CloseHandler.updateCloseButton(this, isInterstitial)
    }

    /**
     * Renders the markup stored while isStickyOpened held it back (header bidding).
     */
    override fun renderAd() = setupAdView()

    /**
     * The environment collected in jsonEnv, for mraid.js to read before the 'ready' event.
     */
    fun buildInitJs(): String = "window.visxEnv = ${jsonEnv.data};"

    override fun showModalInterstitial() {
        interstitialViews[adUnitId] = adContainer
        context.startActivity(VisxInterstitialActivity.createIntent(context, adUnitId).putExtra("color_key", interstitialBackgroundColor))
    }

    // The open modal, interstitial or expanded ad, closes itself through its callback.
    // An interstitial's host hears onInterstitialClosed when its activity destroys the container.
    fun notifyModalClosed() = runOnUiThread {
        adContainer.modalViewCallback?.onClosed()
    }

    // The companion handler is kept, so a later visxShowBrandedTakeoverSticky() can show it again.
    // One never built (e.g. turned off by the remote config) has nothing to hide.
    fun releaseCompanion() {
        bridge.companionHandler?.takeIf { it.webContainer != null }?.hide()
    }

    fun setEffect(effect: String) {
        effectName = effect
        internalTracker.onEffectChange(effect)
    }

    // The wrapper moves its child views, so these run on the UI thread.
    fun setAdLabel(label: String) = runOnUiThread { containerWrapper?.setAdvertisingLabel(label) }

    fun setBrandMarkup(markup: String) = runOnUiThread { containerWrapper?.setBrandMarkup(markup) }

    fun setMessageAbove(message: String) = setAdLabel(message)

    fun setMessageBelow(message: String) = setBrandMarkup(message)

    // Selectors are part of the placement environment the creative reads.
    fun setAnchorSelector(selector: String) = jsonEnv.put(JSONEnv.Category.PLACEMENT, "anchorSelector", selector)

    fun setContainerSelector(selector: String) = jsonEnv.put(JSONEnv.Category.PLACEMENT, "containerSelector", selector)

    // Marks the sticky ad as opened, so it opens only once and no response replaces it until
    // visxRefreshPlacement() asks for a new ad.
    fun prepareInlineToSticky() {
        isStickyOpened = true
    }

    // A host with its own scroll listener (setScrollListenerPresent) moves the ad itself through
    // updateUnderstitialPosition(), so no scroll listener is registered then.
    fun setupUnderstitial() {
        val type = when {
            isUniversalAd -> UnderstitialHandler.UnderstitialType.UNIVERSAL
            effectName == "understitial" -> UnderstitialHandler.UnderstitialType.STANDARD
            else -> UnderstitialHandler.UnderstitialType.MINI
        }
        runOnUiThread { UnderstitialHandler.attach(adContainer, anchorView, type, understitialEnabled) }
    }

    override fun updateUnderstitialPosition() = UnderstitialHandler.update(this)

    // Tells the creative the device volume whenever a system setting changes.
    fun registerMediaVolumeObserver() {
        volumeObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        val observer = MediaVolumeHelper.SettingsContentObserver(mainHandler, object : MediaVolumeHelper.MediaChangeCallback {
            override fun onVolumeChange() = bridge.initAudioVolumeChange()
        })
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        volumeObserver = observer
    }

    fun dynamicUI(view: View) = startDynamicUI(view)

    // Follows the height of the host's view and applies it to the ad's effect.
    override fun startDynamicUI(view: View) {
        stopDynamicUI()
        val handler = DynamicViewHandler()
        val listener = DynamicUIListener(view, this, handler)
        handler.view = view
        handler.listener = listener
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        dynamicViewHandler = handler
    }

    override fun stopDynamicUI() {
        dynamicViewHandler?.release()
        dynamicViewHandler = null
    }

    // The host reports the ad's exposure and place, e.g. when it measures the view itself.
    override fun setViewValues(exposureChange: Double, y: Double, x: Double, anchorViewHeight: Double, anchorViewWidth: Double) {
        adView?.executeJavascript("mraid.exposureChange($exposureChange, {'x':$x, 'y':$y, 'width':$anchorViewWidth, 'height':$anchorViewHeight}, null);")
    }

    override fun setViewValues(y: Double) = runOnUiThread { adView?.y = y.toFloat() }

    override fun loadAd() = refreshAd()

    // Requests a new ad; the bridge calls this from its own thread.
    fun refreshAd() = runOnUiThread { queueAdRequest() }

    override fun pause() = runOnUiThread { adView?.onPause() }

    override fun resume() = runOnUiThread { adView?.onResume() }

    /**
     * Cancels what the manager started: the queued request, the expiry, the volume observer and
     * the dynamic UI listener.
     */
    override fun stop() {
        pendingRequest?.let { mainHandler.removeCallbacks(it) }
        delayHandler.removeCallbacksAndMessages(null)
        volumeObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        volumeObserver = null
        stopDynamicUI()
    }

    // Runs at once on the main thread, otherwise posts to it, as Activity.runOnUiThread does.
    fun runOnUiThread(action: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else mainHandler.post(action)
    }

    companion object {
        const val TAG = "VisxAdSDKManager"
        // Interstitial containers waiting for VisxInterstitialActivity, by ad unit id.
        val interstitialViews: MutableMap<String, View> = HashMap()
        // Expanded containers waiting for VisxExpandAdModalActivity, by ad unit id.
        val expandViews: MutableMap<String, View?> = HashMap()
        val valueCache: MutableMap<String, Any> = HashMap()
    }
}
