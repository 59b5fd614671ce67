package com.quanorel.sdk

import com.google.android.gms.appset.AppSetIdInfo
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.util.JSONEnv

/**
 * Receives the App Set ID, stores it on the manager and in the user environment,
 * then continues the ad setup.
 */
class AppSetIdCallback(private val manager: VisxAdSDKManager) : Function1<AppSetIdInfo, Unit> {
    override fun invoke(info: AppSetIdInfo) {
        val id = info.id
        // Runs last, so the fallback ID and the user id entry are both set before ad setup
        // continues.
        manager.fallbackId = id
        manager.jsonEnv.put(JSONEnv.Category.USER, "id", id)
        this.manager.initAdView()
    }
}
