package com.zendelia.visx.sdk.adview.effect

/**
 * Holds all properties that are set sticky using `mraid.visSetToStickyProperties`
 *
 */
data class StickyProperties(
    /**
     * Sticky threshold, 50 by default.
     *
     */
    var threshold: Int,
    var width: Int,
    var height: Int,
    var position: String,
    var stickyMode: String
) {
    /**
     * Defaults: threshold 50, with position and mode both "auto".
     */
    constructor(width: Int, height: Int) : this(50, width, height, "auto", "auto")
}
