package com.zendelia.visx.sdk.logger

/**
 * The name is sent as the cloud log "severity", so the values follow the Cloud Logging severities;
 * only levels above 400 are logged remotely.
 */
enum class VisxLogLevel(val value: Int) {
    OFF(0),
    ALL(0),
    DEBUG(100),
    INFO(200),
    NOTICE(300),
    WARNING(400),
    WARN(400),
    ERROR(500)
}
