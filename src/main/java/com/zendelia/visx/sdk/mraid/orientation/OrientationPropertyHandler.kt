/*
 * Applies MRAID orientation properties to the host activity and later restores its earlier
 * orientation. applyOrientation stores the activity's requested orientation once, with -999
 * meaning not yet stored. It then forces portrait or landscape or, for any other setting, locks
 * the screen to the orientation it shows now. releaseOrientation gives back the stored value.
 * resetOrientation also returns to enabled with "none", which makes applyOrientation do nothing.
 * orientationSetting and enabled are public and are read on each apply.
 */
package com.zendelia.visx.sdk.mraid.orientation

import android.content.pm.ActivityInfo
import android.util.Log
import android.view.Surface
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.util.display.DisplayUtil

class OrientationPropertyHandler(val manager: VisxAdSDKManager) {

  var enabled = false
  var isLocked = false
  var originalOrientation = -999
  var orientationSetting: String? = null

  init {
    // At construction originalOrientation is still -999, so the release inside resetOrientation
    // changes nothing.
    resetOrientation()
  }

  fun applyOrientation() {
    // Only enabled together with "none" skips. With enabled false, "none" falls through to the
    // else branch and locks the current orientation.
    if (enabled && "none" == orientationSetting) {
      return
    }

    val activity = manager.activity

    // Store what the orientation was pre-orientation change if current
    // values not set.
    if (originalOrientation == -999) {
      // With no activity, -11 is stored. Since that is not -999, capture is not tried again.
      originalOrientation = activity?.requestedOrientation ?: -11
    }

    if ("portrait"  == orientationSetting) {
      activity?.let {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }
    } else if ("landscape" == orientationSetting) {
      activity?.let {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      }
    } else {
      // Null when there is no activity or its display cannot be found.
      var rotation = activity?.let {
        DisplayUtil.getActivityDisplay(it)?.rotation
      }

      // True when the device's unrotated shape is taller than it is wide. For example, rotation 0
      // at 1080x2340 gives true, and rotation 90 at 2340 wide by 1080 high also gives true. A null
      // rotation makes both halves false.
      val isNaturalPortrait: Boolean =
                     ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                       (activity?.let { DisplayUtil.getScreenHeightPixels(it) } ?: 0
                         > activity?.let { DisplayUtil.getScreenWidthPixels(it) } ?: 0)) ||
                     ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                       (activity?.let { DisplayUtil.getScreenHeightPixels(it) } ?: 0
                         < activity?.let { DisplayUtil.getScreenWidthPixels(it) } ?: 0 ))

      // A null rotation is treated as ROTATION_0. With isNaturalPortrait false, it then maps to
      // landscape.
      val index = rotation ?: Surface.ROTATION_0

      // Maps the current rotation to a fixed orientation. For example, a natural-portrait device
      // at ROTATION_270 maps to REVERSE_LANDSCAPE, and a natural-landscape device at ROTATION_90
      // maps to REVERSE_PORTRAIT.
      val orientation = when(index) {
        Surface.ROTATION_90 -> {
          if(isNaturalPortrait) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          } else {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
          }
        }
        Surface.ROTATION_180 -> {
          if(isNaturalPortrait) {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
          } else {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
          }
        }
        Surface.ROTATION_270 -> {
          if(isNaturalPortrait) {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
          } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          }
        }
        Surface.ROTATION_0 -> {
          if (isNaturalPortrait) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          }
        }
        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }

      // Without an activity nothing is locked, and only a warning is logged.
      activity?.let {
        it.requestedOrientation = orientation
      } ?: Log.w("VISX_SDK --->", "OrientationPropertiesHandler -> Activity from Context for obtaining orientation is null")
    }
  }

  /**
   * Run when a resized or expanded ad is back in its slot: unlocks first, then gives the activity
   * the orientation captured before the first apply (-999: none to restore).
   */
  fun releaseOrientation() {
    isLocked = false
    if (originalOrientation != -999) {
      // originalOrientation is kept here, so a later apply does not capture it again. Only
      // resetOrientation clears it.
      manager.activity?.requestedOrientation = originalOrientation
    }
  }

  /**
   * Default state: enabled with "none", so applyOrientation returns without changes. Any captured
   * orientation is given back to the activity before it is discarded.
   */
  fun resetOrientation() {
    releaseOrientation()
    orientationSetting = "none"
    enabled = true
    originalOrientation = -999;
    isLocked = false
  }
}
