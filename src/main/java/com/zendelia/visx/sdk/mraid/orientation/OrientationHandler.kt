/*
 * Turns the current configuration orientation into "landscape", "portrait" or "unknown". Any other
 * code is logged at verbose level and reported as "unknown".
 */
package com.zendelia.visx.sdk.mraid.orientation

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.Log

object OrientationHandler {

  /**
   * The when covers only two cases on purpose, and the else branch handles the rest.
   */
  @SuppressLint("SwitchIntDef")
  fun getOrientationName(context: Context): String {
    var name = "unknown"
    when (val orientation = context.resources.configuration.orientation) {
      Configuration.ORIENTATION_LANDSCAPE -> name = "landscape"
      Configuration.ORIENTATION_PORTRAIT -> name = "portrait"
      else -> Log.v(TAG, "initOrientation(): UNKNOWN, orientation code: $orientation")
    }
    return name
  }

  private const val TAG = "OrientationHandler"
}
