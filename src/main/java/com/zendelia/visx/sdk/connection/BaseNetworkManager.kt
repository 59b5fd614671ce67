/*
 * Turns the outcome of an ad request, delivered as Android Message objects, into ad rendering, a
 * mediation fallback or a failure report. The what code of each message selects the case: 0 while
 * sending, 1 for an exception, 2 for a received response and 3 for a failed config request. For
 * case 2 the status code and content type travel in the message Bundle and the body in
 * message.obj. A 200 HTML body goes straight to the action tracker, while a JSON or JavaScript
 * body is parsed into an APIResponse that sets size, effect, messages and header-bidding values
 * before its markup is handed on. Failures go through reportAdLoadingFailure, which first informs
 * the tracker and then logs.
 */
package com.zendelia.visx.sdk.connection

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.tracker.InternalActionTrackerImpl
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mediation.backfilling.BackfillingMediationHandler
import com.zendelia.visx.sdk.util.JSONEnv
import java.net.HttpURLConnection

/**
 * Holds the SDK manager but has no behaviour of its own; the work is done by the nested handler.
 */
class BaseNetworkManager(val manager: VisxAdSDKManager) {

    /**
     * Bound to the main looper, so handleMessage and every tracker and manager call made from it
     * run on the UI thread, whichever worker thread sent the message.
     */
    class VISXAdUnitIDResponseHandler(val manager: VisxAdSDKManager) : Handler(Looper.getMainLooper()) {

        /**
         * A val initialised when the handler is built, so it keeps the tracker that
         * manager.internalTracker returned at that moment.
         */
        val actionTracker: InternalActionTrackerImpl = manager.internalTracker

        override fun handleMessage(message: Message) {
            super.handleMessage(message)

            // The what values match those sent by HttpConnection: 0 before sending, 1 on an
            // exception, 2 with a response and 3 on a config failure. Any other value is reported
            // as an exception.
            when (message.what) {
                // Request is being sent
                0 -> {
                }
                // Request failed with an exception
                1 -> {
                    // notifyListener is false here, unlike the no-ad and 4xx cases below, which
                    // pass true.
                    reportAdLoadingFailure(
                        LogType.CONSOLE_REMOTE_LOGGING,
                        "VIS.X: Ad response has failed due to an exception. See stack trace for additional information. Additional info: ${message.obj}",
                        VisxError.AD_RESPONSE_EXCEPTION.code,
                        VisxLogLevel.NOTICE,
                        false
                    )
                }
                // Response received
                2 -> {
                    var contentType: String? = ""
                    var statusCode = -1
                    val bundle = message.data
                    if (bundle != null) {
                        // May be null when the server sent no Content-Type. A 200 with a null or
                        // other type is neither HTML nor JSON and is reported as no ad (202).
                        contentType = bundle.getString("contenttype_key")
                        // If the Bundle has no statuscode_key, getInt returns -1, and the when
                        // below sends that value to the else branch, where it is only logged.
                        statusCode = bundle.getInt("statuscode_key", -1)
                    }
                    // Only the listed codes are acted on. 301 and 302 are only logged. Any other
                    // code, such as 201, 401 or 501, reaches the else branch.
                    when (statusCode) {
                        HttpURLConnection.HTTP_MOVED_PERM -> Log.v("BaseNetworkManager", "301 Moved Permanently ${message.obj}")
                        HttpURLConnection.HTTP_MOVED_TEMP -> Log.i("BaseNetworkManager", "302 Found ${message.obj}")
                        // A 204 reply has an empty body and counts as no ad, so the listener is
                        // notified with NO_AD.
                        HttpURLConnection.HTTP_NO_CONTENT -> reportAdLoadingFailure(
                            LogType.CONSOLE,
                            "VIS.X: There is no ad to show. Additional info: ${message.obj}",
                            VisxError.NO_AD.code,
                            VisxLogLevel.DEBUG,
                            true
                        )
                        HttpURLConnection.HTTP_OK -> {
                            // Uses contains rather than equals, so a header such as "text/html;
                            // charset=utf-8" still matches.
                            if (contentType != null && contentType.contains("text/html")) {
                                // The raw body goes to the tracker as HTML without any parsing.
                                actionTracker.handleAdResponse(message.obj.toString(), "text/html")
                            } else if (contentType != null && (contentType.contains("text/javascript") || contentType.contains("application/json"))) {
                                // A null body becomes an empty string before it is parsed.
                                val response = APIResponse(manager, message.obj?.toString() ?: "")
                                // When markup is present, the ad is rendered directly. Otherwise
                                // the fallback branch below chooses between mediation and no ad.
                                if (!response.adMarkup.isNullOrEmpty()) {
                                    // Render regular ad using API response
                                    manager.setAspectWidth(response.size.width)
                                    manager.setAspectHeight(response.size.height)
                                    manager.getBridge().maxSize
                                    // Update the creative's size and effect in the JSON environment
                                    manager.getJsonEnv().put(JSONEnv.Category.CREATIVE, "size", "{width: ${response.size.width.toDouble()}, height: ${response.size.height.toDouble()}}")
                                    manager.getJsonEnv().put(JSONEnv.Category.CREATIVE, "effect", response.effect)
                                    manager.setEffect(response.effect)
                                    // An empty message leaves the current value unchanged; the
                                    // same holds for messageBelow.
                                    if (response.messageAbove.isNotEmpty()) {
                                        actionTracker.manager.setMessageAbove(response.messageAbove)
                                    }
                                    if (response.messageBelow.isNotEmpty()) {
                                        actionTracker.manager.setMessageBelow(response.messageBelow)
                                    }
                                    // A negative price skips all header-bidding updates, while a
                                    // price of 0.0 still counts as valid.
                                    if (response.price >= 0.0) {
                                        val price = response.price.toString()
                                        val currency = response.currency
                                        if (price.isNotEmpty()) {
                                            // Only acts when a header-bidding handler exists.
                                            // Price and currency are set in two separate blocks,
                                            // and each block logs a warning instead of storing a
                                            // value it cannot use.
                                            actionTracker.manager.headerBiddingHandler?.let { biddingHandler ->
                                                val parsedPrice = price.toDouble()
                                                if (!parsedPrice.isNaN()) {
                                                    biddingHandler.bidPrice = parsedPrice
                                                } else {
                                                    VISXLog.log(
                                                        LogType.CONSOLE_REMOTE_LOGGING,
                                                        biddingHandler.tag,
                                                        "HeaderBiddingNoPrice",
                                                        VisxLogLevel.WARNING,
                                                        "setPrice",
                                                        biddingHandler.manager
                                                    )
                                                }
                                            }
                                            // An empty currency is logged and leaves bidCurrency
                                            // unchanged, even when the price was stored above.
                                            actionTracker.manager.headerBiddingHandler?.let { biddingHandler ->
                                                if (currency.isNotEmpty()) {
                                                    biddingHandler.bidCurrency = currency
                                                } else {
                                                    VISXLog.log(
                                                        LogType.CONSOLE_REMOTE_LOGGING,
                                                        biddingHandler.tag,
                                                        "HeaderBiddingNoPrice",
                                                        VisxLogLevel.WARNING,
                                                        "setCurrency",
                                                        biddingHandler.manager
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // The full markup is sent to remote logging at debug level
                                    // before it is rendered.
                                    VISXLog.log(
                                        LogType.REMOTE_LOGGING,
                                        "BaseNetworkManager",
                                        "API Response: ${response.adMarkup}",
                                        VisxLogLevel.DEBUG,
                                        "VISXAdUnitIDResponseHandler.handleMessage()",
                                        manager
                                    )
                                    // Handed to the tracker as text/html, the same path that a
                                    // direct HTML response takes.
                                    actionTracker.handleAdResponse(response.adMarkup, "text/html")
                                } else {
                                    // Hand the fallback from the API response to mediation
                                    val fallback = response.fallback
                                    // A fallback must pass both the null-or-empty test and
                                    // BackfillingMediationHandler.isFallbackEmpty; only then is
                                    // the placement marked for mediation.
                                    if (!fallback.isNullOrEmpty() && !BackfillingMediationHandler.isFallbackEmpty(manager, fallback)) {
                                        // Set before the handoff, so the JSON environment already
                                        // shows mediation when the tracker handles the fallback.
                                        manager.getJsonEnv().put(JSONEnv.Category.PLACEMENT, "isMediation", true)
                                        actionTracker.handleAdResponse(response.fallback, "application/json")
                                    } else {
                                        // No ad markup and no usable fallback
                                        reportAdLoadingFailure(
                                            LogType.CONSOLE,
                                            "VIS.X: There is no ad to show. Additional info: ${message.obj}",
                                            VisxError.NO_AD.code,
                                            VisxLogLevel.DEBUG,
                                            true
                                        )
                                    }
                                }
                            } else reportAdLoadingFailure(
                                LogType.CONSOLE,
                                "VIS.X: There is no ad to show. Additional info: ${message.obj}",
                                VisxError.NO_AD.code,
                                VisxLogLevel.DEBUG,
                                true
                            )
                        }
                        // Only these three 4xx codes report AD_REQUEST_BAD_RESPONSE, and they
                        // notify the listener. Other 4xx codes, such as 401, reach the else
                        // branch.
                        HttpURLConnection.HTTP_BAD_REQUEST,
                        HttpURLConnection.HTTP_FORBIDDEN,
                        HttpURLConnection.HTTP_NOT_FOUND -> reportAdLoadingFailure(
                            LogType.CONSOLE_REMOTE_LOGGING,
                            "VIS.X: Ad was requested, but server has responded with HTTP Status Code 4xx. Please ensure proper integration and try again. If this error remains, get in touch with YOC to validate your integration. Additional info: ${message.obj}",
                            VisxError.AD_REQUEST_BAD_RESPONSE.code,
                            VisxLogLevel.INFO,
                            true
                        )
                        // These 5xx codes are logged to the console only; 102 is not final, so the
                        // tracker retries and the listener hears each try.
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        HttpURLConnection.HTTP_BAD_GATEWAY,
                        HttpURLConnection.HTTP_UNAVAILABLE,
                        HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> reportAdLoadingFailure(
                            LogType.CONSOLE,
                            "VIS.X: Ad was requested, but server has responded with HTTP Status Code 5xx. Try again later. Additional info: ${message.obj}",
                            VisxError.AD_REQUEST_SERVER_ISSUE.code,
                            VisxLogLevel.INFO,
                            false
                        )
                        else -> {
                            // Unmatched codes, including -1 from a missing status, are only logged
                            // at verbose level; no failure is reported to the tracker.
                            Log.v("BaseNetworkManager", "Unhandled status code: $statusCode")
                        }
                    }
                }
                // Config request failed
                3 -> VISXLog.log(LogType.REMOTE_LOGGING,
                    "BaseNetworkManager",
                    "Config error -> Additional info: ${message.obj}",
                    VisxLogLevel.WARNING,
                    "VISXAdUnitIDResponseHandler.handleMessage()",
                    manager)
                else -> reportAdLoadingFailure(
                    LogType.CONSOLE_REMOTE_LOGGING,
                    "VIS.X: Ad response has failed due to an exception. See stack trace for additional information. Additional info:  Additional info: Unhandled HTTPConnection event",
                    VisxError.AD_RESPONSE_EXCEPTION.code,
                    VisxLogLevel.NOTICE,
                    false
                )
            }
        }

        /**
         * Report the ad loading failure to action tracker and provide useful content for logging.
         */
        fun reportAdLoadingFailure(logType: LogType, additionalInfo: String, errorCode: Int, visxLogLevel: VisxLogLevel, notifyListener: Boolean) {
            // The tracker is told first, then the same text is logged. The log tag and method name
            // are fixed, whichever case called this method.
            actionTracker.onAdLoadingFailed(manager, additionalInfo, errorCode, notifyListener)
            VISXLog.log(logType, "BaseNetworkManager", additionalInfo, visxLogLevel, "VISXAdUnitIDResponseHandler.handleMessage()", manager)
        }
    }
}
