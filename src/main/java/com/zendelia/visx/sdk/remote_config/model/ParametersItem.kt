package com.zendelia.visx.sdk.remote_config.model

import org.json.JSONObject

/**
 * One parameter of a configuration: its key, its declared type ("Boolean" or "String") and its
 * value as text. Missing fields read as "".
 */
class ParametersItem(jsonObject: JSONObject) {
    val key: String = jsonObject.optString("key")
    val type: String = jsonObject.optString("type")
    val value: String = jsonObject.optString("value")

    /**
     * Some callers read the key as the parameter's name.
     */
    val name: String
        get() = key
}
