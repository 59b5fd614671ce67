/*
 * Starts the device's video player for an MRAID playVideo request. It first makes sure the
 * activity is hardware accelerated, reading the window flag and falling back to the manifest
 * entry. When neither has the flag, it turns the flag on from the UI thread. The URI must be
 * non-empty, and its server must answer with a Content-Type of exactly video/mp4; only then is an
 * ACTION_VIEW intent started. Every early return is logged remotely at INFO level.
 */
package com.zendelia.visx.sdk.mraid

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object PlayVideoHandler {

    fun playVideo(manager: VisxAdSDKManager, uri: String?) {

        // Throws a NullPointerException when the manager has no activity.
        val activity = manager.activity!!
        val window = activity.window
        val hwAccelerated = if (window != null &&
            (window.attributes.flags and WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0
        ) {
            true
        } else {
            if (window == null) {
                Log.i("VISX_SDK --->", "Hardware acceleration not found in Activity")
            }
            // Fall back to the manifest setting of the activity
            try {
                val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
                (info.flags and ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0
            } catch (e: PackageManager.NameNotFoundException) {
                Log.i("VISX_SDK --->", "Hardware accelerated not found in MANIFEST")
                false
            }
        }

        if (!hwAccelerated) {
            // Queued with runOnUiThread, so when called off the UI thread the flag may be set only
            // after the video checks below have run.
            manager.activity?.runOnUiThread(Runnable {
                enableHardwareAcceleration(manager)
            })
        }

        // The acceleration check above runs even when the URI is empty.
        if (uri.isNullOrEmpty()) {
            VISXLog.log(LogType.REMOTE_LOGGING, PlayVideoHandler::class.java.simpleName,
                "MraidPlayVideoFailed : URI String for video is NULL or empty. Native video player not called.",
                VisxLogLevel.INFO, "play", manager)
            return
        }
        val type = try {
            // Reading the header opens a connection, so this makes a network request on the
            // calling thread; it is disconnected once the header is read. A failure yields an empty type.
            URL(uri).openConnection().let { c -> c.getHeaderField("Content-Type").also { (c as? HttpURLConnection)?.disconnect() } } ?: ""
        } catch (e: IOException) {
            VISXLog.log(LogType.REMOTE_LOGGING, PlayVideoHandler::class.java.simpleName,
                "MraidPlayVideoFailed : " + Log.getStackTraceString(e),
                VisxLogLevel.INFO, "play", manager)
            ""
        }
        // The match is exact, so a header such as video/mp4 with a charset parameter, or a missing
        // header turned into an empty string, counts as not a video.
        val isVideo = type == "video/mp4"
        if (!isVideo) {
            VISXLog.log(LogType.REMOTE_LOGGING, PlayVideoHandler::class.java.simpleName,
                "MraidPlayVideoFailed : Provided URL is not a video.",
                VisxLogLevel.INFO, "play", manager)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(Uri.parse(uri), "video/mp4") }
        manager.context.startActivity(intent)
        VISXLog.log(LogType.REMOTE_LOGGING, PlayVideoHandler::class.java.simpleName,
            "MraidPlayVideoStarted", VisxLogLevel.DEBUG, "play", manager)
    }

    private fun enableHardwareAcceleration(manager: VisxAdSDKManager) {
        // The same flag is both value and mask, so only that bit is set and other window flags are
        // kept.
        manager.activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        )
    }
}
