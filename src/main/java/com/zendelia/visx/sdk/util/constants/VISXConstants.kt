package com.zendelia.visx.sdk.util.constants

import android.annotation.SuppressLint

/**
 * Suppresses the InlinedApi lint check for anything declared in this object.
 */
@SuppressLint("InlinedApi")
object VISXConstants {
    // Ad server; the ad request is a GET with auid and the targeting parameters as query.
    const val AD_SERVER_URL = "https://ad.adsdk.example/ad"

    // Origin of the creative page; CustomWebViewClient serves mraid.js for this host.
    const val AD_BASE_URL = "https://mobile-sdk.example/"
}
