package com.zendelia.visx.sdk.remote_config.model

import com.zendelia.visx.sdk.util.JSONUtil
import java.util.AbstractList
import org.json.JSONObject

/**
 * The configurations that apply to one ad unit only, keyed by its id ("auid").
 */
class AdunitsItem(jsonObject: JSONObject) {
    val auid: String = jsonObject.optString("auid")
    val configurations: AbstractList<ConfigurationsItem> =
        JSONUtil.mapToModels(JSONUtil.getJSONArrayOrEmpty(jsonObject, "configurations"), ConfigurationsItem::class.java)
}
