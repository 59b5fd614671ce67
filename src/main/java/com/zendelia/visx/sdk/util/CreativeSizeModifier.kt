package com.zendelia.visx.sdk.util

/**
 * Where the creative size came from; its name is sent as placement.actualSizeModifier.
 */
enum class CreativeSizeModifier {
    API_RAW, API_SCALED, CONTAINER, PUBLISHER
}
