package com.zendelia.visx.sdk.adview.container

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.effect.UnderstitialHandler
import com.zendelia.visx.sdk.adview.webview.VisxAdView

/**
 * Ad container that forwards layout, rotation and lifecycle events to callback. Its background is
 * made transparent at construction only if none is set yet.
 */
class VisxAdViewContainer(manager: VisxAdSDKManager):  RelativeLayout(manager.context){

    // Declarations

    var understitialHandler: UnderstitialHandler? = null
    private var sizeInitialized = false
    /**
     * Must be assigned before the first configuration change, size change or forwarding call,
     * because each of these dereferences it.
     */
    lateinit var callback: Callback

    var modalViewCallback: ModalViewCallback? = null

    init {
        initBackground()
    }

    // Override layout/configuration methods region>>

    /**
     * On configuration change callback.
     */
    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT -> {
                // Only landscape or portrait reach this branch.
                val orientationString =  if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
                callback.onRotate(orientationString)
            }
            else -> {
                //do nothing if orientation is  ORIENTATION_SQUARE or ORIENTATION_UNDEFINED
            }
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {

        super.onSizeChanged(width, height, oldWidth, oldHeight)

        //Closing ad when size of the view is reduced to 0 and it is not the initial value.
        if (width == 0 && height == 0 && oldWidth != 0 && oldHeight != 0) {
            // Fires only when a laid-out view shrinks to 0x0. The initial 0x0 state never counts
            // as a close.
            callback.onClosed()
        }

        // Calling the Callback when the size of the view has been initialize.
        if (oldWidth == 0 && oldHeight == 0 && width !=0 && height !=0 && !this.sizeInitialized) {
            // Set before the callback runs, so onSizeInitialized fires at most once per container,
            // even if the callback throws or the view later goes back to 0x0 and grows again.
            this.sizeInitialized = true
            val initializedCallback = callback

            // Every Throwable from the callback is logged and swallowed, so the layout pass
            // continues.
            try {
                initializedCallback.onSizeInitialized(width, height)
            }
            catch (e: RuntimeException) {
                Log.e("VISX_SDK --->", "VIS.X SDK failed : RuntimeException.", e)
            } catch (e: Exception) {
                Log.e("VISX_SDK --->", "VIS.X SDK failed : Caught Exception.", e)
            } catch (e: Error) {
                Log.e("VISX_SDK --->", "VIS.X SDK failed : Uncaught Error.", e)
            }
        }
    }

    fun addCustomView(view: View?) {
        when {
            view != null -> {
                when (view) {
                    is VisxAdView -> {
                        // A VisxAdView replaces all current children, and any other view is
                        // appended. A null view is ignored.
                        removeAllViews()
                        addView(view)
                    }
                    else -> {
                        addView(view)
                    }
                }
            }
            else -> {
                return
            }
        }
    }

    fun onDestroy() {
        callback.onDestroy()
    }

    fun onCloseExpandedAd() {
        callback.onCloseExpandedAd()
    }

    fun interstitialConsumed() {
        callback.interstitialConsumed()
    }

    // <<region

    // ALL METHODS WITH A CALLBACK region>>

    interface Callback {

        /**
         * On Closed Callback
         */
        fun onClosed()

        /**
         * On Destroy Callback
         */
        fun onDestroy()

        /**
         * On Interstitial Consumed Callback
         */
        fun interstitialConsumed()

        /**
         * On Rotate Callback
         */
        fun onRotate(orientation: String?)

        /**
         * On Size Initialized Callback
         */
        fun onSizeInitialized(width: Int, height: Int )

        /**
         * On Close Expanded Ad Callback
         */
        fun onCloseExpandedAd()
    }
    interface ModalViewCallback {

        /**
         * On Closed Callback
         */
        fun onClosed()
    }

    // <<region

    // Private region>>

    private fun initBackground() {
        if (background == null) {
            setBackgroundColor(Color.TRANSPARENT)
        }
    }

    // <<region /private


}
