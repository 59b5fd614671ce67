/*
 * Declares a chained builder for VisxAdManager: every configuration method returns the builder
 * interface itself, so settings can be strung together before a single build() call produces the
 * manager.
 */
package com.zendelia.visx.sdk;

import android.content.Context;
import android.view.View;

import com.zendelia.visx.sdk.util.ad.AdSize;
import com.zendelia.visx.sdk.adview.tracker.ActionTracker;

import java.util.HashMap;

/**
 * Builder interface for the VisxAdManager.
 */
public interface VisxAdManagerBuilderInterface {
    VisxAdManagerBuilderInterface adSize(AdSize adSize);
    VisxAdManagerBuilderInterface callback(ActionTracker callback);
    VisxAdManagerBuilderInterface customTargetParams(HashMap<String, String> targetParams);
    /**
     * Takes no argument, so calling it works as a switch, unlike the boolean setters further down.
     */
    VisxAdManagerBuilderInterface prefetchAd();
    VisxAdManagerBuilderInterface visxAdUnitID(String visxAdUnitID);
    VisxAdManagerBuilderInterface context(Context context);
    VisxAdManagerBuilderInterface anchorView(View anchorView);
    VisxAdManagerBuilderInterface appDomain(String appDomain);
    VisxAdManagerBuilderInterface setMediation();
    VisxAdManagerBuilderInterface setUniversalAd(boolean isUniversal);
    VisxAdManagerBuilderInterface setScrollListenerPresent(boolean scrollListenerPresent);
    VisxAdManagerBuilderInterface setAdvertisingLabel(String advertisingLabel);

    /**
     * The last step of the chain, which returns the manager rather than the builder.
     */
    VisxAdManager build();
}
