/*
 * Handles an MRAID storePicture request, starting from the constructor. The constructor checks the
 * URL and the "storePicture" feature flag, then shows a confirm dialog. Confirming starts a
 * StorePictureTask with this handler as its callback. onTaskFinished then fires a "success" event
 * or an error to the ad view. Every failure is logged remotely through reportFailure. An empty URL
 * or an unsupported feature is only logged, while a malformed URL, a refusal or a cancel also
 * fires an error to the ad.
 */
package com.zendelia.visx.sdk.mraid.storepicture

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.net.MalformedURLException
import java.net.URL

/**
 * The three dialog texts are vars because showConfirmDialog fills in defaults for any that are
 * null.
 */
class StorePictureHandler(private val manager: VisxAdSDKManager,
                          private val imageUrl: String?,
                          var confirmMessage: String?,
                          var positiveLabel: String?,
                          var negativeLabel: String?,
                          private val supportedFeatures: HashMap<String, Any>)
  : StorePictureTask.Callback {

  /**
   * For a null outcome, or one whose errorMessage is null, only a local warning is logged and the
   * ad receives nothing.
   */
  override fun onTaskFinished(outcome: StorePictureTaskOutcome?) {
    if (outcome == StorePictureTaskOutcome.SUCCESS) {
      manager.adView?.fireEvent("success", hashMapOf("action" to "storePicture"))
    } else {
      outcome?.errorMessage?.let {
        manager.adView?.fireError(it, "storePicture")
        reportFailure(it)
      } ?: run {
        Log.w("VISX_SDK --->", "Error message in onTaskFinished for PictureStoring is null")
      }
    }
  }

  fun showConfirmDialog() {
    // Validate the URL for the image.
    if (imageUrl.isNullOrEmpty()) {
      reportFailure("URL String null or empty")
      return
    }

    // "!= true" rejects a missing key and any non-Boolean value as well as false.
    if (supportedFeatures["storePicture"] != true) {
      reportFailure("Device does not supports the MRAID storePicture method")
      return
    }
    // The URL constructor only checks syntax and does not connect. The http(s) scheme is checked
    // later inside StorePictureTask.
    val url: URL = try {
        URL(imageUrl)
    } catch (e: MalformedURLException) {
      manager.adView?.fireError("Image URL is malformed.", "storePicture")
      reportFailure(Log.getStackTraceString(e))
        return
    }

    // Prepare the confirmation dialog
    if (confirmMessage == null) confirmMessage = "Do you want to save this picture to your device?"
    if (positiveLabel == null) positiveLabel = "yes"
    if (negativeLabel == null) negativeLabel = "no"

    // Interstitials show the dialog on their screen, cached under "context.key" while it is
    // shown.
    val context = if (manager.isInterstitial) {
      VisxAdSDKManager.valueCache
              .get("context.key") as Context
    } else {
      manager.context
    }

    // The dialog dismisses itself after a button press. The cancel listener fires only on back or
    // outside taps, not on the negative button, so a refusal is reported once.
    AlertDialog.Builder(context).create().apply {
      setMessage(confirmMessage)

      setButton(AlertDialog.BUTTON_POSITIVE, positiveLabel) { _, _ ->
        startStorePictureTask(url, context, this@StorePictureHandler)
      }

      setButton(AlertDialog.BUTTON_NEGATIVE, negativeLabel) { _, _ ->
        onDenyClicked(this@StorePictureHandler)
      }

      setOnCancelListener {
        onDenyCancelled(this@StorePictureHandler)
      }
      show()
    }

    // The trackers are notified once the dialog is shown, before the user chooses.
    manager.actionTracker.onAdLeftApplication()
    manager.internalTracker.onAdLeftApplication()
  }

  /**
   * Logged at INFO through REMOTE_LOGGING, with the reason appended to a fixed prefix.
   */
  fun reportFailure(s: String) {
    VISXLog.log(LogType.REMOTE_LOGGING, TAG,
      "MraidStorePictureFailed $s",
      VisxLogLevel.INFO, "storePicture", manager)
  }

  companion object {
    private const val TAG = "StorePictureHandler"

    private fun startStorePictureTask(url: URL, context: Context, handler: StorePictureHandler) {
      // Constructing the task starts it, since its init calls start, so nothing else is called
      // here.
      StorePictureTask(url, context, handler)
    }

    private fun onDenyClicked(handler: StorePictureHandler) {
      val message = "User does not permit storing this picture."
      handler.manager.adView?.fireError(message, "storePicture")
      handler.reportFailure(message)
    }

    /**
     * Reports a cancel the same way as a refusal, with the same message.
     */
    private fun onDenyCancelled(handler: StorePictureHandler) {
      val message = "User does not permit storing this picture."
      handler.manager.adView?.fireError(message, "storePicture")
      handler.reportFailure(message)
    }
  }

  init {
    // The init comes after all property initializers, so every field is set before the dialog is
    // shown.
    showConfirmDialog()
  }
}
