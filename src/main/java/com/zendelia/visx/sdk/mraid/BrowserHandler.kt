/*
 * Opens an ad's landing page, either directly through openUrl or after the user accepts an
 * AlertDialog built by showConfirmDialog. That dialog's positive button goes through
 * onOpenConfirmed to openUrl, and its negative button only dismisses. openUrl tells both trackers
 * that an interstitial will close, decodes the URL and hands it to Util.openLandingPage.
 */
package com.zendelia.visx.sdk.mraid

import android.app.AlertDialog
import android.content.DialogInterface
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.mraid.properties.EnhancedMraidProperties
import com.zendelia.visx.sdk.mraid.properties.MraidProperties
import com.zendelia.visx.sdk.util.Util
import java.net.URLDecoder

object BrowserHandler {

    fun openUrl(manager: VisxAdSDKManager, rawUrl: String?, openExternal: Boolean) {
        if (manager.isInterstitial) {
            manager.actionTracker.onInterstitialWillBeClosed()
            manager.internalTracker.onInterstitialWillBeClosed()
        }

        // The URL is percent-decoded once before opening. If it can't be decoded (a null, or a lone
        // percent sign), the raw string is used, or an empty string when it is null.
        val url: String = try {
            URLDecoder.decode(rawUrl, "UTF-8")
        } catch (e: Exception) {
            rawUrl ?: ""
        }

        // Both trackers get the left-application and landing-page events only on a true result; a
        // failed open sends none of them.
        if (Util.openLandingPage(manager, url, openExternal)) {
            manager.actionTracker.onAdLeftApplication()
            manager.internalTracker.onAdLeftApplication()
            manager.actionTracker.onLandingPageOpened(true)
            manager.internalTracker.onLandingPageOpened(true)
        }

        // Runs even when the page did not open, so an interstitial or expanded ad is reported as
        // modal-closed in both cases.
        if (manager.isInterstitial || manager.mraidState == MraidProperties.State.EXPANDED) {
            manager.notifyModalClosed()
        }
    }

    fun onDialogDismiss(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    fun onOpenConfirmed(
        manager: VisxAdSDKManager,
        url: String,
        openExternal: Boolean,
        dialog: DialogInterface,
        which: Int,
    ) {
        openUrl(manager, url, openExternal)
    }

    fun showConfirmDialog(
        manager: VisxAdSDKManager,
        data: EnhancedMraidProperties.AlertData,
        url: String,
        openExternal: Boolean,
    ) {
        AlertDialog.Builder(manager.context).apply {
            setTitle(data.title)
            setMessage(data.message)
            setPositiveButton(data.positiveButton) { dialog, which ->
                onOpenConfirmed(manager, url, openExternal, dialog, which)
            }
            setNegativeButton(data.negativeButton) { dialog, which ->
                onDialogDismiss(dialog, which)
            }
            show()
        }
    }
}
