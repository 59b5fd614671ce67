/*
 * Measures how much of an ad view is visible and reports changes to the ad's MRAID script.
 * updateExposure turns the view's global visible rect into a percentage and checks it against the
 * last reported value with hasExposureChanged. When the value differs, or alwaysReport is set, it
 * stores the value, passes it to the view and calls mraid.exposureChange with a visible rectangle
 * in dips, whose y comes from getScreenOffset. The fields keep state between calls, so each report
 * depends on the one before.
 */
package com.zendelia.visx.sdk.adview.viewability

import android.graphics.Point
import android.graphics.Rect
import android.view.View

import com.zendelia.visx.sdk.adview.effect.AnchorViewUtil
import com.zendelia.visx.sdk.adview.webview.VisxAdView
import com.zendelia.visx.sdk.util.display.DisplayUtil

class ViewabilityManager {

    /**
     * Starts as NaN, which compares unequal to everything, so the first measurement always counts
     * as a change.
     */
    var reportedPercentage = Double.NaN
    var exposedPercentage = 0.0
    //the exposed percentage value without modifications
    var rawPercentage = 0.0
    var alwaysReport = false
    fun updateExposure(visxAdView: VisxAdView) {
        val rect = Rect()
        if (visxAdView.getGlobalVisibleRect(rect)) {
            // Visible area over full area: 300x125 visible of a 300x250 view gives 37500/75000*100
            // = 50.0, while a zero-sized view yields NaN or Infinity.
            exposedPercentage = (rect.height() * rect.width()).toDouble() / (visxAdView.height * visxAdView.width) * 100
            rawPercentage = exposedPercentage
            // Clamps to 100, which also catches Infinity; rawPercentage was set before this and
            // keeps the unclamped value.
            if (exposedPercentage >= 100)
                exposedPercentage = 100.0
        } else
            exposedPercentage = 0.0

        // NaN is never reported, and an unchanged value is skipped unless alwaysReport is set.
        if (!exposedPercentage.isNaN() && (hasExposureChanged() || alwaysReport)) {
            reportedPercentage = exposedPercentage
            visxAdView.setExposedPercentage(exposedPercentage)

            val visibleRect = Rect()
            visxAdView.getLocalVisibleRect(visibleRect)

            // A fully hidden view sends no rectangle.
            if (exposedPercentage == 0.0) {
                visxAdView.executeJavascript("mraid.exposureChange($exposedPercentage, null, null);")
            } else {

                val relativePosition = getScreenOffset(visxAdView)

                // A negative offset means the view's top is above its scroll ancestor, so y is
                // sent as 0.
                if(DisplayUtil.pixelsToDips(relativePosition.y, visxAdView.context) < 0){
                    visxAdView.executeJavascript("mraid.exposureChange(" + exposedPercentage + ", " +
                            "{" +
                            "'x':" + DisplayUtil.pixelsToDips(visibleRect.left, visxAdView.context) + ", " +
                            "'y':0, " +
                            "'width':" + DisplayUtil.pixelsToDips(visibleRect.width(), visxAdView.context) + ", " +
                            "'height':" + DisplayUtil.pixelsToDips(visibleRect.height(), visxAdView.context) +
                            "}, null);")
                }else {
                    visxAdView.executeJavascript("mraid.exposureChange(" + exposedPercentage + ", " +
                            "{" +
                            "'x':" + DisplayUtil.pixelsToDips(visibleRect.left, visxAdView.context) + ", " +
                            "'y':" + DisplayUtil.pixelsToDips(
                        relativePosition.y,
                        visxAdView.context
                    ) + ", " +
                            "'width':" + DisplayUtil.pixelsToDips(visibleRect.width(), visxAdView.context) + ", " +
                            "'height':" + DisplayUtil.pixelsToDips(visibleRect.height(), visxAdView.context) +
                            "}, null);")
                }
            }
        }
    }

    /**
     * Position of the view on screen relative to its scroll ancestor, if any.
     */
    fun getScreenOffset(view: View): Point {
        val currentPos = IntArray(2)
        val topView = IntArray(2)
        view.getLocationOnScreen(currentPos)
        val scrollAncestor = AnchorViewUtil.findScrollAncestor(view)
        if (scrollAncestor != null) {
            scrollAncestor.getLocationOnScreen(topView)
        }
        // With no scroll ancestor, topView stays (0,0) and this is the absolute screen position; a
        // view at y=500 under an ancestor at y=200 gives y=300.
        return Point((currentPos[0] - topView[0]), (currentPos[1] - topView[1]))
    }

    /**
     * Exact double comparison, so even a tiny change in the percentage triggers a new report.
     */
    fun hasExposureChanged(): Boolean {
        return !(exposedPercentage == reportedPercentage)
    }
}
