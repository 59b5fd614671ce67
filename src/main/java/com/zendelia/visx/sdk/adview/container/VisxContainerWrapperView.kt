/*
 * Stacks an optional advertising-label WebView above the ad and an optional branding-markup
 * WebView below it, inside a vertical LinearLayout. Each setter either shows its view, loads the
 * string as base64 HTML and waits for the first non-zero layout height, or drops the view and
 * zeroes its height. The two heights are shared state: every size report to the action tracker
 * adds the known label and branding heights to the manager's height. The private getters create
 * each WebView on first use and move it to the top or bottom on every access.
 */
package com.zendelia.visx.sdk.adview.container

import android.graphics.Color
import android.util.Base64
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel

class VisxContainerWrapperView(val manager: VisxAdSDKManager): LinearLayout(manager.context){

    // region >> LOGGING VARIABLES:
    private val DISPLAY_ADV_LABEL_METHOD = "displayAdvertisingLabel"
    private val DISPLAY_BRANDING_MARKUP_METHOD = "displayBrandingMarkup"
    private val TAG: String = VisxContainerWrapperView::class.java.simpleName
    private val VISX_MESSAGE_ABOVE_CREATED_EVENT: String = "VisxMessageAboveSuccess"
    private val VISX_MESSAGE_ABOVE_NOT_CREATED_EVENT: String = "VisxMessageAboveFailed"
    private val VISX_MESSAGE_BELOW_CREATED_EVENT: String = "VisxMessageBelowSuccess"
    private val VISX_MESSAGE_BELOW_NOT_CREATED_EVENT: String = "VisxMessageBelowFailed"
    private val WEBVIEW_NOT_CREATED_REASON = "WebView for AdLabel not created. Reason: AdLabel string null, empty or undefined"
    private val WEBVIEW_REMOVED_REASON = "WebView for AdLabel removed. Reason: AdLabel string null, empty or undefined"
    private val WEBVIEW_NULL_REASON = "WebView for AdLabel null"
    private val BRAND_NOT_CREATED_REASON = "WebView for Branding markup not created. Reason: BrandingMarkup string null, empty or undefined"
    private val BRAND_REMOVED_REASON = "WebView for Branding markup removed. Reason: BrandingMarkup string null, empty or undefined"
    private val BRAND_NULL_REASON = "WebView for Branding markup null"

    // <<region

    // Declarations

    private var brandMarkupView: WebView? = null
    /**
     * Created on the first read of advertisingLabelWebView and reused on later reads.
     */
    private var advertisingLabelView: WebView? = null
    /**
     * Last measured heights of the branding and label WebViews, in pixels. Each is 0 until a
     * layout with non-zero height is seen, and is set back to 0 when its view is dropped.
     */
    private var brandMarkupHeight = 0
    private var adLabelHeight = 0

    init {
        // init method of the wrapper View. Sets Orientation to VERTICAL and size to MATCH_PARENT x WRAP_CONTENT.
        orientation = VERTICAL
        // Full width with content height lets the wrapper grow as the label and branding WebViews
        // take up height.
        layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    // region >> GETTERS/SETTERS METHODS

    fun setAdvertisingLabel(advertisingLabel: String) {
        // Reading the getter once creates the WebView if needed and moves it to index 0, so the
        // label sits at the top of the stack. The local copy avoids repeating that remove and
        // re-add.
        val advertisingLabelWebView = this.advertisingLabelWebView
        when {
            // A label counts as present when it is non-empty and is not the literal "undefined".
            // For example, "Ad" shows the view, while "" or "undefined" goes to the removal
            // branch.
            advertisingLabel.isNotEmpty() && advertisingLabel != "undefined" -> {
                advertisingLabelWebView?.visibility = View.VISIBLE
                advertisingLabelWebView?.id = 10001
                // The label is handed to loadData with the "base64" encoding, so it is encoded
                // here without padding.
                val encodedLabel = Base64.encodeToString(advertisingLabel.toByteArray(), Base64.NO_PADDING)
                // Loading is posted to the WebView's message queue, so it runs after this setter
                // has returned.
                advertisingLabelWebView?.post {
                    advertisingLabelWebView?.loadAdLabel(encodedLabel)
                }
                setBackgroundTransparent(advertisingLabelWebView)
                VISXLog.log(
                    logType = LogType.REMOTE_LOGGING,
                    TAG,
                    VISX_MESSAGE_ABOVE_CREATED_EVENT,
                    VisxLogLevel.INFO,
                    DISPLAY_ADV_LABEL_METHOD,
                    manager
                )
                // Waits for the first layout that gives the label a non-zero height, records that
                // height and reports the combined size. For example, a 300x250 ad with a 20px
                // label and 40px branding reports 300x310. The listener removes itself after this
                // single report.
                advertisingLabelWebView?.viewTreeObserver?.let {
                    if (it.isAlive) {
                        it.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                val adLabelWebView = advertisingLabelWebView ?: return
                                // Layout passes that leave the height at 0 keep the listener
                                // attached, so a later pass can still deliver the height.
                                if (adLabelWebView.height != 0) {
                                    adLabelHeight = adLabelWebView.height
                                    manager.actionTracker.onAdSizeChanged(
                                        manager.width,
                                        manager.height + adLabelHeight + brandMarkupHeight
                                    )
                                    adLabelWebView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                }
                            }
                        })
                    }
                }

            }
            advertisingLabel.isNotEmpty() && advertisingLabel != "undefined" -> {
                advertisingLabelWebView?.visibility = View.GONE
                advertisingLabelView = null
                VISXLog.log (
                    logType = LogType.REMOTE_LOGGING,
                    tag =  TAG,
                    message = "$VISX_MESSAGE_ABOVE_NOT_CREATED_EVENT : $WEBVIEW_NOT_CREATED_REASON",
                    VisxLogLevel.NOTICE,
                    "displayBrandingMarkup",
                    manager
                )
            }
            else -> {
                // removeView is called only for a label view that was created earlier. In both
                // cases the label height is reset below.
                if (advertisingLabelView!=null) {
                    removeView(advertisingLabelView)
                    VISXLog.log (
                        logType = LogType.REMOTE_LOGGING,
                        tag =  TAG,
                        message = "$VISX_MESSAGE_ABOVE_NOT_CREATED_EVENT : $WEBVIEW_REMOVED_REASON",
                        VisxLogLevel.NOTICE,
                        "displayBrandingMarkup",
                        manager
                    )
                } else {
                    VISXLog.log (
                        logType = LogType.REMOTE_LOGGING,
                        tag =  TAG,
                        message = "$VISX_MESSAGE_ABOVE_NOT_CREATED_EVENT : $WEBVIEW_NULL_REASON",
                        VisxLogLevel.NOTICE,
                        "displayBrandingMarkup",
                        manager
                    )
                }
                // With the label gone, the reported height is the ad height plus the branding
                // height, for example 250 + 40 = 290.
                adLabelHeight = 0
                manager.actionTracker.onAdSizeChanged(manager.width, manager.height + brandMarkupHeight)
            }
        }
    }


    /**
     * Works like setAdvertisingLabel for the branding markup, except that its WebView is placed
     * last in the stack, below the ad.
     */
    fun setBrandMarkup(brandMarkupHTML: String) {
        val brandMarkupWebView = this.brandMarkupWebView
        when {
            brandMarkupHTML.isNotEmpty() && brandMarkupHTML != "undefined" -> {
                brandMarkupWebView?.visibility = View.VISIBLE
                brandMarkupWebView?.id = 10002
                val encodedLabel = Base64.encodeToString(brandMarkupHTML.toByteArray(), Base64.NO_PADDING)
                brandMarkupWebView?.post {
                    brandMarkupWebView?.loadBrandMarkup(encodedLabel)
                }
                setBackgroundTransparent(brandMarkupWebView)
                VISXLog.log(
                    logType = LogType.REMOTE_LOGGING,
                    tag =  TAG,
                    message = VISX_MESSAGE_BELOW_CREATED_EVENT,
                    logLevel = VisxLogLevel.DEBUG,
                    method = DISPLAY_BRANDING_MARKUP_METHOD,
                    sdkManager = manager
                )
                // Uses the same one-shot layout listener as the label, but stores
                // brandMarkupHeight instead.
                brandMarkupWebView?.viewTreeObserver?.let {
                    if (it.isAlive) {
                        it.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                val brandWebView = brandMarkupWebView ?: return
                                if (brandWebView.height != 0) {
                                    brandMarkupHeight = brandWebView.height
                                    manager.actionTracker.onAdSizeChanged(
                                        manager.width,
                                        manager.height + adLabelHeight + brandMarkupHeight
                                    )
                                    brandWebView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                }
                            }
                        })
                    }
                }

            }
            brandMarkupHTML.isNotEmpty() && brandMarkupHTML != "undefined" -> {
                brandMarkupWebView?.visibility = View.GONE
                brandMarkupView = null
                VISXLog.log (
                    logType = LogType.REMOTE_LOGGING,
                    tag =  TAG,
                    message = "$VISX_MESSAGE_BELOW_NOT_CREATED_EVENT : $BRAND_NOT_CREATED_REASON",
                    VisxLogLevel.NOTICE,
                    "displayAdvertisingLabel",
                    manager
                )
            }
            else -> {
                if (brandMarkupView != null) {
                    removeView(brandMarkupView)
                    VISXLog.log (
                        logType = LogType.REMOTE_LOGGING,
                        tag =  TAG,
                        message = "$VISX_MESSAGE_BELOW_NOT_CREATED_EVENT : $BRAND_REMOVED_REASON",
                        VisxLogLevel.NOTICE,
                        "displayAdvertisingLabel",
                        manager
                    )
                } else {
                    VISXLog.log (
                        logType = LogType.REMOTE_LOGGING,
                        tag =  TAG,
                        message = "$VISX_MESSAGE_BELOW_NOT_CREATED_EVENT : $BRAND_NULL_REASON",
                        VisxLogLevel.NOTICE,
                        "displayAdvertisingLabel",
                        manager
                    )
                }
                // The reported height drops to the ad height plus the label height.
                brandMarkupHeight= 0
                manager.actionTracker.onAdSizeChanged(manager.width, manager.height + adLabelHeight)
            }
        }
    }

    // <<region

    // Warning! region >>
    private val brandMarkupWebView : WebView?
        get() {
            // Each access creates the WebView if needed, then removes it and re-adds it at index
            // childCount, so it always ends up as the last child. Removing it first keeps addView
            // from failing on a view that already has a parent.
            if (brandMarkupView == null) {
                brandMarkupView = webView
            }
            removeView(brandMarkupView)
            addView(brandMarkupView, childCount)
            return brandMarkupView
        }

    private val advertisingLabelWebView : WebView?
        get() {
            // Works like brandMarkupWebView, but re-adds the view at index 0 so the label stays
            // first.
            if (advertisingLabelView == null) {
                advertisingLabelView = webView
            }
            removeView(advertisingLabelView)
            addView(advertisingLabelView, 0)
            return advertisingLabelView
        }

    /**
     * Each read builds a new WebView with full width and content height. The getters store the
     * result in their backing fields, so later reads reuse it.
     */
    private val webView: WebView
        get() {
            val webView = WebView(this.context)
            webView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            return webView
        }

    //<<region


    // region >>  PRIVATE METHODS region

    private fun setBackgroundTransparent(webView: WebView?) {
        // A transparent background lets whatever lies behind the wrapper show through around the
        // label or markup.
        webView?.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Both helpers are null-safe extensions that load the base64 string as HTML.
     */
    private fun WebView?.loadAdLabel(encodedLabel: String) {
        this?.loadData(encodedLabel, "text/html", "base64")
    }

    private fun WebView?.loadBrandMarkup(encodedLabel: String) {
        this?.loadData(encodedLabel, "text/html", "base64")
    }

    // <<region

}
