/*
 * Reads the Google advertising ID on a background thread and records on the VisxAdSDKManager
 * either the ID or the limited-tracking flag. startFetch runs fetchAdvertisingId on a new
 * single-thread executor. When the lookup ends, whether it worked, was limited or threw, the task
 * posts initAdView to the main thread and shuts the executor down, so the ID fields are settled
 * before initAdView runs.
 */
package com.zendelia.visx.sdk.util.id

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.util.JSONEnv
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object AdvertisingIDTask {

    internal fun startFetch(vasm: VisxAdSDKManager) {
        // A new executor is made for each call and is shut down by its own task.
        val executor = Executors.newSingleThreadExecutor()

        executor.execute {
            // 1111 selects the Google advertising ID provider
            fetchAdvertisingId(1111, vasm, executor)
        }
    }

    private fun fetchAdvertisingId(advertisementProvider: Int, vasm: VisxAdSDKManager, executor: ExecutorService) {
        when(advertisementProvider) {
            1111 -> {
                // No ID is kept from an earlier fetch when this one fails or tracking is limited.
                vasm.advertiserId = ""
                try {
                    // This call blocks and must not run on the main thread, where it throws the
                    // IllegalStateException caught below.
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(vasm.context)
                    // Only when tracking is allowed are the ID stored and isExpandable set, and on
                    // any exception isLMT is not written at all.
                    if (!adInfo.isLimitAdTrackingEnabled) {
                        vasm.isExpandable = true
                        vasm.jsonEnv.put(JSONEnv.Category.USER, "isLMT", false)
                        vasm.advertiserId = adInfo.id
                    } else {
                        // When ad tracking is limited, the ID is withheld.
                        logAdIdMessage(vasm, "User has limited ad tracking - not using advertiser ID.")
                        vasm.limitAdTracking = true
                        vasm.jsonEnv.put(JSONEnv.Category.USER, "isLMT", true)
                    }
                } catch (e: IllegalStateException) {
                    // Each failure only logs a warning, and the specific exceptions are caught
                    // before Throwable so each gets its own message.
                    logAdIdMessage(vasm, "Advertiser ID acquisition procedure called from wrong thread - not using advertiser ID. Exception:" + e.message)
                } catch (e: GooglePlayServicesRepairableException) {
                    logAdIdMessage(vasm, "GooglePlayServicesRepairableException - not using advertiser ID. Exception:" + e.message)
                } catch (e: IOException) {
                    logAdIdMessage(vasm, "Connection to Google Play Services has failed with IOException - not using advertiser ID. Exception:" + e.message)
                } catch (e: GooglePlayServicesNotAvailableException) {
                    logAdIdMessage(vasm, "GooglePlayServicesNotAvailableException - not using advertiser ID. Exception:" + e.message)
                } catch (e: Throwable) {
                    logAdIdMessage(vasm, "Advertiser ID acquisition procedure fails - not using advertiser ID. Exception:" + e.message)
                }
            }

            else -> {
                VISXLog.log(
                    logType = LogType.CONSOLE_REMOTE_LOGGING,
                    tag = "AdvertisingIDTask",
                    message = "No Advertisement Provider found",
                    logLevel = VisxLogLevel.WARNING,
                    method = "getAdvertisementProvider()",
                    sdkManager = vasm
                )
            }
        }

        // Posted to the main looper after every branch, so initAdView runs on the UI thread even
        // when no ID was obtained.
        Handler(Looper.getMainLooper()).post {
            notifyManagerReady(vasm)
        }

        // Called from inside the executor's own task, so shutdown lets this task finish and then
        // the thread ends.
        executor.shutdown()
    }

    private fun notifyManagerReady(vasm: VisxAdSDKManager) {
        vasm.initAdView()
    }

    private fun logAdIdMessage(vasm: VisxAdSDKManager, message: String) {
        VISXLog.log(
            logType = LogType.CONSOLE_REMOTE_LOGGING,
            tag = "AdvertisingIDTask",
            message = message,
            logLevel = VisxLogLevel.WARNING,
            method = "initGoogleAdProvider()",
            sdkManager = vasm
        )
    }
}
