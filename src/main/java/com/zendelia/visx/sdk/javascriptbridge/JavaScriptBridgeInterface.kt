/*
 * Declares the calls that script in a WebView can make into the app through JavascriptInterface.
 * Every parameter arrives as a nullable String, even sizes, offsets and flags, so implementations
 * must null-check and parse them. Keep on the interface and on each method stops shrinking from
 * removing or renaming them, since the script finds these methods by name. The four methods that
 * return String? hand their value straight back to the calling script.
 */
package com.zendelia.visx.sdk.javascriptbridge

import android.webkit.JavascriptInterface
import androidx.annotation.Keep

@Keep
interface JavaScriptBridgeInterface {

    // MARKED: Core
    @Keep
    @JavascriptInterface
    fun close()

    @Keep
    @JavascriptInterface
    fun openInBrowser(url: String?)

    @Keep
    @JavascriptInterface
    fun openInAppView(url: String?)

    // MARKED: Expand
    @Keep
    @JavascriptInterface
    fun useCustomClose()

    /**
     * The useCustomClose flag comes in as a string, not a Boolean.
     */
    @Keep
    @JavascriptInterface
    fun setExpandProperties(width: String?, height: String?, useCustomClose: String?)

    @Keep
    @JavascriptInterface
    fun expand()

    // MARKED: Resize
    @Keep
    @JavascriptInterface
    fun setResizeProperties(width: String?, height: String?, customClosePosition: String?, offsetX: String?, offsetY: String?, allowOffscreen: String?)

    @Keep
    @JavascriptInterface
    fun resize()

    @Keep
    @JavascriptInterface
    fun getCurrentPosition(): String?

    @Keep
    @JavascriptInterface
    fun getScreenSize(): String?

    @Keep
    @JavascriptInterface
    fun getMaxSize(): String?

    @Keep
    @JavascriptInterface
    fun setOrientationProperties(allowOrientationChange: String?, forceOrientation: String?)

    // MARKED: Download
    @Keep
    @JavascriptInterface
    fun storePicture(url: String?)

    /**
     * Overload of storePicture that adds a message and labels for the allow and deny choices.
     */
    @Keep
    @JavascriptInterface
    fun storePicture(url: String?, message: String?, labelAllow: String?, labelDeny: String?)

    /**
     * Every calendar field, including start, end and reminder, is passed as a raw string.
     */
    @Keep
    @JavascriptInterface
    fun createCalendarEvent(eventId: String?, description: String?, location: String?, summary: String?, start: String?,
                            end: String?, status: String?, transparency: String?, recurrence: String?, reminder: String?)

    @Keep
    @JavascriptInterface
    fun playVideo(uri: String?)

    // MARKED: Utils
    @Keep
    @JavascriptInterface
    fun setCloseButtonPosition(pos: String?)

    // MARKED: Utils
    @Keep
    @JavascriptInterface
    fun setExitApplicationAlertData(active: String?, title: String?, text: String?,
                                         cancel: String?, ok: String?)

    // MARKED: Utils
    @Keep
    @JavascriptInterface
    fun getAbsoluteScreenSize(absoluteScreenSize: String?): String?

}
