package com.zendelia.visx.sdk.remote_config.model

import com.zendelia.visx.sdk.util.JSONUtil
import java.util.AbstractList
import org.json.JSONObject

/**
 * A group of parameters for one feature class, e.g. "delivery", "mediation" or "placement".
 */
class ConfigurationsItem(jsonObject: JSONObject) {
    val featureClass: String = jsonObject.optString("featureClass")
    val parameters: AbstractList<ParametersItem> =
        JSONUtil.mapToModels(JSONUtil.getJSONArrayOrEmpty(jsonObject, "parameters"), ParametersItem::class.java)
}
