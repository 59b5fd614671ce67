/*
 * Builds ad creative HTML with the OMID JavaScript library embedded, and defers
 * friendly-obstruction registration until layout. injectOmidScript loads the script from the app
 * assets, wraps it in a script tag, and records where the HTML comments are. It then asks
 * HtmlInjector to place the tag at one of several anchors. If no anchor matches, the tag is
 * prepended to the HTML. addFriendlyObstruction only attaches an ObstructionLayoutListener, so the
 * session hears of the view on a later layout pass.
 */
package com.zendelia.visx.sdk.util.omsdk

import android.util.Log
import android.view.View
import com.iab.omid.library.yoc.adsession.AdSession
import com.iab.omid.library.yoc.adsession.FriendlyObstructionPurpose
import com.quanorel.sdk.HtmlInjector
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.io.IOException

object OMSDKUtil {

    /**
     * Registers the view as a friendly obstruction of the session once it is laid out (see
     * ObstructionLayoutListener). A null view does nothing.
     */
    @JvmStatic
    fun addFriendlyObstruction(view: View?, session: AdSession?, purpose: FriendlyObstructionPurpose, reason: String?) {
        // Nothing is registered here. Registration happens on the next global layout of the view's
        // tree.
        view?.viewTreeObserver?.addOnGlobalLayoutListener(ObstructionLayoutListener(view, session, purpose, reason))
    }

    /**
     * Injects the Omid script into the ad creative by parsing the HTML.
     */
    @JvmStatic
    fun injectOmidScript(adSDKManager: VisxAdSDKManager, html: String?): String {
        val omidJsLib: String
        try {
            // The buffer is sized from available() and filled by one read. Only the bytes that
            // read returns are decoded as UTF-8.
            omidJsLib = adSDKManager.context.assets.open("visx/omsdk-v1.js").use {
                val buffer = ByteArray(it.available())
                val length = it.read(buffer)
                String(buffer, 0, length, Charsets.UTF_8)
            }
        } catch (exception: IOException) {
            val message = "Omid resource not found. Exception:" + Log.getStackTraceString(exception)
            VISXLog.log(LogType.REMOTE_LOGGING, "OMSDKUtil", "OMSessionFailed : $message", VisxLogLevel.INFO, "sendOMSDKImpression", adSDKManager)
            // The asset failure is logged remotely first, then rethrown as an unchecked exception,
            // so callers get no String back.
            throw UnsupportedOperationException("Omid resource not found", exception)
        }
        val script = StringBuilder().append("<script type=\"text/javascript\">").append(omidJsLib)
            .append("</script>")
            .toString()
        // This check runs after the asset load, so a missing asset is reported even when the HTML
        // is also empty.
        if (html.isNullOrEmpty()) {
            throw IllegalArgumentException("HTML is null or empty")
        }

        // Collect the start/end offsets of the HTML comments
        val commentRanges = ArrayList<IntArray>()
        var index = 0
        val length = html.length
        while (index < length) {
            // Each range holds the index of "<!--" and the index where "-->" starts. For
            // "a<!--x-->b" that gives [1, 6], and the scan resumes at 9, after the terminator.
            val commentStart = html.indexOf("<!--", index)
            if (commentStart >= 0) {
                val commentEnd = html.indexOf("-->", commentStart)
                if (commentEnd >= 0) {
                    commentRanges.add(intArrayOf(commentStart, commentEnd))
                    index = commentEnd + 3
                    continue
                }
                // An unterminated comment extends to the end of the HTML, and scanning stops.
                commentRanges.add(intArrayOf(commentStart, length))
            }
            index = length
        }
        val comments = commentRanges.toTypedArray()

        val builder = StringBuilder(script.length + html.length + 16)
        // The seven attempts short-circuit in order. The first one that returns true decides the
        // result, which is read from builder.
        return if (HtmlInjector.injectAfterAnchor(html, builder, HtmlInjector.firstAnchor, script, comments) ||
            HtmlInjector.injectAtAnchor(html, builder, HtmlInjector.secondAnchor, script, comments) ||
            HtmlInjector.injectAfterAnchor(html, builder, HtmlInjector.thirdAnchor, script, comments) ||
            HtmlInjector.injectAtAnchor(html, builder, HtmlInjector.fourthAnchor, script, comments) ||
            HtmlInjector.injectAfterAnchor(html, builder, HtmlInjector.fifthAnchor, script, comments) ||
            HtmlInjector.injectAtAnchor(html, builder, HtmlInjector.sixthAnchor, script, comments) ||
            HtmlInjector.injectAtAnchor(html, builder, HtmlInjector.seventhAnchor, script, comments)
        ) {
            builder.toString()
        } else {
            // With no anchor found, the script simply precedes the whole document.
            script + html
        }
    }
}
