package com.zendelia.visx.sdk.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.modal.VisxLandingPageModal
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.mraid.properties.MraidProperties

object Util {

    /**
     * The app's label, or null when it cannot be read.
     */
    fun getAppName(context: Context): String? {
        return try {
            context.applicationInfo.loadLabel(context.packageManager).toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns JSON array text: an empty string becomes "[]" and a single object is wrapped in an
     * array.
     */
    fun fixJsonObjectString(json: String): String {
        val text = json.trim()
        return if (text.isEmpty()) "[]" else if (text.startsWith("{")) "[$text]" else text
    }

    /**
     * Runs once the ad container has shrunk to 0x0: the creative is told it is hidden, and hiding
     * the view also reports it as not viewable.
     */
    fun closeAdView(context: Context, adView: VisxAdView) {
        adView.setState(MraidProperties.State.HIDDEN)
        adView.visibility = View.GONE
    }

    /**
     * Opens the url in the system (a VIEW intent) or in the app's VisxLandingPageModal. Returns
     * true when an activity was started.
     */
    fun openLandingPage(manager: VisxAdSDKManager, url: String, openExternal: Boolean): Boolean {
        val intent = if (openExternal) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            Intent(manager.context, VisxLandingPageModal::class.java).putExtra("url_key", url)
        }
        // The context may not be an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return try {
            manager.context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.d("VISX_SDK --->", "Landing page could not be opened: $url", e)
            false
        }
    }

    /**
     * A link clicked inside the creative leaves the app unless inApp is set.
     */
    fun handleUrlClick(manager: VisxAdSDKManager, url: String, inApp: Boolean): Boolean {
        return openLandingPage(manager, url, !inApp)
    }
}
