package com.zendelia.visx.sdk.mraid.properties

/**
 * Properties of the SDK's own extensions to MRAID.
 */
class EnhancedMraidProperties {

    /**
     * Texts of the confirmation dialog shown before a landing page opens.
     */
    data class AlertData(
        val title: String,
        val message: String,
        val positiveButton: String,
        val negativeButton: String
    )
}
