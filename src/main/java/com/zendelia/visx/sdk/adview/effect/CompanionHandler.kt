/*
 * Shows an HTML creative as a sticky overlay: a full-width RelativeLayout is added to the
 * activity's decor view at the anchor's window position, and a sized container holding a WebView
 * slides into it. show() builds the views on the UI thread, and buildViews registers a global
 * layout listener that records containerHeight and targetY and, on the first pass, calls
 * animateIn, which then unregisters that listener. Later show() calls replay animateIn directly,
 * while the close button and the RESIZED or EXPANDED MRAID states trigger animateOut. closeButton
 * is lateinit and set only in buildViews, so hide and animateIn need buildViews to have run first.
 */
package com.zendelia.visx.sdk.adview.effect

import android.animation.Animator
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.iab.omid.library.yoc.adsession.FriendlyObstructionPurpose
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.close.CloseEventRegion
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.remote_config.validator.ConfigValidatorUtil
import com.zendelia.visx.sdk.util.Convert
import com.zendelia.visx.sdk.util.display.DisplayUtil
import com.zendelia.visx.sdk.util.omsdk.OMSDKUtil
import kotlin.math.roundToInt

class CompanionHandler(manager: VisxAdSDKManager, html: String, width: String, height: String) {
    val sdkManager: VisxAdSDKManager = manager

    val html: String = html

    /**
     * Pixel sizes from the density-independent strings: a height of "250" at density 2.0 gives
     * 500f, and an unparseable or non-positive size gives 0f.
     */
    val scaledHeight: Float
    val scaledWidth: Float

    var webView: WebView? = null

    var webContainer: RelativeLayout? = null
    lateinit var closeButton: Button
    /**
     * The translationY that the vertical slide-in aims for and that the "rising-up" slide-out
     * starts from; it is written by the layout listener in buildViews.
     */
    var targetY: Float = 0.0f
    /**
     * Measured height of containerLayout, refreshed on each global layout until animateIn removes
     * the listener.
     */
    var containerHeight: Int = 0
    /**
     * Becomes true after the first layout pass, whether or not that pass dismissed the overlay,
     * and from then on show() replays animateIn instead of building.
     */
    var shown: Boolean = false
    /**
     * Limits the listener's call to animateIn to the first layout pass.
     */
    var firstLayout: Boolean = true
    /**
     * The listener and its observer are kept so animateIn can unregister them.
     */
    var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var viewTreeObserver: ViewTreeObserver? = null
    /**
     * Starts true, is cleared when remote config disables the takeover, and is cleared when the
     * close button is clicked while an adView exists.
     */
    var stickyVisible: Boolean = true

    init {
        // sdkManager is declared above this block, so it is already assigned when the density is
        // read here.
        this.scaledHeight = parseSize(height).toFloat() * this.sdkManager.displayDensity
        this.scaledWidth = this.sdkManager.displayDensity * parseSize(width).toFloat()
        applyRemoteConfig()
    }

    fun hide() {
        // The views are touched only on the UI thread; with no activity, nothing is hidden.
        this.sdkManager.activity?.runOnUiThread {
            webContainer?.visibility = View.GONE
            webView?.visibility = View.GONE
            this.closeButton.visibility = View.GONE
            containerLayout?.visibility = View.GONE
        }
    }

    fun postHtml() {
        // The markup is Base64-encoded and loaded with the "base64" encoding, so its characters
        // are not read as URL-escaped data by loadData.
        val encodedHtml = Base64.encodeToString(this.html.toByteArray(Charsets.UTF_8), Base64.NO_PADDING)

        // buildViews calls this before the WebView is attached, so the load is queued on the view
        // and runs later.
        webView?.post {
            webView?.loadData(
                encodedHtml,
                "text/html; charset=utf-8",
                "base64"
            )
        }
    }

    fun animateIn(direction: String) {
        val viewTreeObserver = this.viewTreeObserver

        val onGlobalLayoutListener = this.globalLayoutListener

        // Unregistering here stops further layout passes from recomputing targetY or re-triggering
        // the slide-in; removal is attempted only on a live observer, because a dead one cannot be
        // used.
        if (viewTreeObserver != null && onGlobalLayoutListener != null && viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            this.globalLayoutListener = null
            this.viewTreeObserver = null
        }

        // Bottom-aligns the container in the overlay: with containerHeight 1800 and scaledHeight
        // 500, y is 1300.
        webContainer?.y = (this.containerHeight.toFloat() - scaledHeight)
        webContainer?.x = 0f
        // hide() may have set the overlay to GONE.
        containerLayout?.visibility = View.VISIBLE
        if (direction == "left-to-right") {
            // Setting x shifts translationX so that the container starts one width to the left of
            // its laid-out position; animating translationX to 0 then brings it back, for example
            // from -1080 to 0.
            webContainer?.x = (-(webContainer?.width?.toFloat() ?: 0f))
            webContainer?.animate()?.translationX(0.0f)?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                // The views were left INVISIBLE by buildViews or by a "rising-up" slide-out, and
                // they appear as the motion begins.
                override fun onAnimationStart(animator: Animator) {
                    webContainer?.visibility = View.VISIBLE
                    webView?.visibility = View.VISIBLE
                    closeButton.visibility = View.VISIBLE
                }
            })?.setDuration(500)
        } else if (direction == "right-to-left") {
            // The mirror of the left-to-right case: the container starts one width to the right
            // and slides back to translationX 0.
            webContainer?.x = (webContainer?.width?.toFloat() ?: 0f)
            webContainer?.animate()?.translationX(0.0f)?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                    webContainer?.visibility = View.VISIBLE
                    webView?.visibility = View.VISIBLE
                    closeButton.visibility = View.VISIBLE
                }
            })?.setDuration(500)
        } else {
            // Any other direction slides up from below: with containerHeight 1800, scaledHeight
            // 500 and a container height of 500, y starts at 1800, and translationY then animates
            // to targetY.
            webContainer?.y = (this.containerHeight.toFloat() - this.scaledHeight + (webContainer?.height?.toFloat() ?: 0f))
            webContainer?.animate()?.translationY(this.targetY)?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                    webContainer?.visibility = View.VISIBLE
                    webView?.visibility = View.VISIBLE
                    closeButton.visibility = View.VISIBLE
                }
            })?.setDuration(500)
        }
        // Success is logged as soon as a slide-in has been started, not when it ends.
        VISXLog.log(
            LogType.REMOTE_LOGGING,
            "CompanionHandler",
            "BrandedTakeoverSuccess",
            VisxLogLevel.DEBUG,
            "showBrandedTakeoverSticky",
            this.sdkManager
        )
        sdkManager.adView?.executeJavascript("mraid.fireEvent('visxStickyIsDisplayed');")
    }

    fun setupCloseButton() {
        // This is the only place where closeButton is assigned.
        this.closeButton = CloseEventRegion.createCloseButton(this.sdkManager, webView)
        closeButton.setOnClickListener {
            // The close button slides the container out with the "rising-up" motion before the
            // creative is told that the sticky is closed.
            animateOut("rising-up")
            sdkManager.adView?.let { adView ->
                // Tell the creative that the sticky is closed
                adView.executeJavascript("mraid.fireEvent('visxStickyIsClosed');")
                stickyVisible = false
            }
        }
    }

    fun applyRemoteConfig() {
        // Without a remote config instance, stickyVisible keeps its current value.
        val configHandler = RemoteConfigHandler.instance ?: return
        configHandler.getFeatureItems(sdkManager.adUnitId, "placement").forEach {
            // A disabled branded takeover is not shown: the bridge calls show() only while stickyVisible.
            if (it.type == "Boolean" && it.key == "inline.disableBrandedTakeover") {
                // A true value hides the sticky; if the key appears more than once, the last
                // matching item decides.
                stickyVisible = !ConfigValidatorUtil.parseBooleanValue(it.value)
            }
        }
    }

    /**
     * The first call builds the views, and the slide-in then happens on the first layout; calls
     * before that layout do nothing more. Later calls replay the slide-in if the container exists;
     * otherwise they only log.
     */
    fun show(animation: String, direction: String) {
        if (!this.shown) {
            this.sdkManager.activity?.runOnUiThread {
                // Checking containerLayout keeps a second overlay from being added when show() is
                // called again before the first layout pass.
                if (this.containerLayout == null) this.buildViews(direction)
            }
        } else if (this.webContainer != null) {
            this.sdkManager.activity?.runOnUiThread {
                this.animateIn(direction)
            }
        } else {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "CompanionHandler",
                "BrandedTakeoverFailed : Branded takeover not initialized",
                VisxLogLevel.NOTICE,
                "showBrandedTakeoverSticky",
                this.sdkManager
            )
        }

    }

    /**
     * Full-width overlay added to the decor view; it stays null until buildViews runs, and hide()
     * and animateIn toggle its visibility.
     */
    var containerLayout: RelativeLayout? = null
    fun buildViews(direction: String) {
        // An existing WebView or container is reused, and only its settings and layout params are
        // reapplied.
        if (this.webView == null) {
            this.webView = WebView(this.sdkManager.context)
            webView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        webView?.id = 51
        webView?.setBackgroundColor(Color.TRANSPARENT)
        webView?.getSettings()?.setJavaScriptEnabled(true)

        if (this.webContainer == null) {
            this.webContainer = RelativeLayout(this.sdkManager.context)
        }

        // INVISIBLE rather than GONE keeps both views in layout, so the container is measured
        // before it is shown.
        webView?.visibility = View.INVISIBLE
        webContainer?.visibility = View.INVISIBLE
        // A size of 320x50 at density 3.0 gives a container of 960x150 pixels.
        webContainer?.layoutParams = LinearLayout.LayoutParams(this.scaledWidth.roundToInt(), this.scaledHeight.roundToInt())
        webView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val rootViewGroup = (this.sdkManager.activity?.window?.decorView) as ViewGroup
        this.containerLayout = RelativeLayout(this.sdkManager.context)
        val anchorLocation = IntArray(2)
        val anchorHeight: Int
        val anchorView = this.sdkManager.anchorView
        // The overlay mirrors the anchor's height and window position, or those of the decor view
        // when no anchor is set.
        if (anchorView != null) {
            anchorHeight = anchorView.height
            anchorView.getLocationInWindow(anchorLocation)
        } else {
            anchorHeight = rootViewGroup.height
            rootViewGroup.getLocationInWindow(anchorLocation)
        }
        // Only non-RecyclerView anchors lose the navigation bar height: with anchorHeight 2000, a
        // bar of 126 and scrollPosition 0, the height is 1874.
        containerLayout?.layoutParams = if (this.sdkManager.anchorView is RecyclerView) {
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, anchorHeight + this.sdkManager.scrollPosition)
        } else {
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (anchorHeight - DisplayUtil.getNavigationBarHeight(this.sdkManager.context)) + this.sdkManager.scrollPosition)
        }

        rootViewGroup.addView(containerLayout)
        // Aligns the overlay's top with the anchor's top in window coordinates, for example at y
        // 210.
        containerLayout?.y = (anchorLocation[1].toFloat())

        // The overlay is registered with OM SDK as a friendly obstruction, so it is not counted as
        // covering the ad in viewability measurement.
        OMSDKUtil.addFriendlyObstruction(containerLayout, this.sdkManager.adSession, FriendlyObstructionPurpose.OTHER, "Transparent Anchor View Mirror for CompanionAd")
        viewTreeObserver = containerLayout?.viewTreeObserver

        val listener = ViewTreeObserver.OnGlobalLayoutListener {

            containerHeight = containerLayout?.getMeasuredHeight() ?: 0

            // With a RecyclerView anchor, a measured height of 1874, scaledHeight 150 and
            // lastScrollOffset 0, targetY is 1724; other anchors use the computed ad size height
            // in place of the measured height.
            targetY = (if (this.sdkManager.anchorView is RecyclerView) {
                (containerLayout?.getMeasuredHeight() ?: 0).toFloat() - scaledHeight - sdkManager.lastScrollOffset
            } else {
                DisplayUtil.computeAdSize(this.sdkManager).height.toFloat() - scaledHeight - sdkManager.lastScrollOffset
            })

            val state = this.sdkManager.mraidState
            // While the ad is resized or expanded, the sticky slides out rather than in.
            if (state == MraidProperties.State.RESIZED || state == MraidProperties.State.EXPANDED) {
                Log.i("VISX_SDK --->", "CompanionHandler dismissed, state resize or expand")
                this.animateOut("rising-up")
            } else if (this.firstLayout) {
                this.animateIn(direction)
            }

            this.shown = true
            this.firstLayout = false
        }
        globalLayoutListener = listener

        // The listener first fires after the overlay, added to the decor view above, has been laid
        // out.
        this.viewTreeObserver?.addOnGlobalLayoutListener(listener)

        // The HTML load is queued, the WebView and container are nested, and the close button is
        // added last, so it is drawn above the WebView.
        postHtml()
        webContainer?.addView(webView)
        containerLayout?.addView(webContainer)
        setupCloseButton()
        webContainer?.addView(closeButton)
    }

    /**
     * Does nothing when no container exists or the direction is unknown; only "rising-up" hides
     * the views at the end, so the horizontal slide-outs leave them visible off their laid-out
     * position.
     */
    fun animateOut(direction: String) {
        val webContainer = this.webContainer ?: return
        when (direction) {
            "left-to-right" -> webContainer.animate().translationX(
                webContainer.getWidth().toFloat()
            ).setDuration(500)
            "rising-up" -> webContainer.animate().setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    // Hiding the views after the slide lets a later animateIn reveal them again at
                    // its animation start.
                    this@CompanionHandler.webContainer?.setVisibility(View.INVISIBLE)
                    webView?.setVisibility(View.INVISIBLE)
                    closeButton.setVisibility(View.INVISIBLE)
                }

                override fun onAnimationCancel(animator: Animator) {
                }
            }).translationY(
                this.targetY + webContainer.height.toFloat()
            ).setDuration(500)
            "right-to-left" -> webContainer.animate().translationX(
                -webContainer.getWidth().toFloat()
            ).setDuration(500)
        }


    }

    companion object {
        @JvmStatic
        fun parseSize(str: String): Int {
            return try {
                if (Convert.toInt(str) > 0) Convert.toInt(str) else 0
            } catch (e: NumberFormatException) {
                Log.w("VISX_SDK --->", "Value for CompanionHandler size is not number")
                0
            }
        }
    }
}
