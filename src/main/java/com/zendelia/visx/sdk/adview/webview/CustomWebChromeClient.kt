/*
 * Chrome client for the ad WebView that logs WebView events and otherwise keeps WebChromeClient's
 * default behavior. Most overrides log and then delegate to super, but onConsoleMessage and
 * getDefaultVideoPoster replace the default result.
 */
package com.zendelia.visx.sdk.adview.webview

import android.graphics.Bitmap
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.VISXLog

class CustomWebChromeClient(visxAdManager: VisxAdSDKManager) : WebChromeClient() {


    /**
     * Returning true marks the console message as handled, so the WebView does not log it itself
     * and VISXLog is its only output.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        VISXLog.logInfo("CustomWebChromeClient onConsoleMessage(): ${consoleMessage.message()}")
        return true
    }

    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        VISXLog.logInfo(
            "CustomWebChromeClient onJsAlert(): " +
                    "Url: $url " +
                    "message: $message " +
                    "JsResult: $result"
        )
        // The default returns false, which lets the WebView show its own alert dialog.
        return super.onJsAlert(view, url, message, result)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        VISXLog.logInfo(
            "CustomWebChromeClient onCreateWindow(): " +
                    "isDialog: $isDialog " +
                    "isUserGesture: $isUserGesture " +
                    "Message: $resultMsg"
        )
        // The default returns false, so no new window is created for the request.
        return super.onCreateWindow(
            view,
            isDialog,
            isUserGesture,
            resultMsg
        )
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        VISXLog.logInfo(
            "CustomWebChromeClient onJsConfirm(): " +
                    "Url $url " +
                    "Message $message " +
                    "JSResult: $result"
        )
        return super.onJsConfirm(view, url, message, result)
    }

    override fun onCloseWindow(window: WebView) {
        VISXLog.logInfo("CustomWebChromeClient onCloseWindow(): WebView ${window.title}")
        super.onCloseWindow(window)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Logs only the current URL, not newProgress, on every progress step.
        VISXLog.logInfo("CustomWebChromeClient onProgressChanged(): WebView ${view.url}")
        super.onProgressChanged(view, newProgress)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Logs through android.util.Log under a fixed tag rather than through VISXLog.
        Log.i("VISX_SDK --->", "CustomWebChromeClient onShowCustomView()")
        super.onShowCustomView(view, callback)
    }

    override fun onRequestFocus(view: WebView) {
        VISXLog.logInfo("CustomWebChromeClient onRequestFocus(): WebView ${view.originalUrl}")
        super.onRequestFocus(view)
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        // A new 10x10 ARGB bitmap is fully transparent, so videos show a blank poster instead of
        // the WebView's default one.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }
}
