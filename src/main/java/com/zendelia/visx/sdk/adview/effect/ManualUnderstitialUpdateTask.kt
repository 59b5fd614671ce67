package com.zendelia.visx.sdk.adview.effect

import android.graphics.Rect
import android.os.Looper

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.util.display.DisplayUtil

import java.util.TimerTask

/**
 * The Timer calls run() on its own thread, which hands it on to the main thread, where the views
 * are read and moved.
 */
class ManualUnderstitialUpdateTask(
    val handler: ManualUnderstitialHandler,
    val manager: VisxAdSDKManager
): TimerTask() {

    override fun run() {
        if (Looper.myLooper() != Looper.getMainLooper()) return manager.runOnUiThread(this)

        val coordinate: Float

        // A null adView or zero exposure leaves the ad where it is.
        if ((manager.adView?.exposureChange ?: 0.0) > 0.0) {

            // At full exposure the ad sits at offset 0.
            if (manager.adView?.exposureChange == 100.0) {
                coordinate = 0f
            } else {
                // Visible part of the ad container in its own coordinates
                val adContainerRect = Rect()
                manager.adContainer.getLocalVisibleRect(adContainerRect)
                val top: Float = adContainerRect.top.toFloat()
                val bottom: Float = adContainerRect.bottom.toFloat()
                val location = IntArray(2)

                // Location of the ad container in the window
                manager.adContainer.getLocationInWindow(location)
                val y = location[1]

                // If the container is cut off at the top, move the ad down by the hidden part;
                // otherwise shift it up so that its bottom meets the container's visible bottom.
                when {
                    // The container is cut off by `top` pixels at the top. For example, top 120
                    // moves the ad down 120.
                    top > 0 -> {
                        coordinate = top
                    }
                    y <= DisplayUtil.getVisibleRect(manager.adContainer).bottom -> {
                        // For example, an ad height of 600 and a visible bottom of 250 give -350,
                        // which puts the ad's bottom at 250.
                        coordinate = -((manager.adView?.height ?: 0) - bottom)
                    }
                    else -> return
                }
            }
            
            handler.updatePosition(coordinate, manager)
        }
    }
}
