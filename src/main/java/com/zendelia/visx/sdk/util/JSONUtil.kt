/*
 * Helpers for reading org.json data leniently. Missing keys give an empty array or empty string.
 * mapToModels builds models by reflection through each class's constructor that takes one
 * JSONObject. wrapConfigurations turns the "configurations" string field back into an object
 * holding that single key.
 */
package com.zendelia.visx.sdk.util

import android.util.Log
import java.util.AbstractList
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JSONUtil {

    fun getJSONArrayOrEmpty(jsonObject: JSONObject, arrayName: String): JSONArray {
        return if (jsonObject.has(arrayName)) jsonObject.getJSONArray(arrayName) else JSONArray()
    }

    fun getStringOrEmpty(jsonObject: JSONObject, stringName: String): String {
        return if (jsonObject.has(stringName)) jsonObject.getString(stringName) else ""
    }

    /**
     * A null or empty array returns a new empty list. Elements that cannot be built are logged and
     * skipped, whether they are not objects, lack the constructor, or the constructor throws. For
     * example, three elements with one bad element give a list of two.
     */
    fun <T : Any> mapToModels(jsonArray: JSONArray?, modelClass: Class<T>): AbstractList<T> {
        val mappedConfig: AbstractList<T> = ArrayList<T>()
        if (jsonArray != null && jsonArray.length() > 0) {
            val objects: AbstractList<T> = LinkedList<T>()
            val jsonArrayLength = jsonArray.length()

            for (i in 0 until jsonArrayLength) {
                try {
                    objects.add(modelClass.getConstructor(JSONObject::class.java).newInstance(jsonArray.getJSONObject(i)))
                } catch (e: Exception) {
                    Log.e("VISX_SDK --->", "RemoteConfig -> Config Mapping ERROR -> Generic class not defined correctly")
                }
            }
            return objects
        }
        return mappedConfig
    }

    @Throws(JSONException::class)
    fun wrapConfigurations(jsonObject: JSONObject): JSONObject {
        // getString converts a non-string value, such as a nested array, to its JSON text, which
        // is then re-parsed below.
        val config: String = getStringOrEmpty(jsonObject, "configurations")
        // The text returned by Util.fixJsonObjectString becomes the value of the "configurations"
        // key. If the result is not valid JSON, JSONException propagates to RemoteConfig.
        return JSONObject(
            "{" +
                "\"configurations\":" +
                Util.fixJsonObjectString(config) +
                "}"
        )
    }
}
