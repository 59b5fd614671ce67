/*
 * Builds the two model lists of a remote config. The "configurations" field is read as a string
 * and re-parsed through JSONUtil.wrapConfigurations, while "adunits" is read directly as an array.
 * A missing key gives an empty list, and a configurations text that cannot be parsed throws
 * JSONException to the caller.
 */
package com.zendelia.visx.sdk.remote_config.model

import com.zendelia.visx.sdk.util.JSONUtil
import java.util.AbstractList
import org.json.JSONException
import org.json.JSONObject

class RemoteConfig @Throws(JSONException::class) constructor(jsonObject: JSONObject) {
    val adUnits: AbstractList<AdunitsItem>
    val configurations: AbstractList<ConfigurationsItem>

    init {
        this.configurations = JSONUtil.mapToModels(
            JSONUtil.getJSONArrayOrEmpty(
                JSONUtil.wrapConfigurations(
                    jsonObject
                ), "configurations"
            ), ConfigurationsItem::class.java
        )
        adUnits = JSONUtil.mapToModels(
            JSONUtil.getJSONArrayOrEmpty(
                jsonObject,
                "adunits"
            ),
            AdunitsItem::class.java
        )
    }
}
