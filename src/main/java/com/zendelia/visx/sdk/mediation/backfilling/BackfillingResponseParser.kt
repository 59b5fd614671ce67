/*
 * Builds a BackfillingResponse from JSON text, mapping each object in the "mediation" array to a
 * Mediation with its class name, package name and string parameters, in array order. Elements that
 * fail to parse are skipped, so the list can be shorter than the array.
 */
package com.zendelia.visx.sdk.mediation.backfilling

import com.zendelia.visx.sdk.mediation.adapter.model.BackfillingResponse
import com.zendelia.visx.sdk.mediation.adapter.model.Mediation
import com.zendelia.visx.sdk.util.JSONUtil
import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedList

/**
 * Parsing the BackfillingResponse from a given String using {@link JSONObject}
 */
object BackfillingResponseParser {

    fun parseResponse(response: String?): BackfillingResponse {
        // A null response is turned into "", which JSONObject cannot parse, so the JSONException
        // reaches the caller. isFallbackEmpty catches it.
        val jsonObject = JSONObject(response ?: "")
        if (jsonObject.has("show_ad")) {
            jsonObject.getBoolean("show_ad")
        }
        val jsonMediationArray = JSONUtil.getJSONArrayOrEmpty(jsonObject, "mediation")
        var mediationList: MutableList<Mediation?>? = null
        // A missing or empty array gives a null list, not an empty one.
        if (jsonMediationArray.length() > 0) {
            mediationList = LinkedList<Mediation?>()
            val size = jsonMediationArray.length()
            for (i in 0..<size) {
                try {
                    val jsonMediation: JSONObject = jsonMediationArray.getJSONObject(i)
                    // A failing element is dropped and parsing carries on with the next one.
                    mediationList.add(parseMediation(jsonMediation))
                } catch (e: Exception) {
                    e.printStackTrace()

                }
            }
        }
        return BackfillingResponse(mediationList)
    }

    private fun parseMediation(jsonMediation: JSONObject): Mediation {
        val className = JSONUtil.getStringOrEmpty(jsonMediation, "className")
        val packageName = JSONUtil.getStringOrEmpty(jsonMediation, "packageName")
        var parameters: MutableMap<String, String> = HashMap()
        // Without a "parameter" key the map is empty rather than null, so the handler still adds
        // wrapper keys to it. A value that is not an object throws, and the whole entry is
        // dropped.
        if (jsonMediation.has("parameter")) {
            val jsonParameters = jsonMediation.getJSONObject("parameter")
            parameters = HashMap()
            val iterator = jsonParameters.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = jsonParameters.getString(key)
                parameters[key] = value
            }
        }
        return Mediation(className, packageName, parameters)
    }
}
