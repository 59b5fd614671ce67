/*
 * A RelativeLayout that reads an ad unit id, a size spec and two flags from XML attributes, then
 * on every window attach builds a VisxAdManager for either an inline banner or a 320x480
 * interstitial and keeps it in adManager. The callbacks given to that manager are actionTracker
 * when one is set, else a default object that logs each event and, once loading finishes, either
 * shows the modal interstitial or puts the ad container into this layout. Interstitials requested
 * through displayInterstitial get a separate manager with their own logging callbacks, kept in
 * interstitialManager. Detaching stops both managers. Attributes and actionTracker are read at
 * attach time, so they must be set before the view is attached.
 */
package com.zendelia.visx.sdk.adview

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.R
import com.zendelia.visx.sdk.VisxAdManager
import com.zendelia.visx.sdk.adview.effect.AnchorViewUtil
import com.zendelia.visx.sdk.adview.tracker.VisxCallbacks
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.util.Convert
import com.zendelia.visx.sdk.util.ad.AdSize
import com.zendelia.visx.sdk.util.ad.PlacementType

/**
 * The [VisxAd] class represents a View that could be used to get the ad initiator object,
 * that is the [VisxAdManager] object with all the needed functionality such as loading ads and
 * reporting loading states
 */
public class VisxAd : RelativeLayout {
    public companion object {
    }

    // VisxAdManager used for requesting ads and processing the ad response
    public var adManager: VisxAdManager? = null
    /**
     * Holds the manager built by the latest displayInterstitial call; each call replaces the
     * reference, and onDetachedFromWindow stops it.
     */
    public var interstitialManager: VisxAdManager? = null

    // Basic ad properties
    public var adUnitId: String? = ""
    /**
     * Expected as width x height, e.g. "300x250", which onAttachedToWindow splits on 'x' into
     * width 300 and height 250; it is ignored for interstitials.
     */
    public var adSizeSpec: String? = ""
    public var isInterstitial: Boolean = false
    /**
     * When true, fixedSize() is called on the builder.
     */
    public var isFixedSize: Boolean = false
    /**
     * Scroll ancestor cached by getAnchorView; stays null for interstitials.
     */
    private var anchorView: ViewGroup? = null

    /**
     * [actionTracker] is an interface providing tracking callback methods.
     * It gets injected to the [VisxAdManager] as a parameter in its builder [VisxAdManager.Builder].
     * When it is not set, default callbacks that log the events are used instead.
     */
    public var actionTracker: VisxCallbacks? = null


    public constructor(context: Context?) : super(context)

    public constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        // Only this constructor, the one used for XML inflation, reads the VisxAd styleable
        // attributes; the others keep the property defaults.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VisxAd,
            0, 0
        ).apply {
            try {
                adUnitId = getString(R.styleable.VisxAd_adID)
                adSizeSpec = getString(R.styleable.VisxAd_adSize)
                isInterstitial = getBoolean(R.styleable.VisxAd_isInterstitial, false)
                isFixedSize = getBoolean(R.styleable.VisxAd_isFixedSize, false)
            } finally {
                // Calling recycle in finally releases the TypedArray even if a read throws.
                recycle()
            }
        }
    }

    public constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    public constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Searches lazily for a scroll ancestor and caches the first one found; returns null for
     * interstitials or when no ancestor exists, and in that case later calls search again.
     */
    public fun getAnchorView(): View? {
        // anchorView for the effects must be specified only in case of regular banner, not interstitial or videoInterstitial
        if (anchorView == null && !isInterstitial) {

            if (AnchorViewUtil.findScrollAncestor(this) != null) {
                anchorView = AnchorViewUtil.findScrollAncestor(this)
            } else {
                Log.w("VISX_SDK --->", "Understitial effect cannot be applied. There is no AnchorView in the view hierarchy as a parent view")
            }
        }
        return anchorView
    }

    /**
     * Same effect as assigning actionTracker; the banner manager only uses it if this is called
     * before the view is attached.
     */
    @JvmName("setActionTracker1")
    public fun setActionTracker1(actionTracker: VisxCallbacks?) {
        this.actionTracker = actionTracker
    }

    /**
     * A new manager is built on every attach and replaces adManager; building it loads the ad,
     * and refresh() loads again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // These stay 0 when the spec is missing or cannot be parsed, so the inline AdSize becomes
        // 0x0.
        var width = 0
        var height = 0

        // Copying to a local val lets the null check smart-cast inside the apply block, which a
        // mutable property would not allow.
        val sizeSpec = adSizeSpec

        // Callbacks are chosen from actionTracker at this point, so a tracker set after attach is
        // not used by this manager.
        val visxAdManager = VisxAdManager.Builder()
            .context(context)
            .callback(defaultCallbacks())
            .visxAdUnitID(adUnitId)
            .apply {
                // The size spec is only parsed for inline banners
                if (!isInterstitial) {
                    if (sizeSpec != null && sizeSpec.isNotEmpty()) {
                        // For "320x50" this gives ["320", "50"]; a spec without 'x' gives a single
                        // element, so array[1] throws and is caught, with width possibly already
                        // set and height left at 0.
                        val array = sizeSpec.split(Regex("x")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        try {
                            width = Convert.stringToInt(array[0])
                            height = Convert.stringToInt(array[1])
                        } catch (e: Exception) {
                            VISXLog.logInfo("VISX_AD_BANNER: exception: ${e.cause}")
                        }
                    }
                    else {
                        Log.w("VISX_SDK --->", "VISX_AD_BANNER: AdSize incorrect")
                    }
                }
            }
            .adSize(
                if (isInterstitial) AdSize.INTERSTITIAL_320x480
                else AdSize(Size(width, height), PlacementType.INLINE)
            )
            .apply { if (isFixedSize) fixedSize() }
            .anchorView(getAnchorView())
            .build()

        // Any earlier manager was already stopped by onDetachedFromWindow before this re-attach,
        // so only the reference is replaced.
        adManager = visxAdManager
    }

    /**
     * All four overloads go through loadInterstitial, with 320x480 as the default size and -1 as
     * the default background color.
     */
    public fun displayInterstitial(auid: String) {
        loadInterstitial(auid, AdSize.INTERSTITIAL_320x480, -1)
    }

    public fun displayInterstitial(auid: String, color: Int) {
        loadInterstitial(auid, AdSize.INTERSTITIAL_320x480, color)
    }

    public fun displayInterstitial(auid: String, adSize: AdSize) {
        loadInterstitial(auid, adSize, -1)
    }

    public fun displayInterstitial(auid: String, adSize: AdSize, color: Int) {
        loadInterstitial(auid, adSize, color)
    }

    /**
     * When called, the [VisxAd] would immediately load the ad.
     */
    public fun refresh() {
        // Does nothing before the first attach, because adManager is null until then.
        adManager?.loadAd()
    }

    /**
     * Stops the ad managers when the view is removed, e.g. while an ad is still loading.
     */
    override fun onDetachedFromWindow() {
        // Both managers are stopped but stay in their fields; a re-attach replaces adManager,
        // while interstitialManager stays until the next displayInterstitial.
        adManager?.stop()
        interstitialManager?.stop()
        super.onDetachedFromWindow()
    }

    private fun defaultCallbacks(): VisxCallbacks {
        // A set actionTracker replaces this whole default object, so its implementer must show the
        // ad; in this class only the default's onAdLoadingFinished adds a banner container to the
        // view or shows a banner-path interstitial.
        return actionTracker ?: (object : VisxCallbacks() {
            override fun onAdRequestStarted(visxManager: VisxAdManager) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdRequestStarted")
            }

            override fun onAdResponseReceived(visxManager: VisxAdManager, cpm: Double, currency: String
            ) {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdResponseReceived()")}

            override fun onAdLoadingStarted(visxManager: VisxAdManager) {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdLoadingStarted")}
            override fun onAdLoadingFinished(visxManager: VisxAdManager, creative: String)
            {
                VISXLog.logInfo("VISX_AD_BANNER: onAdLoadingFinished: $creative")

                if (isInterstitial) {
                    // An ad built with isInterstitial is shown modally instead of being placed in
                    // this layout.
                    visxManager.showModalInterstitial()
                } else {
                    // Makes the view visible in case it was hidden until an ad loaded.
                    this@VisxAd.visibility = View.VISIBLE
                    // Clearing first keeps repeated loads from stacking ad containers in this
                    // layout. A banner's container sits in its wrapper, so the wrapper is added.
                    this@VisxAd.removeAllViews()
                    this@VisxAd.addView((visxManager.adContainer.parent ?: visxManager.adContainer) as View)
                }
            }

            override fun onAdLoadingFailed(visxManager: VisxAdManager, message: String, errCode: Int, final: Boolean) {
                VISXLog.logInfo("VISX_AD_BANNER: onAdLoadingFailed: $message errorCode: $errCode is final: $final")
            }

            override fun onAdSizeChanged(width: Int, height: Int) {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdSizeChanged")}
            override fun onAdClicked() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdClicked")}
            override fun onAdLeftApplication() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdLeftApplication")}
            override fun onVideoFinished() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onVideoFinished")}
            override fun onEffectChange(active: String) {VISXLog.logInfo("VISX_AD_BANNER: onEffectChange() -> effect: $active")}
            override fun onAdViewable() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdViewable()")}
            override fun onAdResumeApplication() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdResumeApplication()")}
            override fun onInterstitialWillBeClosed() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onInterstitialWillBeClosed")}
            override fun onInterstitialClosed() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onInterstitialClosed")}
            override fun onLandingPageOpened(inExternalBrowser: Boolean) {VISXLog.logInfo("VISX_AD_BANNER: onLandingPageOpened in external browser: $inExternalBrowser")}
            override fun onLandingPageClosed() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onLandingPageClosed") }
            override fun onAdClosed() {Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdClosed")}
        })
    }

    // Interstitial
    private fun loadInterstitial(auid: String, adSize: AdSize, bgColor: Int) {

        // Unlike the banner path, these callbacks ignore actionTracker and only log, except
        // onAdLoadingFinished, which shows the interstitial; no anchor view is passed, and the
        // caller's size and color go to the builder.
        val visxAdManager = VisxAdManager.Builder()
            .context(context)
            .callback(object : VisxCallbacks() {
                override fun onAdRequestStarted(visxManager: VisxAdManager) {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdRequestStarted")
                }

                override fun onAdResponseReceived(visxManager: VisxAdManager, cpm: Double, currency: String
                ) {Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdResponseReceived()")}

                override fun onAdLoadingStarted(visxManager: VisxAdManager) {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdLoadingStarted")
                }

                override fun onAdLoadingFinished(visxManager: VisxAdManager, creative: String) {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdLoadingFinished")
                    // The interstitial appears as soon as loading finishes, with no separate call
                    // needed from the caller.
                    visxManager.showModalInterstitial()
                }

                override fun onAdLoadingFailed(visxManager: VisxAdManager, message: String, errCode: Int, final: Boolean) {
                    VISXLog.logInfo("VISX_AD_INTERSTITIAL:Interstitial onAdLoadingFailed: $message errorCode: $errCode is final: $final")
                }

                override fun onAdSizeChanged(width: Int, height: Int) {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdSizeChanged")
                }

                override fun onAdClicked() {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdClicked")
                }

                override fun onAdLeftApplication() {
                    Log.i(
                        "VISX_SDK --->",
                        "VISX_AD_INTERSTITIAL:Interstitial onAdLeftApplication"
                    )
                }

                override fun onVideoFinished() {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL: onVideoFinished")
                }

                override fun onEffectChange(active: String) {
                    Log.i(
                        "VISX_AD_INTERSTITIAL:",
                        "onEffectChange() -> effect: $active"
                    )
                }

                override fun onAdViewable() {
                    Log.i("VISX_AD_INTERSTITIAL:", "onEffectChange()")
                }

                override fun onAdResumeApplication() {
                    Log.i("VISX_AD_INTERSTITIAL:", "onAdResumeApplication()")
                }

                override fun onInterstitialWillBeClosed() {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onInterstitialWillBeClosed")
                }

                override fun onInterstitialClosed() {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onInterstitialClosed")
                }

                override fun onLandingPageOpened(inExternalBrowser: Boolean) {
                    VISXLog.logInfo("VISX_AD_INTERSTITIAL:Interstitial onLandingPageOpened in external browser: $inExternalBrowser")
                }

                override fun onLandingPageClosed() {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onLandingPageClosed")
                }

                override fun onAdClosed() {
                    Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL: onAdClosed")
                }
            })
            .visxAdUnitID(auid)
            .adSize(adSize)
            .interstitial()
            .setInterstitialBackground(bgColor)
            .build()

        interstitialManager = visxAdManager
    }

}
