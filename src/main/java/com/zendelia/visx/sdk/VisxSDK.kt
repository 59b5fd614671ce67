/*
 * Creates the shared RemoteConfigHandler once; later initialize calls keep the first context and
 * site ID.
 */
package com.zendelia.visx.sdk

import android.content.Context
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler

object VisxSDK {
    fun initialize(context: Context, siteId: String) {
        if (RemoteConfigHandler.instance == null)
        RemoteConfigHandler.instance = RemoteConfigHandler(context, siteId)
    }
}
