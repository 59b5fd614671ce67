/*
 * Exposes native methods to the ad creative's JavaScript through WebView @JavascriptInterface
 * calls. Most of them check the shared enabled flag first, so after destroy() they only log, while
 * the sticky calls at the end run regardless. Each call reads and changes state on the shared
 * VisxAdSDKManager (MRAID state, sizes, trackers, sticky and companion handlers) and hands the
 * real work to handlers such as ExpandHandler, ResizeHandler, CloseHandler and BrowserHandler. The
 * bridge keeps a little state of its own, linked across calls: the resize handler made by
 * setResizeProperties and used by resize() and close(), the max size cached by getMaxSize and
 * checked by visxSetPlacementDimension, and the alert data read by openInBrowser. Getters return
 * hand-built JSON strings, and view changes are posted to the UI thread because JavaScript
 * interface calls arrive on a WebView background thread.
 */
package com.zendelia.visx.sdk.javascriptbridge

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.CompanionHandler
import com.zendelia.visx.sdk.adview.effect.ReactiveScrollingHandler
import com.zendelia.visx.sdk.adview.effect.StickyHandler
import com.zendelia.visx.sdk.adview.modal.VisxLandingPageModal
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.BrowserHandler
import com.zendelia.visx.sdk.mraid.ExpandHandler
import com.zendelia.visx.sdk.mraid.PlayVideoHandler
import com.zendelia.visx.sdk.mraid.ResizeHandler
import com.zendelia.visx.sdk.mraid.UnloadHandler
import com.zendelia.visx.sdk.mraid.calendar.CalendarHandler
import com.zendelia.visx.sdk.mraid.close.CloseHandler
import com.zendelia.visx.sdk.mraid.nativefeature.NativeFeatureUtil
import com.zendelia.visx.sdk.mraid.orientation.OrientationHandler
import com.zendelia.visx.sdk.mraid.properties.EnhancedMraidProperties
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.mraid.storepicture.StorePictureHandler
import com.zendelia.visx.sdk.util.Convert
import com.zendelia.visx.sdk.util.CreativeSizeModifier
import com.zendelia.visx.sdk.util.JSONEnv
import com.zendelia.visx.sdk.util.LocationHelper
import com.zendelia.visx.sdk.util.display.DisplayUtil
import com.zendelia.visx.sdk.util.display.ReDraw
import com.zendelia.visx.sdk.util.display.SizeManager
import com.zendelia.visx.sdk.util.media.MediaVolumeHelper

/**
 * Every call goes through this one manager, which is never replaced; the fields below are the only
 * state the bridge keeps for itself.
 */
class JavaScriptBridge(val manager: VisxAdSDKManager) : JavaScriptBridgeInterface {

    /**
     * Kept per bridge: visxSetPlacementEffect delegates to it, and visxSetPlacementDimension
     * stores the last reported viewport width and height in it to spot repeated sizes.
     */
    var handler: VisxBridgeHandler = VisxBridgeHandler()

    /**
     * Created by the first valid setResizeProperties call and reused after that; while it is still
     * null, resize() only logs and close() in RESIZED state only warns in logcat.
     */
    var resizeHandler: ResizeHandler? = null
    /**
     * Set to false by destroy(); nothing in this class sets it back to true, so a destroyed bridge
     * stays inactive.
     */
    private var enabled = true

    /**
     * Passed to VisxBridgeHandler.resetAdPosition so that helper can see whether the bridge has
     * been destroyed.
     */
    fun isActive(): Boolean {
        return enabled
    }

    /**
     * Does not detach the bridge from the WebView; later JavaScript calls still arrive but take
     * their inactive branch.
     */
    fun destroy() {
        enabled = false
    }

    /**
     * Chooses the close path by MRAID state: HIDDEN only warns the creative, EXPANDED collapses
     * through ExpandHandler, RESIZED restores through the resize handler, and DEFAULT pauses the
     * manager and closes the ad asynchronously. Any other state does nothing here. For
     * interstitials the will-be-closed and closed events go to the trackers first in every state
     * but HIDDEN. Both adView and containerWrapper must be present, or the call only logs.
     */
    @JavascriptInterface
    override fun close() {
        val adView: VisxAdView? = manager.adView
        if (enabled && adView != null && manager.containerWrapper != null) {
            // Read once into a local so the null check and the restore call below use the same
            // instance, even if the field is reassigned in between.
            val resizeHandler = resizeHandler
            if (manager.mraidState == MraidProperties.State.HIDDEN) {
                adView.fireWarning("Ad already closed", "mraid.close()")
            } else {
                if (manager.isInterstitial) {
                    manager.actionTracker.onInterstitialWillBeClosed()
                    manager.internalTracker.onInterstitialWillBeClosed()
                    manager.internalTracker.onAdClosed()
                }
                if (manager.mraidState == MraidProperties.State.EXPANDED) {
                    ExpandHandler.closeExpand(manager)
                } else if (manager.mraidState == MraidProperties.State.RESIZED) {
                    if (resizeHandler != null) {
                        resizeHandler.restoreOnUiThread()
                    } else {
                        Log.w("VISX_SDK --->", "ResizeHandler is null")
                    }
                } else if (manager.mraidState == MraidProperties.State.DEFAULT) {
                    // The manager is paused before the asynchronous close is queued.
                    manager.pause()
                    CloseHandler.closeAdAsync(manager)
                }
            }
            // Runs after every state branch, the HIDDEN warning path included, so the companion is
            // released even when the ad was already closed.
            manager.releaseCompanion()
        } else {
            Log.w("VISX_SDK --->", "JavaScriptBridge is not active OR some or all properties for mraid.close() are not valid")
        }
    }

    /**
     * Set only by setExpandProperties; updateCloseRegion passes its negation to
     * CloseHandler.updateCloseButton.
     */
    private var customCloseEnabled = false

    /**
     * Only sends an error event to the creative; it does not touch customCloseEnabled, which only
     * setExpandProperties sets.
     */
    @JavascriptInterface
    override fun useCustomClose() {
        val adView: VisxAdView? = manager.adView
        if (enabled && adView != null) {
            adView.fireError("useCustomClose() is not supported by VIS.X SDK", "useCustomClose")
        }
    }

    /**
     * Width and height go through Convert.toInt without a format check. useCustomClose counts as
     * true only for the exact strings "true" or "1", so "TRUE" or "yes" give false. Example:
     * ("320", "480", "1") stores 320, 480 and true, and customCloseEnabled becomes true.
     */
    @JavascriptInterface
    override fun setExpandProperties(width: String?, height: String?, useCustomClose: String?) {
        if (enabled) {
            manager.expandProperties = MraidProperties.ExpandProperties(
                Convert.toInt(width),
                Convert.toInt(height),
                useCustomClose != null && (useCustomClose == "true" || useCustomClose == "1")
            )
            // The elvis fallback covers the case where expandProperties reads back as null.
            customCloseEnabled = (manager.expandProperties?.useCustomClose ?: false )
            // A missing or empty flag has already been stored as false above; this only adds a
            // remote debug log entry.
            if (useCustomClose == null || useCustomClose.isEmpty()) {
                VISXLog.log(
                    LogType.REMOTE_LOGGING,
                    "JavaScriptBridge",
                    "MraidCustomCloseFailed",
                    VisxLogLevel.DEBUG,
                    "setExpandProperties",
                    manager
                )
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.setExpandProperties() are not valid"
            )
        }
    }

    /**
     * A null width, height or offset becomes "0", so an omitted value passes as zero. All four
     * must be whole integers, optionally negative: "-20" passes, while "20px", "1.5" or "" fail.
     * On failure nothing is stored and only a warning is logged, so an earlier resize handler
     * keeps its old properties.
     */
    @JavascriptInterface
    override fun setResizeProperties(
        width: String?,
        height: String?,
        customClosePosition: String?,
        offsetX: String?,
        offsetY: String?,
        allowOffscreen: String?
    ) {
        // Kotlin parameters are read-only, so these mutable locals hold the defaulted values.
        var width: String? = width
        var height: String? = height
        var offsetX: String? = offsetX
        var offsetY: String? = offsetY
        if (width == null) {
            width = "0"
        }
        if (height == null) {
            height = "0"
        }
        if (offsetX == null) {
            offsetX = "0"
        }
        if (offsetY == null) {
            offsetY = "0"
        }

        var allowOffscreen = allowOffscreen
        if (allowOffscreen == null) {
            allowOffscreen = ""
        }
        // matches() needs the whole string to fit the pattern, here an optional minus followed by
        // one or more digits; the isNotEmpty checks also keep the empty string out.
        if (enabled &&
            "-?[0-9]\\d*|0".toRegex().matches(width) && width.isNotEmpty() &&
            "-?[0-9]\\d*|0".toRegex().matches(height) && height.isNotEmpty() &&
            "-?[0-9]\\d*|0".toRegex().matches(offsetX) && offsetX.isNotEmpty() &&
            "-?[0-9]\\d*|0".toRegex().matches(offsetY) && offsetY.isNotEmpty()
        ) {
            val resizeProperties = MraidProperties.ResizeProperties(
                Convert.toInt(width),
                Convert.toInt(height),
                Convert.toInt(offsetX),
                Convert.toInt(offsetY)
            )
            // The first valid call creates the handler with these properties; later calls only
            // swap its properties and keep the same handler.
            if (resizeHandler == null) {
                resizeHandler = ResizeHandler(manager, resizeProperties)
            } else {
                resizeHandler!!.resizeProperties = resizeProperties
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.setResizeProperties() are not valid"
            )
        }
    }

    /**
     * Expands only an inline ad that is not universal, interstitial or sticky and is not already
     * expanded or hidden; the companion is released first. Otherwise the first matching reason is
     * reported in the order universal, interstitial, sticky, each with a warning event to the
     * creative. The expanded-or-hidden case reports an error with no warning. Example: an ad that
     * is both universal and interstitial reports only the universal reason.
     */
    @JavascriptInterface
    override fun expand() {
        if (enabled) {
            val adView = manager.adView
            val resizeHandler = resizeHandler
            val state = manager.mraidState
            if (!manager.isInterstitial &&
                !manager.isUniversalAd() &&
                !manager.isStickyActive &&
                state !== MraidProperties.State.EXPANDED &&
                state !== MraidProperties.State.HIDDEN
            ) {
                manager.releaseCompanion()
                // The current resize handler, possibly null, is passed along so ExpandHandler can
                // work from the resized state.
                ExpandHandler.expandFromResize(manager, adView, resizeHandler)
            } else if (manager.isUniversalAd()) {
                ExpandHandler.reportExpandError(manager, "Cannot expand due to Ad is universal")
                manager.adView?.fireWarning("Expand is not supported for Universal Creative", "mraid.expand()")
            } else if (manager.isInterstitial) {
                ExpandHandler.reportExpandError(manager, "Cannot expand due to Ad is interstitial")
                manager.adView?.fireWarning("Expand is not supported for Interstitial Creative", "mraid.expand()")
            } else if (manager.isStickyActive) {
                ExpandHandler.reportExpandError(manager, "Cannot expand due to Ad is sticky")
                manager.adView?.fireWarning("Expand is not supported for Sticky creative", "mraid.expand()")
            } else {
                ExpandHandler.reportExpandError(
                    manager,
                    "Cannot expand due to: Ad is already expanded or ad is closed"
                )
            }
        } else {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidExpandFailed Error: JavaScriptBridge is not active",
                VisxLogLevel.NOTICE,
                "expand",
                manager
            )
        }
    }

    /**
     * Needs a prior valid setResizeProperties call; without one, only a remote log entry spells
     * out the required order. Interstitial, universal and sticky ads are refused with a log entry
     * and a warning event. An inactive bridge takes that same refusal path, so its log text names
     * those ad types too.
     */
    @JavascriptInterface
    override fun resize() {
        if (enabled && !manager.isInterstitial && !manager.isUniversalAd() && !manager.isStickyActive) {
            val resizeHandler = resizeHandler
            if (resizeHandler != null) {
                resizeHandler.applyResize()
            } else {
                VISXLog.log(
                    LogType.REMOTE_LOGGING,
                    "JavaScriptBridge",
                    "MraidResizeFailed Error: ResizeHandler not initialized. First use mraid.setResizeProperties, then call mraid.resize()",
                    VisxLogLevel.NOTICE,
                    "resize",
                    manager
                )
            }
        } else {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidResizeFailed Error: Resize is not possible, Ad is Interstitial, Universal or Sticky",
                VisxLogLevel.NOTICE,
                "resize",
                manager
            )
            manager.adView?.fireWarning(
                "Resize is not possible, Ad is Interstitial, Universal or Sticky",
                "mraid.resize()"
            )
        }
    }

    /**
     * Returns the ad's position and view size as a JSON object string, e.g. { "x" : 0 , "y" : 120
     * , "width" : 320 , "height" : 50 }. Returns an empty string when the bridge is inactive or
     * the ad view or container is missing.
     */
    @JavascriptInterface
    override fun getCurrentPosition(): String {
        if (enabled && manager.adView != null && manager.adContainer != null) {
            val x: Int = DisplayUtil.getAdPosition(manager).x
            val y: Int = DisplayUtil.getAdPosition(manager).y
            val width: Int = DisplayUtil.getViewSize(manager).width
            val height: Int = DisplayUtil.getViewSize(manager).height
            return "{ \"x\" : $x , \"y\" : $y , \"width\" : $width , \"height\" : $height }"
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.getCurrentPosition() are not valid"
            )
        }
        return ""
    }

    /**
     * In debug mode the manager's aspect size becomes the ad's width and height, the layout is
     * updated, the placement's actualSizeModifier is set to API_RAW, and the aspect size in dips
     * is cached and returned. Otherwise the computed ad size is converted to dips, and the height
     * may come from manager.maxSizeHeight instead. Both paths store maxWidth and maxHeight, which
     * visxSetPlacementDimension compares against, so this getter has side effects.
     */
    @JavascriptInterface
    override fun getMaxSize(): String {
        if (enabled) {
            if (manager.isDebug) {
                manager.width = manager.aspectWidth
                manager.height = manager.aspectHeight
                SizeManager.updateLayoutSize(manager)
                maxWidth =
                    DisplayUtil.pixelsToDips(manager.aspectWidth, manager.context)
                maxHeight =
                    DisplayUtil.pixelsToDips(manager.aspectHeight, manager.context)
                manager.jsonEnv.put(
                    JSONEnv.Category.PLACEMENT,
                    "actualSizeModifier",
                    CreativeSizeModifier.API_RAW.name
                )
                return "{\"width\":$maxWidth, \"height\": $maxHeight}"
            } else {
                val adSize: Size = DisplayUtil.computeAdSize(manager)
                maxWidth = DisplayUtil.pixelsToDips(adSize.width, manager.context)
                // Only -1 selects the converted computed height; any other value is returned as
                // is, without pixel-to-dip conversion. Example: maxSizeHeight 250 gives a height
                // of 250 on every screen density.
                maxHeight = if (manager.maxSizeHeight == -1) {
                    DisplayUtil.pixelsToDips(adSize.height, manager.context)
                } else {
                    manager.maxSizeHeight
                }
                return "{\"width\":$maxWidth, \"height\": $maxHeight}"
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.getMaxSize() are not valid"
            )
        }
        return ""
    }

    /**
     * Reports the display's full real size in dips; getRealSize is newer than the oldest supported
     * API level, hence the lint suppression. If no display is found, the point stays at 0,0 and
     * the result is {"width":0, "height": 0}, not an empty string.
     */
    @SuppressLint("NewApi")
    @JavascriptInterface
    override fun getScreenSize(): String {
        if (enabled && manager.activity != null) {
            val display: Display? = DisplayUtil.getActivityDisplay(manager.activity!!)
            val size = Point()
            if (display != null) {
                display.getRealSize(size)
            }
            size.x = DisplayUtil.pixelsToDips(size.x, manager.context)
            size.y = DisplayUtil.pixelsToDips(size.y, manager.context)
            return "{\"width\":${size.x}, \"height\": ${size.y}}"
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR Provided Activity via Context is null"
            )
        }
        return ""
    }

    /**
     * allowOrientationChange counts as true only for "true" or "1". forceOrientation is stored as
     * given, null included. The values are applied at once only when the handler reports itself
     * locked; otherwise they are just stored.
     */
    @JavascriptInterface
    override fun setOrientationProperties(
        allowOrientationChange: String?,
        forceOrientation: String?
    ) {
        val orientationChangeAllowed = allowOrientationChange == "true" || allowOrientationChange == "1"
        if (this.enabled && manager.orientationHandler != null) {
            val handler = manager.orientationHandler
            if (handler != null) {
                handler.enabled = orientationChangeAllowed
                handler.orientationSetting = forceOrientation
                if (handler.isLocked) {
                    handler.applyOrientation()
                }
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.setOrientationProperties() are not valid"
            )
        }
    }

    /**
     * Delegates to the four-argument overload with null message and labels, so StorePictureHandler
     * receives nulls for them.
     */
    @JavascriptInterface
    override fun storePicture(url: String?) {
        if (enabled) {
            storePicture(url, null, null, null)
        } else {
            Log.w("VISX_SDK --->", "JavaScriptBridge is not active for mraid.storePicture()")
        }
    }

    /**
     * Building the StorePictureHandler is the whole action, and the instance is not kept. It
     * receives the supported native feature list from NativeFeatureUtil for the current context.
     */
    @JavascriptInterface
    override fun storePicture(
        url: String?,
        message: String?,
        labelAllow: String?,
        labelDeny: String?
    ) {
        if (enabled && manager.adView != null) {
            StorePictureHandler(
                manager, url,
                message, labelAllow, labelDeny, NativeFeatureUtil.getSupportedFeatures(manager.context))
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.storePicture() are not valid"
            )
        }
    }

    /**
     * MRAID open is routed through openInBrowser, so it shares that method's click tracking and
     * optional confirm dialog.
     */
    @JavascriptInterface
    fun open(url: String?) {
        if (enabled) {
            openInBrowser(url)
        } else {
            VISXLog.log(
                LogType.CONSOLE_REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidOpenFailed  Additional info:  JavaScriptBridge is not active",
                VisxLogLevel.DEBUG, "open()", manager
            )
        }
    }

    /**
     * Each null field is passed as an empty string, and the handler is built only for its effect
     * and not kept. Validation of dates and recurrence, if any, is left to CalendarHandler.
     */
    @JavascriptInterface
    override fun createCalendarEvent(
        eventId: String?,
        description: String?,
        location: String?,
        summary: String?,
        start: String?,
        end: String?,
        status: String?,
        transparency: String?,
        recurrence: String?,
        reminder: String?
    ) {
        if (enabled && manager.adView != null) {
            CalendarHandler(
                manager,
                eventId ?: "",
                description ?: "",
                location ?: "",
                summary ?: "",
                start ?: "",
                end ?: "",
                status ?: "",
                transparency ?: "",
                recurrence ?: "",
                reminder ?: ""
            )
        } else {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidCreateCalenderFailed : JavaScriptBridge is not active OR some or all properties for mraid.createCalendarEvent() are not valid",
                VisxLogLevel.INFO,
                "createCalendarEvent",
                manager
            )
        }
    }

    /**
     * A null uri is passed on to PlayVideoHandler as is.
     */
    @JavascriptInterface
    override fun playVideo(uri: String?) {
        if (enabled) {
            PlayVideoHandler.playVideo(manager, uri)
        } else {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "MraidPlayVideoFailed : JavaScriptBridge is not active OR visxAdManager for mraid.playVideo() is null",
                VisxLogLevel.INFO,
                "createCalendarEvent",
                manager
            )
        }
    }

    /**
     * Unlike close(), this checks no MRAID state or interstitial flag before calling
     * UnloadHandler.closeAd.
     */
    @JavascriptInterface
    fun unload() {
        if (enabled) {
            UnloadHandler.closeAd(manager)
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid.unload() is null"
            )
        }
    }

    /**
     * Builds a JSON string from the orientation name given by OrientationHandler and a locked flag
     * read from the system auto-rotate setting. A missing setting reads as the default 0, so it
     * counts as locked.
     */
    @JavascriptInterface
    fun getCurrentAppOrientation(): String {
        if (enabled) {
            // Locked unless auto-rotate is on, as the orientation event reports it.
            val locked = Settings.System.getInt(manager.context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 1
            return "{\"orientation\":\"" + OrientationHandler.getOrientationName(manager.context) + "\", \"locked\": $locked}"
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid.getCurrentAppOrientation() is null"
            )
        }
        return ""
    }

    /**
     * Has three outcomes. It returns an empty string when the bridge is inactive, and "-1" when no
     * location is stored or either coordinate equals -999.9. Otherwise it returns a JSON object
     * with lat, lon, type, accuracy, lastfix and a constant ipservice of -1. Only the type value
     * is quoted; the numbers are written raw.
     */
    @JavascriptInterface
    fun getLocation(): String {
        if (enabled) {
            if (LocationHelper.hasLocation && LocationHelper.latitude != -999.9 && LocationHelper.longitude != -999.9) {
                return "{\"lat\":" + LocationHelper.latitude + ", \"lon\": " + LocationHelper.longitude +
                        ", \"type\": \"" + LocationHelper.locationType + "\", " +
                        "\"accuracy\": " + LocationHelper.accuracy + ", \"lastfix\": " + LocationHelper.lastFix + ", \"ipservice\": -1}"
            }
        } else {
            Log.w("VISX_SDK --->", "JavaScriptBridge is not active for mraid.getLocation()")
            return ""
        }
        return "-1"
    }

    // /////// PROPERTIES /////////
    var maxWidth = 0
        /**
         * Written only by getMaxSize, so both stay 0 until the creative asks for the max size.
         */
        private set
    var maxHeight = 0
        private set

    /**
     * When non-null, openInBrowser shows a confirm dialog with it instead of opening the URL at
     * once. It is set or cleared by setExitApplicationAlertData and cleared by
     * deactivateAlertData.
     */
    private var alertData: EnhancedMraidProperties.AlertData? = null
    /**
     * Filled by setLandingPageURLs and exposed read-only through landingPageURLs.
     */
    private var landingPageUrls: List<String>? = null

    // Companion
    @JvmField
    var companionHandler: CompanionHandler? = null

    // / PROPERTIES  END ////

    // ///////// GETTER & SETTER //////////
    val landingPageURLs: List<String>?
        get() = landingPageUrls

    /**
     * getMaxSize() for Kotlin callers that read it as a property.
     */
    @get:JvmName("maxSizeJson")
    val maxSize: String
        get() = getMaxSize()

    /**
     * Any accepted URL fires the click events and an internal ad-closed event before anything
     * opens, so they count even if the user then declines the confirm dialog. openExternal is
     * always true here. A null or empty URL only logs.
     */
    @JavascriptInterface
    override fun openInBrowser(url: String?) {
        if (enabled && url != null && url.isNotEmpty()) {
            val data: EnhancedMraidProperties.AlertData? = alertData
            val openExternal = true
            manager.actionTracker.onAdClicked()
            manager.internalTracker.onAdClicked()
            manager.internalTracker.onAdClosed()
            if (data == null) {
                BrowserHandler.openUrl(manager, url, openExternal)
            } else {
                BrowserHandler.showConfirmDialog(manager,
                    data, url, openExternal)
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.openInBrowser() are not valid"
            )
        }
    }

    @JavascriptInterface
    override fun openInAppView(url: String?) {
        var url = url ?: ""
        if (enabled && url.isNotEmpty()) {
            manager.actionTracker.onAdClicked()
            manager.internalTracker.onAdClicked()
            if (manager.isInterstitial) {
                manager.actionTracker.onInterstitialWillBeClosed()
                manager.internalTracker.onInterstitialWillBeClosed()

                closePlacement(manager)
            }
            if (url.startsWith("https://") || url.startsWith("//")) {
                if (url.startsWith("//")) {
                    url = "https:$url"
                }
                val context = manager.context
                try {
                    // The manager goes into the shared valueCache under one fixed key, so opening
                    // a landing page from another ad replaces the entry.
                    val intent = Intent(context, VisxLandingPageModal::class.java)
                    intent.putExtra("url_key", url)
                    // The modal tells this ad's trackers when the page is left.
                    VisxAdSDKManager.valueCache["landingpage.key"] = manager
                    // NEW_TASK lets the modal start from a context that may not be an Activity;
                    // without it, startActivity from a non-activity context throws.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Log.d("VISX_SDK --->", "VisxLandingPageModal start failed. ", e)
                }
                // These landing page events fire even when starting the modal failed and the
                // exception was only logged.
                manager.actionTracker.onLandingPageOpened(false)
                manager.internalTracker.onLandingPageOpened(false)
                // Runs only when the manager has an activity; without one, the container wrapper
                // keeps its size.
                manager.activity?.runOnUiThread { resetContainerSize(this@JavaScriptBridge) }
            } else {
                VISXLog.logWarning("Provided url does not start with https:// or // -> $url")
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid." +
                        "openInAppView() are not valid"
            )
        }
    }

    /**
     * Posts the close region update to the UI thread, where the region is anchored to the ad
     * view's id and density and the close button is refreshed from customCloseEnabled.
     */
    @JavascriptInterface
    override fun setCloseButtonPosition(pos: String?) {
        if (enabled && manager.activity != null) {
            if (manager.activity != null) {
                manager.activity!!.runOnUiThread(Runnable {
                    updateCloseRegion(this@JavaScriptBridge)
                })
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid." +
                        "setCloseButtonPosition() are not valid"
            )
        }
    }

    /**
     * Turns on only for "true" or "1"; any other value, null included, clears the alert data, so
     * later browser opens go straight through. AlertData receives ok before cancel, the reverse of
     * the parameter order. Null texts become empty strings.
     */
    @JavascriptInterface
    override fun setExitApplicationAlertData(
        active: String?,
        title: String?,
        text: String?,
        cancel: String?,
        ok: String?
    ) {
        if (enabled) {
            val alertActive = active == "true" || active == "1"
            alertData = if (alertActive) {
                EnhancedMraidProperties.AlertData(
                    title ?: "",
                    text ?: "",
                    ok ?: "",
                    cancel ?: ""
                )
            } else {
                null
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid." +
                        "setExitApplicationAlertData() is not valid"
            )
        }
    }

    /**
     * Lets native code turn the confirm dialog off; it is not exposed to JavaScript.
     */
    fun deactivateAlertData() {
        alertData = null
    }

    /**
     * Returns its argument unchanged, null included, while active, and an empty string only when
     * inactive.
     */
    @JavascriptInterface
    override fun getAbsoluteScreenSize(absoluteScreenSize: String?): String? {
        var absoluteScreenSize = absoluteScreenSize
        if (!enabled) {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid." +
                        "getAbsoluteScreenSize() are not valid"
            )
            absoluteScreenSize = ""
        }
        return absoluteScreenSize
    }

    /**
     * The creative's message goes only to verbose logcat and is not sent remotely.
     */
    @JavascriptInterface
    fun logMessage(str: String?) {
        if (enabled) {
            Log.v("JavaScriptBridge", "HAGANQ = $str")
        } else {
            Log.v("JavaScriptBridge", "JavaScriptBridge is not active for mraid.logMessage()")
        }
    }

    /**
     * Reads the device volume and pushes it straight back into the creative as an
     * mraid.audioVolumeChange call, with the value spliced into the script text as returned.
     */
    @JavascriptInterface
    fun initAudioVolumeChange() {
        if (enabled && manager.adView != null) {
            val adView = manager.adView
            val context = adView!!.context
            val volume =
                MediaVolumeHelper.getDeviceVolume(context, manager)
            adView.executeJavascript("mraid.audioVolumeChange($volume);")
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active for mraid.initAudioVolumeChangeEvent()"
            )
        }
    }

    /**
     * Splits on the literal pipe character: "a|b|c" gives three entries, and "a||b" gives "a", ""
     * and "b". A null or empty string leaves the previous list unchanged and logs nothing.
     */
    @JavascriptInterface
    fun setLandingPageURLs(urls: String?) {
        if (enabled && urls != null && urls.isNotEmpty()) {
            landingPageUrls = urls.split("\\|".toRegex())
        }
    }

    // ////////// VISX METHODS ///////////
    @JavascriptInterface
    fun visxEnableOnScrollEvent() {
        // ReactiveScrollingHandler.init runs again on each call for this manager.
        if (enabled) {
            ReactiveScrollingHandler.init(manager)
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.visxEnableOnScrollEvent() are not valid"
            )
        }
    }

    /**
     * Checks the four numbers the way setResizeProperties does, with nulls taken as 0. On success,
     * the manager's size ends up as the viewport size and an oversize is logged remotely. Then the
     * ad position is reset, a success event fires and the ad is redrawn. Trackers get
     * onAdSizeChanged only when the viewport differs from the last size stored in handler; a
     * repeated size gets a warning event instead. An inactive bridge or a missing ad view only
     * logs at verbose level.
     */
    @JavascriptInterface
    fun visxSetPlacementDimension(
        webViewWidth: String?,
        webViewHeight: String?,
        viewportWidth: String?,
        viewportHeight: String?
    ) {
        var webViewWidth: String? = webViewWidth
        var webViewHeight: String? = webViewHeight
        var viewportWidth: String? = viewportWidth
        var viewportHeight: String? = viewportHeight
        if (enabled && manager.adView != null) {
            if (webViewWidth == null) {
                webViewWidth = "0"
            }
            if (webViewHeight == null) {
                webViewHeight = "0"
            }
            if (viewportWidth == null) {
                viewportWidth = "0"
            }
            if (viewportHeight == null) {
                viewportHeight = "0"
            }
            // CHECK PARAM INTEGRITY
            if (webViewWidth.isNotEmpty() && "-?[0-9]\\d*|0".toRegex().matches(webViewWidth) &&
                webViewHeight.isNotEmpty() && "-?[0-9]\\d*|0".toRegex().matches(
                    webViewHeight
                ) &&
                viewportWidth.isNotEmpty() && "-?[0-9]\\d*|0".toRegex().matches(
                    viewportWidth
                ) &&
                viewportHeight.isNotEmpty() && "-?[0-9]\\d*|0".toRegex().matches(
                    viewportHeight
                )
            ) {
                // The webview values written here are replaced at once by the viewport values, so
                // the viewport size is what stays on the manager.
                manager.width = Convert.toInt(webViewWidth)
                manager.height = Convert.toInt(webViewHeight)
                manager.height = Convert.toInt(viewportHeight)
                manager.width = Convert.toInt(viewportWidth)
                // Logs only when both height and width exceed the cached max, with either the
                // viewport or the webview value counting for each axis. With a max of 320 by 480,
                // viewport 300x500 plus webview 350x500 logs, while viewport and webview both at
                // 300x500 do not, since no width exceeds 320. Before getMaxSize has run the max is
                // 0, so any positive size counts.
                if (manager.height > maxHeight || Convert.toInt(webViewHeight) > maxHeight) {
                    if (manager.width > maxWidth || Convert.toInt(webViewWidth) > maxWidth) {
                        VISXLog.log(
                            LogType.REMOTE_LOGGING,
                            "VisxBridgeHandler",
                            "VisxMaxSizeViolation",
                            VisxLogLevel.NOTICE,
                            "visxSetPlacementDimension",
                            manager
                        )
                    }
                }
                VisxBridgeHandler.resetAdPosition(manager, isActive())

                if (manager.adView != null) {
                    manager.adView!!.fireEvent(
                            "success",
                            hashMapOf("action" to "visxSetPlacementDimension"))
                }
                ReDraw.redraw(manager, false, false)
                // Remember the last reported viewport size to notify listeners only on real changes
                val newViewportWidth = Convert.toInt(viewportWidth)
                val newViewportHeight = Convert.toInt(viewportHeight)
                val dimensionsChanged: Boolean
                // Compares with the last size this bridge stored. Sending 320x50 twice gives one
                // size change on the first call and a warning on the second.
                if (newViewportWidth == handler.lastWidth && newViewportHeight == handler.lastHeight) {
                    dimensionsChanged = false
                } else {
                    handler.lastWidth = newViewportWidth
                    handler.lastHeight = newViewportHeight
                    dimensionsChanged = true
                }
                if (dimensionsChanged) {
                    manager.actionTracker.onAdSizeChanged(
                        Convert.toInt(viewportWidth),
                        Convert.toInt(viewportHeight)
                    )
                    manager.internalTracker.onAdSizeChanged(
                        Convert.toInt(viewportWidth),
                        Convert.toInt(viewportHeight)
                    )
                } else {
                    manager.adView?.fireWarning("Size values same as previous",
                        "mraid.visxSetPlacementDimension()")
                }
            } else {
                // Any value that fails the integer check ends up here, after the null-to-"0"
                // defaults.
                Log.e(
                    "VisxBridgeHandler",
                    "visxSetPlacementDimension Some or all of the parameters have null value"
                )
                manager.adView?.fireError("Some parameter data is null",
                    "visxSetPlacementDimension")
            }
        } else {
            Log.v(
                "JavaScriptBridge",
                "JavaScriptBridge is not active OR some or all properties for mraid.visxSetPlacementDimension() are not valid"
            )
        }
    }

    /**
     * Nulls become "0", effect included, and the strings go to handler.setPlacementEffect without
     * the integer check used by visxSetPlacementDimension.
     */
    @JavascriptInterface
    fun visxSetPlacementEffect(
        effect: String?, webViewWidth: String?,
        webViewHeight: String?, viewportWidth: String?,
        viewportHeight: String?
    ) {
        var effect: String? = effect
        var webViewWidth: String? = webViewWidth
        var webViewHeight: String? = webViewHeight
        var viewportWidth: String? = viewportWidth
        var viewportHeight: String? = viewportHeight
        if (enabled && manager.adView != null) {
            if (effect == null) {
                effect = "0"
            }
            if (webViewWidth == null) {
                webViewWidth = "0"
            }
            if (webViewHeight == null) {
                webViewHeight = "0"
            }
            if (viewportWidth == null) {
                viewportWidth = "0"
            }
            if (viewportHeight == null) {
                viewportHeight = "0"
            }
            handler.setPlacementEffect(
                manager,
                effect,
                webViewWidth,
                webViewHeight,
                viewportWidth,
                viewportHeight
            )
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.visxSetPlacementEffect() are not valid"
            )
        }
    }

    /**
     * The deprecation warning goes to the creative before the enabled check, so it is sent even
     * when the bridge is inactive; after that the work is exactly close().
     */
    @JavascriptInterface
    @Deprecated(message = "visxClosePlacement is deprecated. Use close()",
        replaceWith = ReplaceWith("close()"))
    fun visxClosePlacement() {
        manager.adView?.fireWarning("visxClosePlacement is deprecated use mraid.close()",
            "mraid.visxClosePlacement()")
        if (enabled) {
            close()
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid.visxClosePlacement() is null"
            )
        }
    }

    /**
     * Same pattern as visxClosePlacement: the warning comes first, then the work is exactly
     * unload().
     */
    @JavascriptInterface
    @Deprecated(message = "visxClearPlacement is deprecated. Use unload()",
        replaceWith = ReplaceWith("unload()"))
    fun visxClearPlacement() {
        manager.adView?.fireWarning("visxClearPlacement is deprecated use mraid.unload()",
            "mraid.visxClearPlacement()")
        if (enabled) {
            unload()
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid.visxClearPlacement() is null"
            )
        }
    }

    /**
     * Refused in mediation with a log line and a warning event. Otherwise it clears the current
     * presentation before loading a new ad. The companion is released and any sticky handler is
     * taken down. Then the size goes back to the original values with a size change event, the
     * effect resets to none, and refreshAd() runs. A kept companion handler is marked visible
     * again so the next branded takeover call can show it.
     */
    @JavascriptInterface
    fun visxRefreshPlacement() {
        if (enabled) {
            if (!manager.isMediation) {
                manager.releaseCompanion()
                if (manager.stickyHandler != null) {
                    // An empty effect name is read as none, which skips clearStickyEffect.
                    val effect = if (manager.effectName.isEmpty()) "none"
                                 else manager.effectName
                    val handler = manager.stickyHandler
                    if (effect == "sticky" && handler != null) {
                        handler.clearStickyEffect()
                    }
                    // The new ad gets its own sticky handler, built from its views.
                    handler?.unregisterScrollListener()
                    manager.stickyHandler = null
                }
                // The new ad renders in the slot and may open a sticky again; header bidding
                // still holds its markup for renderAd().
                manager.isStickyOpened = manager.headerBiddingHandler != null
                // RESET PROPERTIES
                manager.width = manager.originalWidth
                manager.height = manager.originalHeight
                // Only actionTracker is told of this size change, unlike
                // visxSetPlacementDimension, which tells both trackers.
                manager.actionTracker.onAdSizeChanged(
                    manager.originalWidth,
                    manager.originalHeight
                )
                manager.setEffect("none")

                manager.refreshAd()
                // stickyVisible gates both show and animateOut in the branded takeover calls, so
                // setting it here lets them act again.
                if (companionHandler != null) {
                    companionHandler!!.stickyVisible = true
                }
            } else {
                Log.w(
                    "VISX_SDK --->",
                    "visxRefreshPlacement not supported in mediation"
                )
                manager.adView?.fireWarning( "visxRefreshPlacement not supported in mediation",
                    "mraid.visxRefreshPlacement()")
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid.visxRefreshPlacement() is null"
            )
        }
    }

    /**
     * Runs only with an audio focus handler; unmuting requests audio focus, while muting and
     * canceling abandon it.
     */
    @JavascriptInterface
    fun visxVideoWasUnmuted() {
        if (enabled && manager.audioFocusHandler != null) {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "VisxVideoUnmuted",
                VisxLogLevel.DEBUG,
                "visxVideoWasUnmuted",
                manager
            )
            if (manager.audioFocusHandler != null) {
                manager.audioFocusHandler!!.requestAudioFocus()
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.visxVideoWasUnmuted() are not valid"
            )
        }
    }

    /**
     * The counterpart of visxVideoWasUnmuted: it logs remotely and gives up audio focus.
     */
    @JavascriptInterface
    fun visxVideoWasMuted() {
        if (enabled && manager.audioFocusHandler != null) {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "VisxVideoMuted",
                VisxLogLevel.DEBUG,
                "visxVideoWasMuted",
                manager
            )
            if (manager.audioFocusHandler != null) {
                manager.audioFocusHandler!!.abandonAudioFocus()
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.visxVideoWasMuted() are not valid"
            )
        }
    }

    /**
     * Handled the same way as a mute: remote log, then audio focus is given up.
     */
    @JavascriptInterface
    fun visxVideoWasCanceled() {
        if (enabled && manager.audioFocusHandler != null) {
            VISXLog.log(
                LogType.REMOTE_LOGGING,
                "JavaScriptBridge",
                "VisxVideoCanceled",
                VisxLogLevel.DEBUG,
                "visxVideoWasCanceled",
                manager
            )
            if (manager.audioFocusHandler != null) {
                manager.audioFocusHandler!!.abandonAudioFocus()
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.visxVideoWasCanceled() are not valid"
            )
        }
    }

    /**
     * Gated on an audio focus handler like the other video calls; without one, no video finished
     * events reach the trackers or the remote log.
     */
    @JavascriptInterface
    fun visxVideoFinished() {
        if (enabled && manager.audioFocusHandler != null) {
            manager.actionTracker.onVideoFinished()
            manager.internalTracker.onVideoFinished()
            VISXLog.log(LogType.REMOTE_LOGGING, "JavaScriptBridge",
                "MraidPlayVideoFinished", VisxLogLevel.DEBUG,
                "visxVideoFinished", manager)
            VISXLog.log(LogType.REMOTE_LOGGING, "JavaScriptBridge",
                "AdLoadingFinished", VisxLogLevel.DEBUG,
                "visxVideoFinished", manager)
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR some or all properties for mraid.visxVideoFinished() are not valid"
            )
        }
    }

    /**
     * A null label only logs, while an empty string still goes to setAdLabel, as visxToSticky also
     * does to clear the label.
     */
    @JavascriptInterface
    fun visxShowAdvertisementMessageAbove(advertisingLabel: String?) {
        if (enabled) {
            if (advertisingLabel != null) {
                manager.setAdLabel(advertisingLabel)
            } else {
                Log.w(
                    "VISX_SDK --->",
                    "mraid.visxShowAdvertisementMessageAbove is empty or null"
                )
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid.visxShowAdvertisementMessageAbove() is null"
            )
        }
    }

    /**
     * A null markup is passed to setBrandMarkup as an empty string.
     */
    @JavascriptInterface
    fun visxShowAdvertisementMessageBelow(brandMarkupHTML: String?) {
        var brandMarkupHTML: String? = brandMarkupHTML
        if (enabled) {
            if (brandMarkupHTML == null) {
                brandMarkupHTML = ""
            }
            manager.setBrandMarkup(brandMarkupHTML)
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active OR visxAdManager for mraid.visxShowAdvertisementMessageBelow() is null"
            )
        }
    }

    /**
     * Works only for an ad that is not resized, expanded or hidden, not interstitial and not
     * sticky. The companion handler is built once, from the first call's html, width and height;
     * later calls reuse it and take no new values. show runs only while stickyVisible is true,
     * with null animation or direction passed as empty strings.
     */
    @JavascriptInterface
    fun visxShowBrandedTakeoverSticky(
        html: String?, width: String?,
        height: String?, animation: String?, direction: String?
    ) {
        var html: String? = html
        var width: String? = width
        var height: String? = height
        if (enabled) {
            val state = manager.mraidState
            if (state !== MraidProperties.State.RESIZED && state !== MraidProperties.State.EXPANDED &&
                state !== MraidProperties.State.HIDDEN &&
                !manager.isInterstitial &&
                !manager.isStickyActive
            ) {
                if (html == null) {
                    html = ""
                }
                if (width == null) {
                    width = ""
                }
                if (height == null) {
                    height = ""
                }
                if (companionHandler == null) {
                    companionHandler = CompanionHandler(manager, html, width, height)
                }
                companionHandler?.let {
                    if (it.stickyVisible) {
                        it.show(animation ?: "", direction ?: "")
                    }
                }
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active for mraid.visxShowBrandedTakeoverSticky()"
            )
        }
    }

    /**
     * Uses the same state guard as the show call. animateOut receives the direction, empty if
     * null, and nothing happens without a companion handler or when it is not visible.
     */
    @JavascriptInterface
    fun visxHideBrandedTakeoverSticky(animation: String?, direction: String?) {
        var animation: String? = animation
        var direction: String? = direction
        if (enabled) {
            val state = manager.mraidState
            if (state !== MraidProperties.State.RESIZED && state !== MraidProperties.State.EXPANDED &&
                state !== MraidProperties.State.HIDDEN &&
                !manager.isInterstitial &&
                !manager.isStickyActive
            ) {
                if (animation == null) {
                    animation = ""
                }
                if (direction == null) {
                    direction = ""
                }
                companionHandler?.let {
                    if (it.stickyVisible) {
                        it.animateOut(direction)
                    }
                }
            }
        } else {
            Log.w(
                "VISX_SDK --->",
                "JavaScriptBridge is not active for mraid.visxHideBrandedTakeoverSticky()"
            )
        }
    }

    /**
     * Only actionTracker is told; internalTracker gets no viewable event here.
     */
    @JavascriptInterface
    fun visxOnAdViewable() {
        if (enabled) {
            manager.actionTracker.onAdViewable()
        } else {
            Log.w("VISX_SDK --->", "JavaScriptBridge is not active for mraid.visxOnAdViewable()")
        }
    }

    /**
     * Not gated on enabled, and does nothing until a sticky handler exists, for example after
     * visxToSticky. Numbers go through Convert.toInt, position defaults to bottom and mode to
     * auto.
     */
    @JavascriptInterface
    fun visxSetStickyProperties(
        threshold: String?, width: String?, height: String?,
        position: String?, mode: String?
    ) {
        manager.stickyHandler?.setStickyProperties(
            Convert.toInt(threshold), Convert.toInt(width), Convert.toInt(height), position ?: "bottom",
            mode ?: "auto"
        )
    }

    /**
     * Creates the sticky handler on first use and does not check enabled. When sticky is active,
     * position is forced to bottom. The effect starts only for an active sticky or
     * inline-to-sticky ad that is not an interstitial. Before that, stickyAdOpened fires, the
     * companion is released, and the brand markup and ad label are cleared. A missing view,
     * container or wrapper is logged through the handler instead.
     */
    @JavascriptInterface
    fun visxToSticky() {
        if (manager.stickyHandler == null) {
            manager.stickyHandler = StickyHandler(manager)
        }
        val stickyHandler = manager.stickyHandler
        if (stickyHandler != null) {
            if (stickyHandler.manager.isStickyActive) {
                stickyHandler.getProperties().position = "bottom"
            }
            if ((stickyHandler.manager.isStickyActive || stickyHandler.manager.isInlineToSticky) &&
                !stickyHandler.manager.isInterstitial
            ) {
                stickyHandler.manager.actionTracker.stickyAdOpened(stickyHandler.manager)
                stickyHandler.manager.releaseCompanion()
                if (stickyHandler.adView != null &&
                    stickyHandler.adViewContainer != null &&
                    stickyHandler.containerWrapper != null
                ) {
                    stickyHandler.manager.setBrandMarkup("")
                    stickyHandler.manager.setAdLabel("")
                    stickyHandler.startStickyEffect()
                } else {
                    stickyHandler.logFailure(
                        "Some or all parameters for initializing Inline to Sticky are null", "initInlineToSticky"
                    )
                }
            }
        }
    }

    /**
     * Does nothing when no sticky handler exists, and is not gated on enabled.
     */
    @JavascriptInterface
    fun visxCloseSticky() {
        manager.stickyHandler?.clearStickyEffect()
    }

    /**
     * These helpers take the bridge or manager explicitly and change views, so callers post them
     * to the UI thread.
     */
    companion object {
        // ////////// STATIC HELPER //////////
        private fun resetContainerSize(bridge: JavaScriptBridge) {
            // Collapses the container wrapper to zero size; openInAppView runs this after the
            // landing page is opened.
            SizeManager.setViewSize(
                bridge.manager.containerWrapper,
                0,
                0
            )
        }

        /**
         * Lets the ad container wrap its content, collapses the ad view to 0 by 0, and then tells
         * the manager the modal is closed.
         */
        private fun restoreAfterClose(manager: VisxAdSDKManager) {
            SizeManager.setViewSize(
                manager.adContainer,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            SizeManager.setViewSize(
                manager.adView,
                0,
                0
            )
            manager.notifyModalClosed()
        }

        /**
         * Anchors the close region to the ad view's id and current density before laying it out.
         * The close button update at the end runs even when the region or view is missing.
         */
        private fun updateCloseRegion(bridge: JavaScriptBridge) {
            val manager = bridge.manager
            val region = manager.closeRegion
            val adView = manager.adView
            if (region != null && adView != null) {
                region.anchorId = adView.id
                region.density = manager.displayDensity
                region.applyLayout()
            } else {
                VISXLog.log(
                    LogType.REMOTE_ERROR,
                    "CloseHandler",
                    "CloseButtonFailed : " +
                            "CloseEventRegion and/or VisxAdView is null. Close button position not set",
                    VisxLogLevel.ERROR,
                    "setCloseButtonPosition",
                    manager
                )
            }
            CloseHandler.updateCloseButton(bridge.manager, !bridge.customCloseEnabled)
        }

        /**
         * Used by openInAppView for interstitials. The view reset is queued on the UI thread only
         * when both the ad view and the container exist, and universal ads also get a success
         * event for visxClosePlacement.
         */
        private fun closePlacement(manager: VisxAdSDKManager) {
            if (manager.adView != null && manager.adContainer != null) {
                manager.runOnUiThread(Runnable { restoreAfterClose(manager) })
            }
            val adView = manager.adView
            if (manager.isUniversalAd() && adView != null) {
                adView.fireEvent(
                    "success",
                    hashMapOf("action" to "visxClosePlacement"))
            }
        }
    }
}
