package com.zendelia.visx.sdk.adview;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.zendelia.visx.sdk.util.AnchorViewUtil;
import com.zendelia.visx.sdk.util.DisplayUtil;

public final class ViewabilityManager {

    public double exposedPercentage;

    /**
     * NaN differs from every value, so the first real exposure is always reported.
     */
    public double lastExposedPercentage = Double.NaN;

    public double lastPercentage = 0.0D;

    // Computes the visible share of the ad view and reports changes to the MRAID bridge
    public void updateExposure(VisxAdView visxAdView) {
        Rect rect = new Rect();
        if (visxAdView.getGlobalVisibleRect(rect)) {
            // Ratio of visible to full area, e.g. 300x125 of 300x250 gives 50.0. A zero-sized view
            // yields NaN or Infinity here; Infinity clamps to 100 below.
            double d = ((double) (rect.height() * rect.width()) / (visxAdView.getHeight() * visxAdView.getWidth())) * 100.0D;
            exposedPercentage = d;
            // Keeps the unclamped value, unlike exposedPercentage.
            lastPercentage = d;
            if (d >= 100.0D) {
                exposedPercentage = 100.0D;
            }
        } else
            exposedPercentage = 0.0D;
        // Reports only on change and never reports NaN.
        if (!Double.isNaN(exposedPercentage) && exposedPercentage != lastExposedPercentage) {
            lastExposedPercentage = exposedPercentage;
            visxAdView.setExposedPercentage(exposedPercentage);
            Rect rect1 = new Rect();
            visxAdView.getLocalVisibleRect(rect1);
            // Zero exposure sends a null rectangle. A view above its anchor's top reports y as 0,
            // otherwise as its dp offset.
            if (exposedPercentage == 0.0D)
                visxAdView.injectJavascript((new StringBuilder()).append("mraid.exposureChange(").append(exposedPercentage).append(", null, null);").toString());
            else if (DisplayUtil.pxToDp(getScreenOffset(visxAdView).y, visxAdView.getContext()) < 0)
                visxAdView.injectJavascript((new StringBuilder()).append("mraid.exposureChange(").append(exposedPercentage).append(", {'x':").append(DisplayUtil.pxToDp(rect1.left, visxAdView.getContext())).append(", 'y':").append(0).append(", 'width':").append(DisplayUtil.pxToDp(rect1.width(), visxAdView.getContext())).append(", 'height':").append(DisplayUtil.pxToDp(rect1.height(), visxAdView.getContext())).append("}, null);").toString());
            else
                visxAdView.injectJavascript((new StringBuilder()).append("mraid.exposureChange(").append(exposedPercentage).append(", {'x':").append(DisplayUtil.pxToDp(rect1.left, visxAdView.getContext())).append(", 'y':").append(DisplayUtil.pxToDp(getScreenOffset(visxAdView).y, visxAdView.getContext())).append(", 'width':").append(DisplayUtil.pxToDp(rect1.width(), visxAdView.getContext())).append(", 'height':").append(DisplayUtil.pxToDp(rect1.height(), visxAdView.getContext())).append("}, null);").toString());
        }
    }

    // Position of the view on screen relative to its anchor view, if any
    public final Point getScreenOffset(View view) {
        int ai[] = new int[2];
        // Stays {0, 0} without an anchor, so the offset becomes the absolute screen position.
        int ai1[] = new int[2];
        view.getLocationOnScreen(ai);
        View view1 = AnchorViewUtil.getAnchorView(view);
        if (view1 != null)
            view1.getLocationOnScreen(ai1);
        float f = ai[0] - ai1[0];
        float f1 = ai[1] - ai1[1];
        return new Point((int) f, (int) f1);
    }
}
