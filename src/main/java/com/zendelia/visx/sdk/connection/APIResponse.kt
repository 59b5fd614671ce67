/*
 * Parses an ad server response string into ad fields once, in the constructor. When the string
 * parses as JSON it reads the markup and fallback strings, fills size, effect, price, currency and
 * the two messages from the ext object, and logs the show_ad flag. Otherwise it reports an
 * invalid-JSON loading failure to the manager's action tracker and logs the raw response. Fields
 * have private setters and keep their defaults for anything that is missing.
 */
package com.zendelia.visx.sdk.connection

import android.util.Log
import android.util.Size
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import org.json.JSONException
import org.json.JSONObject

class APIResponse(manager: VisxAdSDKManager, val response: String) {
    /**
     * Null only when the response was not valid JSON; a valid response without adm gives an empty
     * string, because getJsonString returns "" on failure.
     */
    var adMarkup: String? = null
        private set
    var size: Size = Size(0, 0)
        private set
    var effect: String = ""
        private set
    var price: Double = 0.0
        private set
    var currency: String = ""
        private set
    var messageAbove: String = ""
        private set
    var messageBelow: String = ""
        private set
    var fallback: String? = null
        private set

    init {
        // isValidJson also accepts a JSON array, which then fails every object lookup below,
        // leaving adMarkup and fallback empty and the ext fields at their defaults.
        if (APIResponseParser.isValidJson(response)) {
            adMarkup = APIResponseParser.getJsonString(response, AD_MARKUP_JSON_KEY)
            parseExtras()
            APIResponseParser.logShowAd(response)
            fallback = APIResponseParser.getJsonString(response, FALLBACK_JSON_KEY)
        } else {
            val visxError = VisxError.INVALID_JSON
            // After the failure is reported the constructor still completes, so the caller
            // receives an instance whose adMarkup is null.
            manager.getActionTracker().onAdLoadingFailed(manager, visxError.message, visxError.code, false)
            VISXLog.log(
                LogType.CONSOLE_REMOTE_LOGGING,
                TAG,
                "Response: $response",
                VisxLogLevel.NOTICE,
                "APIResponse Constructor",
                manager
            )
        }
    }

    /**
     * ext is read twice: getString turns the object into JSON text for the string-based helpers,
     * and getJSONObject gives the object getPrice needs. Only those two lookups can throw here, so
     * fields assigned before a failure keep their new values and the rest keep their defaults.
     */
    fun parseExtras() {
        try {
            val extendedJsonString = JSONObject(response).getString(EXTENDED_JSON_KEY)
            size = APIResponseParser.getSize(extendedJsonString)
            effect = APIResponseParser.getExtValue(extendedJsonString, "effect")
            val extendedJsonObject = JSONObject(response).getJSONObject(EXTENDED_JSON_KEY)
            price = APIResponseParser.getPrice(extendedJsonObject)
            currency = APIResponseParser.getExtValue(extendedJsonString, "currency")
            messageAbove = APIResponseParser.getExtValue(extendedJsonString, "messageAbove")
            messageBelow = APIResponseParser.getExtValue(extendedJsonString, "messageBelow")
        } catch (e: JSONException) {
            Log.i(
                VISX_SDK, "API Response setExtras(): No extend JSON object found"
            )
        }
    }

    companion object {
        private const val TAG = "APIResponse"
        private const val VISX_SDK = "VISX_SDK --->"
        private const val AD_MARKUP_JSON_KEY = "adm"
        private const val EXTENDED_JSON_KEY = "ext"
        private const val FALLBACK_JSON_KEY = "fallback"
    }
}
