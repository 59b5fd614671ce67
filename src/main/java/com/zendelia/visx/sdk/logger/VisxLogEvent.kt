package com.zendelia.visx.sdk.logger

/**
 * Texts of the events sent to the remote log.
 */
enum class VisxLogEvent(private val message: String) {
    WEB_VIEW_JS_BRIDGE_NOT_FOUND("WebViewJsBridgeNotFound: no JavaScript bridge is set on the ad view");

    fun getMessage(): String = message
}
