package com.zendelia.visx.sdk.remote_config.validator

import com.zendelia.visx.sdk.remote_config.model.ParametersItem

object ConfigValidatorUtil {
    /**
     * True when the item has a key and its value reads as its declared type: "true"/"false" for
     * "Boolean", any text for "String".
     */
    fun validate(item: ParametersItem?): Boolean {
        if (item == null || item.key.isEmpty()) return false
        return when (item.type) {
            "Boolean" -> item.value == "true" || item.value == "false"
            "String" -> true
            else -> false
        }
    }

    fun parseBooleanValue(value: String?): Boolean = value == "true"
}
