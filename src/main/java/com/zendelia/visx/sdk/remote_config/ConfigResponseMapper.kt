/*
 * Parses a remote-config JSON string into a RemoteConfig as soon as it is constructed. If the text
 * is not a valid JSON object, the JSONException is logged and remoteConfig stays null, so every
 * reader must handle null.
 */
package com.zendelia.visx.sdk.remote_config

import android.content.Context
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.remote_config.model.RemoteConfig
import org.json.JSONException
import org.json.JSONObject

class ConfigResponseMapper(context: Context, responseJson: String) {
    var remoteConfig: RemoteConfig? = null
    var responseJson = ""

    init {
        this.responseJson = responseJson
        try {
            parseRemoteConfig()
        } catch (e: JSONException) {
            VISXLog.logConfigMappingError()
        }
    }

    @Throws(JSONException::class)
    fun parseRemoteConfig() {
        remoteConfig = RemoteConfig(JSONObject(responseJson))
    }
}
