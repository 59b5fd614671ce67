package com.zendelia.visx.sdk.util.constants

import android.annotation.SuppressLint

/**
 * Suppresses the InlinedApi lint check for anything declared in this object.
 */
@SuppressLint("InlinedApi")
object VISXConstants
