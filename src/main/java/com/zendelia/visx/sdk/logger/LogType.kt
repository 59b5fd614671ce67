package com.zendelia.visx.sdk.logger

/**
 * Where VISXLog.log sends a line: the console, the remote cloud log (only above level 400), or a
 * remote error report.
 */
enum class LogType {
    CONSOLE,
    CONSOLE_REMOTE_LOGGING,
    CONSOLE_REMOTE_ERROR,
    REMOTE_LOGGING,
    REMOTE_ERROR
}
