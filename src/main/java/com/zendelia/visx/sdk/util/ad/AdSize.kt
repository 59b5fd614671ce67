/*
 * Pairs a width and height with a placement type and exposes only the two dimensions and the type.
 * The companion holds ready-made instances, all INLINE except the three interstitial ones. Several
 * constants repeat the same dimensions: 300x150, 300x250, 320x480 and 300x600 each appear under
 * more than one name. Such constants differ only in name or placement type.
 */
package com.zendelia.visx.sdk.util.ad

import android.util.Size

/**
 * Defines supported ad sizes for the placement.
 * Explore the available sizes in Companion.
 */
class AdSize(private val size: Size, val placementType: PlacementType) {
    /**
     * Defaults the placement type to INLINE, so AdSize(Size(300, 50)) gets the same type as
     * SMARTPHONE_300x50. It is still a separate object, because AdSize is a plain class whose
     * equality is by identity.
     */
    constructor(size: Size): this(size, PlacementType.INLINE)

    /**
     * Width and height are read from the wrapped Size on each access rather than stored
     * separately, and the Size itself stays private.
     */
    val width: Int
        get() = size.width
    val height: Int
        get() = size.height

    companion object {
        // region custom sizes SMARTPHONE
        @JvmField
        val SMARTPHONE_300x50       = AdSize(Size(300, 50),       PlacementType.INLINE)
        @JvmField
        val SMARTPHONE_300x75       = AdSize(Size(300, 75),       PlacementType.INLINE)
        @JvmField
        val SMARTPHONE_300x150      = AdSize(Size(300, 150),      PlacementType.INLINE)
        @JvmField
        val SMARTPHONE_320x50       = AdSize(Size(320, 50),       PlacementType.INLINE)
        //endregion

        // region custom sizes TABLET & DESKTOP
        @JvmField
        val BILLBOARD_970x250       = AdSize(Size(970, 250),      PlacementType.INLINE)
        @JvmField
        val LEADERBOARD_728x90      = AdSize(Size(728, 90),       PlacementType.INLINE)
        @JvmField
        val PUSHDOWN_970x90         = AdSize(Size(970, 90),       PlacementType.INLINE)
        //endregion

        // region custom sizes TABLET
        @JvmField
        val HALFPAGE_300x600        = AdSize(Size(300, 600),      PlacementType.INLINE)
        @JvmField
        val PORTRAIT_300x1050       = AdSize(Size(300, 1050),     PlacementType.INLINE)
        //endregion

        // region custom sizes DESKTOP
        @JvmField
        val SKYSCRAPER_160x60       = AdSize(Size(160, 60),       PlacementType.INLINE)
        @JvmField
        val UNDERSTITIAL_320x480    = AdSize(Size(320, 480),      PlacementType.INLINE)
        @JvmField
        val UNDERSTITIAL_300x600    = AdSize(Size(300, 600),      PlacementType.INLINE)
        //endregion

        // region standard sizes SMARTPHONE & TABLET
        @JvmField
        val MEDIUM_RECTANGLE_300x150= AdSize(Size(300, 150),      PlacementType.INLINE)
        @JvmField
        val MEDIUM_RECTANGLE_300x250= AdSize(Size(300, 250),      PlacementType.INLINE)
        //endregion

        // region standard sizes DESKTOP
        @JvmField
        val UNDERSTITIAL_300x250    = AdSize(Size(300, 250),      PlacementType.INLINE)
        // endregion

        // region Interstitial sizes
        @JvmField
        val INTERSTITIAL_1x1        = AdSize(Size(1, 1),          PlacementType.INTERSTITIAL)
        /**
         * Has the same dimensions as UNDERSTITIAL_320x480 and differs from it only in its
         * INTERSTITIAL placement type.
         */
        @JvmField
        val INTERSTITIAL_320x480    = AdSize(Size(320, 480),      PlacementType.INTERSTITIAL)
        @JvmField
        val INTERSTITIAL_300x600    = AdSize(Size(300, 600),      PlacementType.INTERSTITIAL)
        //endregion
    }
}
