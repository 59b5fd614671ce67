/*
 * Sends an ad request when the network is available, and otherwise retries once a second until the
 * manager's remaining tries run out. Each failed attempt replaces the manager's pending request
 * with a new task posted to the main handler, so only one retry is scheduled at a time.
 */
package com.zendelia.visx.sdk.connection

import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.util.network.NetworkUtil

class ServerRequestTask(val manager: VisxAdSDKManager) : Runnable {

    override fun run() {
        // Make sure there is network connection before trying to request ad
        if (NetworkUtil.isNetworkAvailable(manager.getContext())) {
            try {
                // Only exceptions thrown by sendAdRequest during this call lead to a retry.
                manager.sendAdRequest()
            } catch (exception: Exception) {
                Log.e("VISX-SDK", "Fatal error occurred on requesting server with message: ${exception.message}. Next try in 1 seconds.")
                scheduleRetry(exception.message)
            }

        } else {
            Log.e("VISX-SDK", "No internet connection in ServerRequestTask.run(), next try in 1 seconds.")
            scheduleRetry("No network connection found.")
        }
    }

    fun scheduleRetry(errorMessage: String?) {
        // A pending request must already be set, since the !! throws when there is none.
        manager.getMainHandler().removeCallbacks(manager.getPendingRequest()!!)
        manager.setRemainingTries(manager.getRemainingTries()-1)
        // For example, with 3 tries remaining, failures leave 2, then 1, then 0. The third failure
        // reports AD_REQUEST_EXCEPTION to the listener instead of retrying.
        if (manager.getRemainingTries() <= 0) {
            Log.e("VISX-SDK", "Maximum number of request tries exceeded, aborting. $errorMessage")
            // Report REQUEST ERROR to listener
            val reportToListener = true
            manager.getActionTracker().onAdLoadingFailed(
                manager,
                "VIS.X: Ad request has failed due to an exception. See stack trace for additional information.",
                VisxError.AD_REQUEST_EXCEPTION.code,
                reportToListener
            )
        } else {
            manager.setPendingRequest(ServerRequestTask(manager))
            manager.getMainHandler().postDelayed(manager.getPendingRequest()!!, 1000L)
        }
    }
}
