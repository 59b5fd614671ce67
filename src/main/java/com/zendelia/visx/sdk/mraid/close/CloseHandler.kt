/*
 * Controls the close region held by the SDK manager and moves an ad into the MRAID hidden state.
 * closeAdAsync posts closeAdView to the UI thread, since it changes views. closeAdView deactivates
 * the region, sets the state to HIDDEN, passes it to the ad view and shrinks the container to 0x0.
 * updateCloseButton shows or hides the region and button, resets its layout, and then enlarges it
 * to 50 density units.
 */
package com.zendelia.visx.sdk.mraid.close

import android.util.Log
import android.view.View
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.display.SizeManager

object CloseHandler {
	fun closeAdAsync(manager: VisxAdSDKManager) {
		manager.runOnUiThread {
			// The same manager is passed as both the region owner and the target.
			closeAdView(manager, manager)
		}
	}

	fun updateCloseButton(manager: VisxAdSDKManager, visible: Boolean) {
		// setCloseButtonVisible(false) leaves the region alone, so this line is what hides the
		// region itself.
		manager.closeRegion?.visibility = if (visible) {
			View.VISIBLE
		} else {
			View.GONE
		}
		manager.closeRegion?.setCloseButtonVisible(visible)
		// applyLayout resets the params to 24 px on the anchor. The lines below override that
		// size, but only when an adView exists.
		manager.closeRegion?.applyLayout()
		// Skip execution and log error if no VisxAdView is associated with this ad
		if (manager.adView == null) {
			val errorString = "VisxAdView is null."
			val errorMethodName = "setCloseButtonVisibility"
			VISXLog.log(LogType.REMOTE_ERROR, TAG,
				"CloseButtonFailed : $errorString",
				VisxLogLevel.ERROR, errorMethodName, manager)
			return
		}

		//set properties
		manager.closeRegion?.apply {
			// This changes the params set just above, for example density 3.0 gives a 150 px
			// square.
			layoutParams.height = ( 50 * density).toInt();
			layoutParams.width = ( 50 * density).toInt();
		}

	}

	/**
	 * Unlike updateCloseButton, a null adView here only logs a local warning and leaves the region
	 * unchanged.
	 */
	fun updateCloseRegionActive(manager: VisxAdSDKManager, active: Boolean) {
		// Skip execution and log a warning if no VisxAdView is associated with this ad
		if (manager.adView == null) {
			Log.w("VISX_SDK --->", "VisxAdView is null when setCloseRegionActive() is called ")
			return
		}
		manager.closeRegion?.setCloseRegionActive(active)
	}

	fun closeAdView(manager: VisxAdSDKManager, target: VisxAdSDKManager) {
		// The manager's region is deactivated before the null check, so it happens even when the
		// target has no adView.
		updateCloseRegionActive(manager, false)
		if (target.adView == null) return

		target.apply {
			mraidState = MraidProperties.State.HIDDEN
			// The view receives the value just stored, so the view and the manager report the same
			// state.
			adView?.setState(mraidState)
			// Shrinking the container to 0x0 hides the ad without removing it from the hierarchy.
			SizeManager.setViewSize(containerWrapper, 0, 0)
			if (isInterstitial) {
				notifyModalClosed()
			}
		}
	}

	private const val TAG = "CloseHandler"
}
