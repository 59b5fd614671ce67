/*
 * Declares what a VisxAdManager exposes: loading and rendering an ad, lifecycle calls (resume,
 * pause, stop), timed refresh, and access to its view container and action callback.
 */
package com.zendelia.visx.sdk;

import android.view.View;

import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer;
import com.zendelia.visx.sdk.adview.tracker.ActionTracker;

/**
 * Interface for the VisxAdManager.
 */
public interface VisxAdManagerInterface {
    void loadAd();
    void refresh(int minutes);
    void resume();
    void pause();
    void stop();

    void setVisxAdViewContainer(VisxAdViewContainer visxAdViewContainer);
    VisxAdViewContainer getVisxAdViewContainer();

    View getAdContainer();
    void setAdActionTracker(ActionTracker callback);

    String getSdKVersion();

    void renderAd();
    /**
     * The understitial and its mini variant are given as two separate views through these setters.
     */
    void setUnderstitial(View understitialAdContainer);
    void setUnderstitialMini(View understitialAdContainerMini);

    void updateUnderstitialPosition();
    void showModalInterstitial();
    
}
