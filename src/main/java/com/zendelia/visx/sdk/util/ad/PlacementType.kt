package com.zendelia.visx.sdk.util.ad

enum class PlacementType {
    INLINE, INTERSTITIAL;

    /**
     * Lowercase, as MRAID getPlacementType() reports it, e.g. "inline".
     */
    override fun toString(): String = name.lowercase()
}
