/*
 * Stateless JSON helpers that APIResponse uses to pull fields from the response and its ext
 * object. Each lookup catches JSONException, logs it, and returns a default instead of throwing:
 * an empty string, 0.0, or a 0 by 0 Size. The string-based helpers parse their input again on
 * every call.
 */
package com.zendelia.visx.sdk.connection

import android.util.Log
import android.util.Size
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object APIResponseParser {
    private const val TAG = "APIResponseParser"
    private const val SIZE_JSON_KEY = "size"
    private const val EFFECT_KEY = "effect"
    private const val CURRENCY_KEY = "currency"
    private const val MESSAGE_ABOVE_KEY = "messageAbove"
    private const val MESSAGE_BELOW_KEY = "messageBelow"
    private const val AD_PRICE_KEY = "price"
    private const val SHOW_AD_JSON_KEY = "show_ad"

    /**
     * Accepts text that parses as either a JSON object or a JSON array; the array parse is tried
     * only after the object parse fails.
     */
    fun isValidJson(validationString: String): Boolean {
        try {
            JSONObject(validationString)
        } catch (e: JSONException) {
            try {
                JSONArray(validationString)
            } catch (jx: JSONException) {
                return false
            }
        }
        Log.i(TAG, "VALID JSON String: $validationString")
        return true
    }

    /**
     * JSONObject.getString coerces non-string values, so a number or boolean comes back as its
     * text; a missing key yields "".
     */
    fun getJsonString(json: String, key: String): String {
        var result = ""
        try {
            result = JSONObject(json).getString(key)
            Log.i(TAG, "APIResponse: Key: $key Parsed JSON String Value: $result")
        } catch (e: JSONException) {
            Log.v(TAG, "APIResponse: Parsing JSON Fail: " + e.message)
        }
        return result
    }

    /**
     * Only the four known keys are looked up; any other key logs a message and returns "" without
     * reading the object. A missing known key throws and ends in the catch, which also leads to
     * "".
     */
    fun getExtValue(jsonExtString: String, key: String): String {
        try {
            val extendedJsonObject = JSONObject(jsonExtString)
            return when (key) {
                EFFECT_KEY -> extendedJsonObject.getString(EFFECT_KEY) ?: ""
                CURRENCY_KEY -> extendedJsonObject.getString(CURRENCY_KEY) ?: ""
                MESSAGE_BELOW_KEY -> extendedJsonObject.getString(MESSAGE_BELOW_KEY) ?: ""
                MESSAGE_ABOVE_KEY -> extendedJsonObject.getString(MESSAGE_ABOVE_KEY) ?: ""
                else -> {
                    Log.i("VISX_SDK --->", "API Response Extend JSON Object not containing received key for mapping its value")
                    ""
                }
            }
        } catch (e: JSONException) {
            Log.v(TAG, "APIResponse: Parsing JSON Fail: " + e.message)
        }

        return ""
    }

    /**
     * getDouble also accepts a numeric string such as "1.25"; a missing or non-numeric price
     * leaves 0.0.
     */
    fun getPrice(jsonExt: JSONObject): Double {
        var price = 0.0
        try {
            price = jsonExt.getDouble(AD_PRICE_KEY)
        } catch (e: JSONException) {
            Log.v(TAG, "APIResponse: Parsing JSON Fail: " + e.message)
        }

        return price
    }

    /**
     * Width and height must both be readable from ext.size, otherwise the result stays 0 by 0 and
     * is never half filled; getInt turns a value such as 300.7 into 300.
     */
    fun getSize(jsonExtString: String): Size {
        var size = Size(0, 0)
        try {
            size = Size(
                    JSONObject(jsonExtString).getJSONObject(SIZE_JSON_KEY).getInt("width"),
                    JSONObject(jsonExtString).getJSONObject(SIZE_JSON_KEY).getInt("height")
            )
        } catch (e: JSONException) {
            Log.v(TAG, "APIResponse: Parsing JSON Fail: " + e.message)
        }

        return size
    }

    /**
     * Only logs the show_ad flag; the value is neither returned nor stored.
     */
    fun logShowAd(showAdJsonString: String) {
        try {
            val result = JSONObject(showAdJsonString).getBoolean(SHOW_AD_JSON_KEY)
            Log.i(TAG, "APIResponse: Key: $SHOW_AD_JSON_KEY Parsed JSON String Value: $result")
        } catch (e: JSONException) {
            Log.v(TAG, "APIResponse: Parsing JSON Fail: " + e.message)
        }

    }
}
