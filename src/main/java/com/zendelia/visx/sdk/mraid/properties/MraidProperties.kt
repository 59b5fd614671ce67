package com.zendelia.visx.sdk.mraid.properties

/**
 * MRAID state and the properties a creative sets through the bridge.
 */
class MraidProperties {

    enum class State {
        LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN;

        /**
         * MRAID state names are lowercase, e.g. "expanded", and are sent as they are to mraid.setState().
         */
        override fun toString(): String = name.lowercase()
    }

    data class ExpandProperties(val width: Int, val height: Int, val useCustomClose: Boolean)

    /**
     * Values are in dp, as the creative sent them.
     */
    data class ResizeProperties(val width: Int, val height: Int, val offsetX: Int, val offsetY: Int)
}
