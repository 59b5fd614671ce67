/*
 * Shows a preloaded interstitial ad container full screen. onCreate takes the container out of
 * VisxAdSDKManager.interstitialViews by the ad unit id in the intent and moves it into a new
 * RelativeLayout root. The backdrop comes from a remote-config placement parameter, or otherwise
 * from the colour passed in the intent. Back press (which first fires an mraid event into the ad),
 * the container's modal callback, and a final destroy without a close all go through
 * closeInterstitial, which destroys the container, clears the root and finishes. On a
 * configuration change, onDestroy hands the container back to the registry for the recreated
 * activity.
 */
package com.zendelia.visx.sdk.adview.modal

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.remote_config.model.ParametersItem

class VisxInterstitialActivity : AppCompatActivity() {

    private var adContainer: VisxAdViewContainer? = null
    /**
     * Null when no usable container was found, in which case closeInterstitial skips clearing it.
     */
    private var rootView: RelativeLayout? = null
    private var modalCallback: VisxAdViewContainer.ModalViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configure behaviour on back pressed
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val adView = adContainer?.getChildAt(0)
                if (adView is VisxAdView) {
                    // The ad gets the back event through JavaScript before the interstitial
                    // closes.
                    adView.executeJavascript("mraid.fireEvent('visxOnBackPressed');")
                }
                closeInterstitial()
            }
        })

        val adUnitId: String? = intent.extras?.getString("ad_unit_id_key")
        // A missing extra gives 0, which applyBackgroundColor treats as no colour.
        val modalBackgroundColor: Int = intent.extras?.getInt("color_key") ?: 0

        if (adUnitId == null) {
            Log.d("VISX_SDK --->", "VisxInterstitialActivity onCreate failed. AdUnitId is null")
            finish()
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below API 30 fullscreen is set through the window flags
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        modalCallback = object : VisxAdViewContainer.ModalViewCallback {
            override fun onClosed() {
                closeInterstitial()
            }
        }

        // remove, so the registry no longer holds the container while this screen shows it;
        // onDestroy puts it back only on a configuration change.
        adContainer = VisxAdSDKManager.interstitialViews.remove(adUnitId) as VisxAdViewContainer?

        if (adContainer != null) {
            // The container must already hold an ad view; an empty one closes the screen and is
            // marked consumed.
            if (adContainer!!.getChildAt(0) != null) {
                adContainer!!.modalViewCallback = modalCallback
                // mraid.storePicture() shows its dialog on this screen (StorePictureHandler).
                VisxAdSDKManager.valueCache["context.key"] = this
                rootView = RelativeLayout(this)
                if (adContainer!!.parent != null) {
                    (adContainer!!.parent as ViewGroup).removeView(adContainer)
                }

                rootView?.addView(adContainer)

                rootView?.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                setContentView(rootView)

                // Remote config is only consulted when a handler exists and the id is not empty;
                // otherwise the intent colour applies.
                if (RemoteConfigHandler.instance != null && adUnitId.isNotEmpty()) {
                    val remoteConfigHandler = RemoteConfigHandler.instance
                    val remoteConfigList: ArrayList<ParametersItem>? =
                        remoteConfigHandler?.getFeatureItems(adUnitId, "placement")

                    // With a non-empty list that has no matching String entry, no colour is
                    // applied at all, and the intent colour is ignored; a value that fails to
                    // parse only logs, leaving the default background.
                    if (!remoteConfigList.isNullOrEmpty()) {
                        // Only the first matching String parameter sets the background
                        remoteConfigList.firstOrNull {
                            it.key == "interstitial.background" && it.type == "String"
                        }?.let {
                            try {
                                applyBackgroundColor(Color.parseColor(it.value))
                            } catch (e: Exception) {
                                Log.e("VISX_SDK --->", "Color int resource for Interstitial Ad cannot be applied")
                            }
                        }
                    } else applyBackgroundColor(modalBackgroundColor)

                } else applyBackgroundColor(modalBackgroundColor)

                // From API 30 the status bar is hidden through the insets controller
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.hide(WindowInsets.Type.statusBars())
                }
            } else {
                // The screen is closed first, then the container is marked consumed.
                closeInterstitial()
                adContainer?.interstitialConsumed()
            }
        } else {
            Log.d("VISX_SDK --->", "Visx AdViewContainer in Interstitial is null. Closing Interstitial Modal")
            closeInterstitial()
        }
    }

    override fun onDestroy() {
        // Recreated by the system, as on a configuration change: the next instance shows the
        // same container. Destroyed for good without closeInterstitial: the container goes too.
        if (isChangingConfigurations) adContainer?.let {
            rootView?.removeView(it)
            // adContainer is only set when the id extra was present, so the !! on the same extra
            // holds here.
            VisxAdSDKManager.interstitialViews[intent.getStringExtra("ad_unit_id_key")!!] = it
        } else if (!isFinishing) closeInterstitial()
        super.onDestroy()
    }

    private fun closeInterstitial() {
        // storePicture() dialogs no longer find this screen once it closes.
        if (VisxAdSDKManager.valueCache["context.key"] === this) VisxAdSDKManager.valueCache.remove("context.key")
        adContainer?.onDestroy()
        // rootView stays null when no usable container was found, so there is nothing to clear.
        if (rootView != null) {
            runOnUiThread { clearRootView(this) }
        }
        finish()
    }

    /**
     * 0 means no colour and leaves the background untouched. For example, opaque black 0xFF000000
     * is -16777216 as an Int, so it takes the negative branch and is applied directly.
     */
    private fun applyBackgroundColor(modalBackgroundColor: Int) {
        if (0 != modalBackgroundColor) {
            if (modalBackgroundColor < 0) {
                // Negative values are color ints, positive ones color resource ids or color ints
                rootView?.setBackgroundColor(modalBackgroundColor)
            } else  {
                // A colour with alpha below 0x80 is positive too; it is used as it is when no
                // colour resource has that id.
                rootView?.setBackgroundColor(try { ContextCompat.getColor(this, modalBackgroundColor) } catch (e: Resources.NotFoundException) { modalBackgroundColor })
            }
        }
    }

    companion object {

        var interstitialCount: Int = 0

        /**
         * Only the ad unit id is put in; no color_key is set here, so the backdrop colour falls
         * back to 0 unless remote config supplies one.
         */
        fun createIntent(context: Context, adUnitId: String): Intent {
            val intent = Intent(context, VisxInterstitialActivity::class.java)
            intent.putExtra("ad_unit_id_key", adUnitId)
            // NEW_TASK lets the activity be started from a context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        /**
         * Static helper that empties the given activity's root; closeInterstitial posts it through
         * runOnUiThread.
         */
        private fun clearRootView(activity: VisxInterstitialActivity) {
            activity.run {
                rootView?.removeAllViews()
            }
        }

        /**
         * Writes a console notice and reports a failed load through the manager's actionTracker,
         * using the INTERSTITIAL_INTERRUPTED error code.
         */
        fun reportInterruptedLoad(visxAdSdkManager: VisxAdSDKManager) {
            visxAdSdkManager.run {
                VISXLog.log(
                    LogType.CONSOLE,
                    "VisxInterstitialActivity",
                    "InterstitialInterrupted : VIS.X: Interstitial started to be loaded, but it was interrupted to finish properly.",
                    VisxLogLevel.NOTICE,
                    "start",
                    this
                )
                actionTracker.onAdLoadingFailed(
                    this,
                    "VIS.X: Interstitial started to be loaded, but was was interrupted to finish properly.",
                    VisxError.INTERSTITIAL_INTERRUPTED.code,
                    true
                )
            }
        }
    }
}
