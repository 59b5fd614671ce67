/*
 * Requests the App Set ID from Google Play services and passes the result to an AppSetIdCallback
 * built for the VisxAdSDKManager. The lookup is asynchronous: fetchAppSetId returns at once and
 * one of the two listeners runs later. On failure the error is logged and initAdView is called
 * directly, so ad view setup still goes ahead.
 */
package com.zendelia.visx.sdk.util.id

import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.quanorel.sdk.AppSetIdCallback
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel

internal object AppSetIDTask {

    internal fun fetchAppSetId(vasm: VisxAdSDKManager) {
        val client = AppSet.getClient(vasm.context)
        val appIdInfo = client.appSetIdInfo

        val appSetIdCallback = AppSetIdCallback(vasm)
        // Listeners added without an executor run on the main thread.
        appIdInfo
            .addOnSuccessListener { appSetIdInfo ->
                invokeCallback(appSetIdCallback, appSetIdInfo)
            }
            .addOnFailureListener { exception ->
                onAppSetIdFailure(vasm, exception)
            }
    }

    private fun invokeCallback(appSetIdCallback: AppSetIdCallback, appSetIdInfo: AppSetIdInfo) {
        appSetIdCallback(appSetIdInfo)
    }

    private fun onAppSetIdFailure(vasm: VisxAdSDKManager, exception: Exception) {
        // Handle failure.
        VISXLog.log(
                logType = LogType.CONSOLE_REMOTE_LOGGING,
                tag = "AppSetIDTask",
                message = "App Set ID acquisition procedure fails - not using appSetId. Exception:" + exception.message,
                logLevel = VisxLogLevel.WARNING,
                method = "acquireAppSetId",
                sdkManager = vasm
        )
        vasm.initAdView()
    }
}
