package com.zendelia.visx.sdk.util.ad

/**
 * Platform the SDK runs on, sent to the creative as app.platform.
 */
enum class Platform {
    ANDROID
}
