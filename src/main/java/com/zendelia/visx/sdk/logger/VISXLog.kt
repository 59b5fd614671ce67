/*
 * Routes SDK log messages to logcat under one shared tag and, when the manager holds a remote
 * logger, on to VisxRemoteLogger. log builds a label map from VisxLogLabel with the caller's tag,
 * ad unit id and app name. The LogType then decides whether the message is printed through
 * logWithLevel, sent as a cloud log, or reported as an error. Remote sending, and console printing
 * for every type except CONSOLE, happen only when getRemoteLogger returns non-null.
 */
package com.zendelia.visx.sdk.logger

import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.util.Util

internal object VISXLog {
    private const val TAG = "VISX_SDK --->"

    internal fun logInfo(msg: String) {
        Log.i(TAG, msg)
    }

    internal fun logWarning(msg: String) {
        Log.w(TAG, msg)
    }

    internal fun logError(msg: String) {
        Log.e(TAG, msg)
    }

    internal fun logConfigMappingError() {
        Log.e(TAG, "RemoteConfig -> ConfigResponseMapper -> ERROR Mapping in init()")
    }

    /**
     * Picks the logcat priority from the level and appends the level name. OFF and INFO both go to
     * info, and levels not listed, such as WARNING, print nothing here. Either way the bare
     * message is then logged again at info, so one call gives one or two lines.
     */
    internal fun logWithLevel(message: String, level: VisxLogLevel) {
        when (level) {
            VisxLogLevel.OFF -> Log.i(TAG, "$message Level: $level")
            VisxLogLevel.ERROR -> Log.e(TAG, "$message Level: $level")
            VisxLogLevel.WARN -> Log.w(TAG, "$message Level: $level")
            VisxLogLevel.ALL -> Log.v(TAG, "$message Level: $level")
            VisxLogLevel.DEBUG -> Log.d(TAG, "$message Level: $level")
            VisxLogLevel.INFO -> Log.i(TAG, "$message Level: $level")
            else -> {}
        }

        Log.i(TAG, message)
    }

    /*
    Log Types:
    1/CONSOLE - For console recording

    2/CONSOLE_REMOTE_LOGGING - For console recording and remote log recording above level 400

    3/CONSOLE_REMOTE_ERROR - For both console and remote recording

    4/REMOTE_LOGGING - For remote log recording above level 400

    5/REMOTE_ERROR - For remote recording
     */
    internal fun log(
        logType: LogType,
        tag: String,
        message: String,
        logLevel: VisxLogLevel,
        method: String,
        sdkManager: VisxAdSDKManager
    ) {

        // CONSOLE is printed here, before the remote logger check, so it reaches logcat even when
        // there is no remote logger.
        if (logType == LogType.CONSOLE) {
            logWithLevel(message, logLevel)
        }
        val visxLogLabel = VisxLogLabel()
        visxLogLabel.addField("context", tag)
        visxLogLabel.addField("adUnitId", sdkManager.getAdUnitId())
        // Util.getAppName may give null, and addField takes only non-null strings, so the fixed
        // text keeps the appName label present.
        visxLogLabel.addField("appName", Util.getAppName(sdkManager.getContext()) ?: "App name could not be acquired")

        if (sdkManager.getRemoteLogger() != null) {
            val labels = visxLogLabel.labelsMap
            when (logType) {
                LogType.CONSOLE -> {
                }

                LogType.CONSOLE_REMOTE_LOGGING -> {
                    logWithLevel(message, logLevel)
                    // The comparison is strictly greater, so a message at WARNING level itself is
                    // printed but not sent.
                    if (logLevel.value > VisxLogLevel.WARNING.value) {
                        VisxRemoteLogger.sendCloudLog(sdkManager, message, logLevel, method, labels)
                    }
                }

                LogType.CONSOLE_REMOTE_ERROR -> {
                    logWithLevel(message, logLevel)
                    // report posts the error and then also sends a cloud log at ERROR level,
                    // whatever logLevel was passed in.
                    VisxRemoteLogger.report(sdkManager, message, method, labels)
                }

                LogType.REMOTE_LOGGING -> {
                    if (logLevel.value > VisxLogLevel.WARNING.value) {
                        VisxRemoteLogger.sendCloudLog(sdkManager, message, logLevel, method, labels)
                    }
                }

                LogType.REMOTE_ERROR -> {
                    VisxRemoteLogger.report(sdkManager, message, method, labels)
                }
            }
        }
    }
}
