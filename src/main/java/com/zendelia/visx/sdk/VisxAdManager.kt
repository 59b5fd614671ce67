/*
 * Declares the public ad manager contract and a fluent builder that fills one VisxAdSDKManager
 * with size, placement, targeting, labelling and layout settings. Each builder method writes
 * straight into that shared manager and returns the builder, so calls can be chained, but a later
 * call overwrites fields set by an earlier one. build() registers the ad unit with
 * RemoteConfigHandler. It then either reports a failure through the action tracker when no ad unit
 * ID is set, or creates the container views and starts the ad request. The object returned is the
 * same manager the builder configured.
 */
package com.zendelia.visx.sdk

import android.content.Context
import android.util.Log
import android.util.Size
import android.view.View
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView
import com.zendelia.visx.sdk.adview.tracker.ActionTracker
import com.zendelia.visx.sdk.adview.tracker.IdleActionTracker
import com.zendelia.visx.sdk.header_bidding.HeaderBiddingHandler
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.util.ad.AdSize
import com.zendelia.visx.sdk.util.ad.PlacementType
import com.zendelia.visx.sdk.util.ad.Platform

/**
 * VisxAdSDKManager implements this contract, since Builder.build() returns its VisxAdSDKManager as
 * this type.
 */
abstract class VisxAdManager {

    abstract fun loadAd()
    abstract fun resume()
    abstract fun pause()
    abstract fun stop()
    abstract fun updateUnderstitialPosition()
    abstract val adContainer: View
    abstract fun showModalInterstitial();
    abstract val auid: String
    @Deprecated("= it will be removed in the next version of the SDK")
    abstract val visxAdViewContainer: VisxAdViewContainer?
    abstract fun setMaxSizeHeight(maxSizeHeight: Int)
    abstract fun setViewValues(exposureChange: Double, y: Double, x: Double, anchorViewHeight: Double, anchorViewWidth: Double)
    abstract fun setViewValues(y: Double)
    abstract fun renderAd()
    abstract fun startDynamicUI(view: View)
    abstract fun stopDynamicUI()

    /**
     * Every method mutates the one manager created with the builder, so one builder instance
     * configures one ad.
     */
    class Builder {

        // @JvmField exposes the manager as a plain public field to Java callers.
        @JvmField
        val manager: VisxAdSDKManager = VisxAdSDKManager()

        @Deprecated("= it will be removed in the next version of the SDK")
        fun adSize(adSize: AdSize?): Builder {
            // Both the current and original dimensions start from the same AdSize values. An
            // interstitial placement also sets isInterstitial, which build() reads to decide
            // whether the container goes into the wrapper.
            adSize?.let {
                this.manager.width = it.width
                this.manager.height = it.height
                this.manager.originalWidth = it.width
                this.manager.originalHeight = it.height
                this.manager.isInterstitial = it.placementType == PlacementType.INTERSTITIAL
                this.manager.placementType = it.placementType
            } ?: run {
                VISXLog.log(
                    logType = LogType.CONSOLE,
                    tag = VisxAdManager::class.java.name,
                    message = "Provided AdSize is null",
                    logLevel = VisxLogLevel.WARNING,
                    method = "adSize()",
                    sdkManager = manager
                )
            }
            return this
        }

        // Only the first Size is applied, always as an INLINE placement. With several sizes a
        // warning is written to Android's log, with one the size is applied silently, and with
        // none a warning goes to VISXLog and nothing changes. Example: adSize(Size(300, 250),
        // Size(320, 50)) yields a 300x250 inline ad.
        fun adSize(vararg size: Size): Builder {
            if (size.size > 1) {
                if (size.isNotEmpty()) {
                    size[0].let {
                        this.manager.width = it.width
                        this.manager.height = it.height
                        this.manager.originalWidth = it.width
                        this.manager.originalHeight = it.height
                        this.manager.placementType = PlacementType.INLINE
                    }
                    Log.w(
                        "VISX_SDK --->",
                        "Size array not yet supported by VIS.X, first size object will be considered"
                    )
                }
            } else if (size.size == 1) {
                size[0].let {
                    manager.width = it.width
                    manager.height = it.height
                    manager.originalWidth = it.width
                    manager.originalHeight = it.height
                    manager.placementType = PlacementType.INLINE
                }
            } else VISXLog.log(
                LogType.CONSOLE,
                VisxAdManager::class.java.name,
                "Ad Size() is not provided",
                VisxLogLevel.WARNING,
                "AdSizeHandler.setAdSize()",
                this.manager
            )
            return this

        }

        fun callback(actionTracker: ActionTracker?): Builder {
            // A null tracker is replaced by IdleActionTracker, so the tracker build() calls on
            // failure is never null; call this before build() so a missing ad unit ID is reported
            // to your tracker.
            this.manager.actionTracker = actionTracker ?: IdleActionTracker()
            return this
        }

        fun customTargetParams(customTargetParams: HashMap<String, String>): Builder {
            this.manager.targetingParams = customTargetParams
            return this
        }

        fun visxAdUnitID(visxAdUnitID: String?): Builder {
            // A null or empty ID is only logged and any earlier adUnitId stays, so build() fails
            // later if no valid ID was ever set.
            if (!visxAdUnitID.isNullOrEmpty())
                this.manager.adUnitId = visxAdUnitID
            else
                VISXLog.log(
                    logType = LogType.CONSOLE,
                    tag = VisxAdManager::class.java.name,
                    message = "Provided visxAdUnitID is null or empty",
                    logLevel = VisxLogLevel.WARNING,
                    method = "visxAdUnitID()",
                    sdkManager = manager
                )
            return this
        }

        fun context(context: Context): Builder {
            this.manager.context = context
            return this
        }

        fun anchorView(anchorView: View?): Builder {
           this.manager.setAnchorView(anchorView)
            return this
        }

        fun setMediation(): Builder {
            this.manager.isMediation = true
            return this
        }

        fun fixedSize(): Builder {
            this.manager.isUniversalAd = false
            return this
        }

        // The scroll-listener flag is stored as understitialEnabled.
        fun setScrollListenerPresent(scrollListenerPresent: Boolean): Builder {
            this.manager.understitialEnabled = scrollListenerPresent
            return this
        }

        fun setAdvertisingLabel(advertisingLabelText: String?): Builder {
            // The flag and the text are set together only for non-empty text; otherwise any
            // earlier label remains.
            if (!advertisingLabelText.isNullOrEmpty()) {
                this.manager.hasAdvertisingLabel = true
                this.manager.advertisingLabel = advertisingLabelText
            } else {
                VISXLog.log(
                    logType = LogType.CONSOLE,
                    tag = VisxAdManager::class.java.name,
                    message = "Provided advertisingLabelText is null or empty",
                    logLevel = VisxLogLevel.WARNING,
                    method = "setAdvertisingLabel()",
                    sdkManager = manager
                )
            }
            return this
        }

        fun setInterstitialBackground(color: Int): Builder {
            this.manager.interstitialBackgroundColor = color
            return this
        }

        fun setTopBottomOffset(topManualOffsetInPx: Int, bottomManualOffsetInPx: Int): Builder {
            // Index 0 of offsets holds the top offset and index 1 the bottom one, both in pixels.
            this.manager.offsets[0] = topManualOffsetInPx
            this.manager.offsets[1] = bottomManualOffsetInPx
            return this
        }

        fun setPlatform(platform: Platform): Builder {
            this.manager.platform = platform
            return this
        }

        fun interstitial(): Builder {
            this.manager.isFullscreen = true
            if (this.manager.isFullscreen) {
                // The 320x480 default applies only while width or height is still 0. Calling
                // adSize() before interstitial() therefore keeps the given size, while calling
                // adSize(Size) afterwards overwrites it and resets placementType to INLINE.
                if (this.manager.width == 0 || this.manager.height == 0) {
                    this.manager.width = 320
                    this.manager.height = 480
                    this.manager.originalWidth = 320
                    this.manager.originalHeight = 480
                }
            }
            this.manager.isInterstitial = true
            this.manager.placementType = PlacementType.INTERSTITIAL
            return this
        }

        fun friendlyObstruction(view: View, id: String, reason: String): Builder {
            // Entries are keyed by id, so a second view with the same id replaces the first.
            this.manager.friendlyObstructionViews[id] = Pair(view, reason)
            return this
        }

        // Besides attaching the handler, this sets isStickyOpened to true.
        fun headerBidding(): Builder {
            this.manager.isStickyOpened = true
            this.manager.headerBiddingHandler = HeaderBiddingHandler(this.manager)
            return this
        }

        fun dynamicUI(view: View): Builder {
            this.manager.dynamicUI(view)
            return this
        }

        fun adjustCompanion(
            cutout: Int,
            bottomOffset: Int
        ): Builder {
            // The cutout value is stored as scrollPosition and bottomOffset as lastScrollOffset.
            this.manager.scrollPosition = cutout
            this.manager.lastScrollOffset = bottomOffset
            return this
        }

        fun build(): VisxAdManager {
            // Registration runs before the ID check, so a null or empty adUnitId is passed to
            // RemoteConfigHandler as well.
            RemoteConfigHandler.registerAdUnit(this.manager.adUnitId)
            if (this.manager.adUnitId.isNullOrEmpty()) {
                // Without an ad unit ID the failure is reported through the tracker with code -1
                // and logged. No container is created and adReady is not set, yet the manager is
                // still returned.
                this.manager.actionTracker.onAdLoadingFailed(
                    manager,
                    "Please provide a valid VIS.X Ad Unit ID.",
                    -1,
                    true
                )
                VISXLog.log(
                    LogType.CONSOLE_REMOTE_LOGGING,
                    "VisxAdSDKManager",
                    "Please provide a valid VIS.X Ad Unit ID.",
                    VisxLogLevel.WARNING,
                    method = "getBuildVisxAdManager()",
                    sdkManager = manager
                )
            } else {
                // The container is created first because the wrapper holds it for non-interstitial
                // ads; interstitials leave it outside the wrapper.
                this.manager.adContainer = VisxAdViewContainer(manager = this.manager)
                val wrapper = VisxContainerWrapperView(this.manager)
                this.manager.containerWrapper = wrapper
                if (!this.manager.isInterstitial)
                    wrapper.addView(this.manager.adContainer)
                // adReady is set before startAdRequest, so the request runs on a manager already
                // marked ready.
                this.manager.adReady = true
                this.manager.startAdRequest()
            }
            return this.manager
        }

    }

}
