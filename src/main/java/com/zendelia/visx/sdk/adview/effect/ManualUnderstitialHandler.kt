package com.zendelia.visx.sdk.adview.effect

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.remote_config.validator.ConfigValidatorUtil

import java.util.Timer

/**
 * currentY starts at 0, so a first request for 0 does not move the ad.
 */
class ManualUnderstitialHandler {
    var timer: Timer? = null
    var currentY = 0f

    /**
     * Compares the new Y position with the previous one.
     * If the new value is different, update the internal state and reposition the ad.
     */
    fun updatePosition(newY: Float, manager: VisxAdSDKManager) {
        // The float comparison is exact, so any difference writes y. currentY is updated even when
        // adView is null.
        if (isPositionChanged(newY)) {
            currentY = newY
            manager.adView?.y = newY
        }
    }

    /**
     * Checks if the new Y position is different from the current one.
     */
    fun isPositionChanged(newY: Float): Boolean {
        return newY != currentY
    }

    companion object {
        private const val CONFIG_PLACEMENT = "placement"

        /**
         * Prepares the ad view for manual positioning: it starts at the top of its container,
         * where the currentY of 0 of a new handler expects it.
         */
        @JvmStatic
        fun setupView(manager: VisxAdSDKManager) {
            manager.adView?.y = 0f
        }

        /**
         * Checks the remote placement configuration for the Boolean
         * 'inline.disableExposureUnderstitial' parameter.
         */
        @JvmStatic
        fun checkExposureConfig(manager: VisxAdSDKManager) {
            RemoteConfigHandler.instance
                ?.getFeatureItems(manager.adUnitId, CONFIG_PLACEMENT)
                ?.takeIf { it.isNotEmpty() }
                ?.forEach {
                    // An entry must match both the name and the declared type "Boolean" before its
                    // value is read.
                    if (it.name == "inline.disableExposureUnderstitial" && it.type == "Boolean") {
                        ConfigValidatorUtil.parseBooleanValue(it.value)
                    }
                }
        }
    }
}
