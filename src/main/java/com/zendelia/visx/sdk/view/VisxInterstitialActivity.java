package com.zendelia.visx.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelia.visx.sdk.VisxAdSDKManager;
import com.zendelia.visx.sdk.adview.VisxAdViewContainer;

public class VisxInterstitialActivity extends Activity {

    public VisxAdViewContainer adViewContainer;

    public VisxAdViewContainer.ModalViewCallback modalViewCallback;

    /**
     * The outermost container.
     */
    public RelativeLayout contentLayout = null;

    public static Intent createIntent(@NonNull final Context context, @NonNull final String adUnitId) {
        final Intent intent = new Intent(context, VisxInterstitialActivity.class);
        // This key must match the one read in onCreate.
        intent.putExtra("ad_unit_id_key", adUnitId);
        // This flag lets the activity be started from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void dismiss() {
        if (adViewContainer != null) {
            adViewContainer.onDestroy();
        }

        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }

        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String adUnitId = getIntent().getExtras().getString("ad_unit_id_key");
        if (adUnitId == null) {
            Log.d("VISX_SDK", "VisxInterstitialActivity onCreate failed. AdUnitId is null");
            finish();
        }

        // Below Android R, the title feature must be requested before setContentView; from R on,
        // the status bar is hidden through the insets controller instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The container calls this callback to close the activity through dismiss.
        modalViewCallback = this::dismiss;

        // Take the container that was registered for this ad unit
        this.adViewContainer = VisxAdSDKManager.interstitialAdViewContainers.remove(adUnitId);
        // The map entry is removed, not just read, so each registered container is shown once; a
        // second launch for the same ad unit gets null and shows no ad.
        if (this.adViewContainer != null) {
            this.adViewContainer.setModalViewCallback(this.modalViewCallback);
            this.contentLayout = new RelativeLayout(this);
            this.contentLayout.addView(this.adViewContainer);
            this.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.setContentView(this.contentLayout);

            // This runs after setContentView, and the controller is still checked for null before
            // use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (adViewContainer != null) {
            adViewContainer.onDestroy();
        }

        if (this.contentLayout != null) {
            contentLayout.removeAllViews();
        }
        finish();
    }

}
