/*
 * Moves the first child of an ad container so the ad stays placed against the bounds of a
 * scrollable RecyclerView or ScrollView while the content scrolls. attach builds a handler from
 * the scrollable view's visible rectangle, gives it to the container and registers a scroll
 * listener on the view; for a ScrollView, bindScrollView's listeners call applyEffect. applyEffect
 * picks a rule by type: MINI pins the ad to the top or bottom edge of the bounds unless the
 * container is fully visible, while STANDARD and UNIVERSAL keep it at viewTop. UNIVERSAL also
 * resizes the container once to the height of the bounds. update lets outside code reapply the
 * effect. The static maps hold one listener per container hash across all handlers, so several
 * containers can share one ScrollView.
 */
package com.zendelia.visx.sdk.adview.effect;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanorel.sdk.UnderstitialRecyclerListener;
import com.zendelia.visx.sdk.VisxAdSDKManager;
import com.zendelia.visx.sdk.adview.VisxAppCompatScrollView;
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer;
import com.zendelia.visx.sdk.util.display.DisplayUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The type Understitial handler.
 */
public final class UnderstitialHandler {
    /**
     * The View top.
     */
    public int viewTop;
    /**
     * The View bottom.
     */
    public int viewBottom;
    /**
     * The Ad view container.
     */
    public VisxAdViewContainer adViewContainer;
    /**
     * Set only by bindScrollView on API 23+ when scrolling is not ignored; disableUndestitalEffect
     * checks it before removing this container from scrollChangeListeners.
     */
    public View.OnScrollChangeListener scrollChangeListener;
    /**
     * Set by attach for a RecyclerView; disableUndestitalEffect removes this same instance from
     * the view.
     */
    public RecyclerView.OnScrollListener recyclerScrollListener;
    /**
     * Set on APIs below 23 for a VisxAppCompatScrollView; disableUndestitalEffect checks it before
     * clearing the view's listener.
     */
    public VisxAppCompatScrollView.OnScrollChangeListener appCompatScrollListener;
    /**
     * Set on APIs below 23 for a plain ScrollView; this instance is kept because
     * removeOnScrollChangedListener needs the same object that was added.
     */
    public ViewTreeObserver.OnScrollChangedListener legacyScrollListener;
    public UnderstitialType understitialType;
    /**
     * When true on API 23+, bindScrollView registers no ScrollView listener; it has no effect on
     * RecyclerViews or on older APIs.
     */
    public boolean ignoreScroll;
    /**
     * Makes the UNIVERSAL resize in updateAdPosition happen only on its first call for this
     * handler.
     */
    public boolean hasResized = false;

    /**
     * These maps are static and shared by every handler, keyed by the container's hashCode.
     * Attaching the same container again replaces its earlier listener; disabling removes it.
     */
    public static final Map<Integer, RecyclerView.OnScrollListener> recyclerListeners = new HashMap<>();
    public static final Map<Integer, View.OnScrollChangeListener> scrollChangeListeners = new HashMap<>();

    /**
     * The enum Understitial type.
     */
    public enum UnderstitialType {
        /**
         * Standard understitial type.
         */
        STANDARD,
        /**
         * Mini understitial type.
         */
        MINI,
        /**
         * Universal understitial type.
         */
        UNIVERSAL
    }

    /**
     * Attaches an understitial handler to the container and registers scroll listeners on the
     * scrollable view element, which must be a RecyclerView with a LinearLayoutManager or a ScrollView.
     */
    public static void attach(VisxAdViewContainer adViewContainer, View viewElement, UnderstitialType type, boolean ignoreScrolling) throws RuntimeException {
        // Null input fails before a handler is created, so the container keeps whatever handler it
        // had.
        if (adViewContainer == null || viewElement == null) {
            Log.e("Error", "setUnderstitial() Some required property is null");
            throw new RuntimeException("Some required properties (context, visxAdViewContainer, viewElement or adCellLayout) have null value");
        }

        UnderstitialHandler understitialHandler = new UnderstitialHandler(adViewContainer, viewElement, type, ignoreScrolling);
        // The container gets the new handler before the view type is checked, so an unsupported
        // view or layout manager throws after the container already holds it.
        adViewContainer.setUnderstitialHandler(understitialHandler);

        if (viewElement instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) viewElement;
            if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                Log.e("RecyclerType", "Unhandled LayoutManager");
                throw new RuntimeException("Unhandled LayoutManager. Layout manager need to be of type LinearLayoutManager");
            }

            understitialHandler.recyclerScrollListener = new UnderstitialRecyclerListener(understitialHandler);
            // A listener left from an earlier attach of this container is replaced, and only this
            // container's listener is added to the RecyclerView.
            RecyclerView.OnScrollListener previous = recyclerListeners.put(understitialHandler.adViewContainer.hashCode(), understitialHandler.recyclerScrollListener);
            // The previous listener is removed only from this RecyclerView; if the earlier attach
            // used a different RecyclerView, it stays registered there.
            if (previous != null) {
                recyclerView.removeOnScrollListener(previous);
            }
            recyclerView.addOnScrollListener(understitialHandler.recyclerScrollListener);
        } else if (viewElement instanceof ScrollView) {
            understitialHandler.bindScrollView((ScrollView) viewElement);
        } else {
            Log.e("ViewType", "Unsupported View Type");
            throw new RuntimeException("Unsupported view type element. The supported type are RecyclerView and ScrollView. Please select one of these");
        }
    }

    /**
     * Applies the current effect of the handler on the manager's container again, for example
     * after the container was resized. Does nothing while no handler is attached.
     */
    public static void update(VisxAdSDKManager manager) {
        // getAdContainer() must not return null; only a missing handler is tolerated.
        UnderstitialHandler handler = manager.getAdContainer().getUnderstitialHandler();
        if (handler != null) {
            handler.applyEffect(handler.understitialType);
        }
    }

    /**
     * Disables undestital effect for specified AdView in case it need to be removed.
     *
     * @param viewElement view element passed to the handler earlier.
     */
    public void disableUndestitalEffect(View viewElement) {
        // The branch follows viewElement's type, so it must be the view given to attach for the
        // stored listener fields to match.
        if (viewElement instanceof RecyclerView) {
            if (this.recyclerScrollListener != null) {
                ((RecyclerView) viewElement).removeOnScrollListener(recyclerScrollListener);
                // The map entry is dropped by container hash, whichever listener it holds at that
                // moment.
                recyclerListeners.remove(adViewContainer.hashCode());
            }
        } else if (viewElement instanceof ScrollView) {
            // Uses the same API split as bindScrollView, so the listener field checked here is the
            // one that was set there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (scrollChangeListener != null) {
                    // Only this container leaves the shared dispatcher; it is cleared once no
                    // container is left in it.
                    scrollChangeListeners.remove(adViewContainer.hashCode());
                    if (scrollChangeListeners.isEmpty()) {
                        viewElement.setOnScrollChangeListener(null);
                    }
                }
            } else {
                if (viewElement instanceof VisxAppCompatScrollView) {
                    if (appCompatScrollListener != null) {
                        ((VisxAppCompatScrollView) viewElement).setAppCompatOnScrollChangeListener(null);
                    }
                } else {
                    if (legacyScrollListener != null) {
                        viewElement.getViewTreeObserver().removeOnScrollChangedListener(legacyScrollListener);
                    }
                }
            }
        } else {
            Log.e("ViewType", "Unsupported View Type");
            throw new RuntimeException("Unsupported view type element. The supported type are RecyclerView and ScrollView. Please select one of these");
        }
    }

    /**
     * viewTop and viewBottom become the edges that every effect positions the ad against; nothing
     * is registered here, so a handler built directly has no listener until attach or
     * bindScrollView runs.
     */
    public UnderstitialHandler(VisxAdViewContainer visxAdViewContainer, View viewElement, UnderstitialType type, boolean ignoreScrolling) {
        // The bounds are captured here. Later moves or resizes of the scrollable view update
        // viewTop or viewBottom only through DynamicUIListener.
        Rect viewPortion = DisplayUtil.INSTANCE.getVisibleRect(viewElement);
        this.viewTop = viewPortion.top;
        this.viewBottom = viewPortion.bottom;
        this.adViewContainer = visxAdViewContainer;
        this.understitialType = type;
        this.ignoreScroll = ignoreScrolling;

    }

    /**
     * On API 23+ this replaces any OnScrollChangeListener the ScrollView had with a dispatcher
     * that calls every entry of the static map, whatever ScrollView that entry's container was
     * attached to.
     */
    public final void bindScrollView(ScrollView scrollView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ignoreScroll) {
                // Ignores the scroll arguments and reapplies the effect with the handler's current
                // type.
                scrollChangeListener = (view, scrollX, scrollY, oldScrollX, oldScrollY) -> applyEffect(understitialType);
                scrollChangeListeners.put(adViewContainer.hashCode(), scrollChangeListener);
                scrollView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    for (Map.Entry<Integer, View.OnScrollChangeListener> scrollListener : scrollChangeListeners.entrySet()) {
                        scrollListener.getValue().onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY);
                    }
                });
            }
        } else {
            if (scrollView instanceof VisxAppCompatScrollView) {
                appCompatScrollListener = (view, scrollX, scrollY, oldScrollX, oldScrollY) -> applyEffect(understitialType);
                ((VisxAppCompatScrollView) scrollView).setAppCompatOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> applyEffect(understitialType));
            } else {
                // A ViewTreeObserver scroll callback fires for scrolling anywhere in the view
                // tree, not only in this ScrollView.
                legacyScrollListener = () -> applyEffect(understitialType);
                scrollView.getViewTreeObserver().addOnScrollChangedListener(legacyScrollListener);
            }
        }
    }

    /**
     * Every branch works from viewTop, viewBottom and the container's current window position, so
     * apart from the one-time UNIVERSAL resize, repeated calls at the same scroll position give
     * the same result.
     */
    public final void applyEffect(UnderstitialType type) {
        switch (type) {
            case MINI:
                boolean isAdValid = adViewContainer != null && adViewContainer.getChildAt(0) != null;
                if (isAdValid) {
                    View adView = adViewContainer.getChildAt(0);
                    int[] location = new int[2];
                    // location[1] is the container's top in window coordinates, and setY on the
                    // child is relative to the container, so a y of -offset + viewTop puts the
                    // child's top at viewTop in the window.
                    adViewContainer.getLocationInWindow(location);
                    int offset = location[1];
                    //Calculate if ad is in visible area
                    double actualAdViewVisibleAreaPercentage = 0;
                    Rect actualVisibleArea = new Rect();
                    boolean globalVisibleOk = adViewContainer.getGlobalVisibleRect(actualVisibleArea);
                    if (globalVisibleOk) {
                        // The container's visible area is divided by the child's full area: a
                        // 300×250 child with 300×125 visible gives 50. If getGlobalVisibleRect
                        // returns false, the value stays 0.
                        double actualVisibleAreaD = actualVisibleArea.height() * actualVisibleArea.width();
                        double maximumAdViewVisibleAreaD = adView.getHeight() * adView.getWidth();
                        actualAdViewVisibleAreaPercentage = (actualVisibleAreaD / maximumAdViewVisibleAreaD) * 100;
                    }

                    // Example with viewTop 100, viewBottom 900 and child height 250, when not
                    // fully visible: offset 50 gives y 50, so the top sits at window y 100. Offset
                    // 600 gives y = -600 + 900 - 250 = 50, so the bottom meets viewBottom.
                    if (actualAdViewVisibleAreaPercentage >= 100) {
                        adView.setY(0);
                    } else if (offset - viewTop < 0) {
                        adView.setY(-offset + viewTop);
                    } else if (offset <= viewBottom) {
                        float adOffset = -offset + viewBottom - adView.getHeight();
                        adView.setY(adOffset);
                    }
                } else {
                    Log.e("Error", "AdView OR Child in AdView is NULL");
                }
                break;
            case STANDARD:
                updateAdPosition(false);
                break;
            case UNIVERSAL:
                updateAdPosition(true);
                break;
        }
    }

    public final void updateAdPosition(boolean resizeAdViewContainer) {
        boolean isAdValid = adViewContainer != null && adViewContainer.getChildAt(0) != null;
        if (isAdValid) {
            int[] location = new int[2];
            adViewContainer.getLocationInWindow(location);
            // hasResized is set before the layout change, so later calls only reposition the
            // child.
            if (resizeAdViewContainer && !hasResized) {
                //Resize the container once to the height of the scrollable view's area
                hasResized = true;
                // Example: viewTop 120 and viewBottom 1800 give a container height of 1680 pixels.
                int modalRectHeight = viewBottom - viewTop;
                // getLayoutParams() must be non-null here, or this line throws.
                adViewContainer.getLayoutParams().width = RecyclerView.LayoutParams.MATCH_PARENT;
                adViewContainer.getLayoutParams().height = modalRectHeight;
                adViewContainer.requestLayout();
            }
            // The child is moved, not the container: with the container at window y 500 and
            // viewTop 100, the child gets y -400, so it shows at window y 100 as the container
            // scrolls.
            adViewContainer.getChildAt(0).setY(-location[1] + viewTop);
            Log.i("under--->", " " + (-location[1] + viewTop) + " location in window: " + location[1]);
        } else {
            Log.e("Error", "AdView OR Child in AdView is NULL");
        }
    }
}
