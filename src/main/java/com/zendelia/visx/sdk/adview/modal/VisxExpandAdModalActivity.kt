/*
 * Shows an ad container full screen while it is expanded, then puts it back where it came from.
 * onCreate takes the container out of VisxAdSDKManager.expandViews by the ad unit id in the
 * intent. It detaches the container from its parent, remembering whether that parent was a
 * VisxContainerWrapperView or another ViewGroup, and adds it to a new RelativeLayout root with a
 * translucent backdrop and a close button. Back press, the close button and the container's modal
 * callback all lead to closeModal, which restores the view through restoreAdView and finishes the
 * activity.
 */
package com.zendelia.visx.sdk.adview.modal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.zendelia.visx.sdk.R
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.container.VisxAdViewContainer
import com.zendelia.visx.sdk.adview.container.VisxContainerWrapperView

class VisxExpandAdModalActivity : AppCompatActivity() {

    /**
     * Null when no container was registered for the id; then only the close button is created, and
     * it is attached nowhere.
     */
    private var adContainer: VisxAdViewContainer? = null
    /**
     * At most one of containerWrapper and adParent is set, depending on the type of the
     * container's parent; restoreAdView re-adds the container into whichever one is set.
     */
    private var containerWrapper: VisxContainerWrapperView? = null
    private var adParent: ViewGroup? = null
    /**
     * Only initialised when a container was found, which is why restoreAdView checks isInitialized
     * before using it.
     */
    private lateinit var rootView: RelativeLayout
    private var modalCallback: VisxAdViewContainer.ModalViewCallback? = null
    private lateinit var closeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configure behaviour on back pressed
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeModal()
            }
        })

        val adUnitId: String? = intent.extras?.getString("ad_unit_id_key")

        if (adUnitId == null) {
            Log.d("VISX_SDK --->", "VisxExpandAdModalActivity onCreate failed. AdUnitId is null")
            finish()
            return
        }

        // Below API 30 fullscreen is set through the window flags
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // requestWindowFeature must run before setContentView, which only happens further
            // down.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        modalCallback = object : VisxAdViewContainer.ModalViewCallback {
            override fun onClosed() {
                closeModal()
            }
        }

        // remove rather than get, so a second start with the same id finds nothing while this
        // modal holds the container; a missing key yields null through the nullable cast.
        adContainer = VisxAdSDKManager.expandViews.remove(adUnitId) as VisxAdViewContainer?

        if (adContainer != null) {
            adContainer!!.modalViewCallback = modalCallback

            rootView = RelativeLayout(this)
            // A view can have only one parent, so the container is detached here before rootView
            // takes it, and the kind of parent is kept for the restore.
            val parent = adContainer!!.parent
            if (parent != null) {
                when(parent) {
                    is VisxContainerWrapperView -> containerWrapper = parent
                    else -> adParent = parent as ViewGroup
                }
                (parent as ViewGroup).removeView(adContainer)
            }

            setContentView(rootView)
            // From API 30 the status bar is hidden through the insets controller
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars())
            }
            if (adContainer != null) {
                rootView.addView(adContainer)
                rootView.setBackgroundColor(Color.parseColor("#33000000"))
            }
            adContainer?.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            rootView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The listener fires on every layout pass of the root, not just the first.
            addLayoutListener(rootView)
        }

        addCloseButton()
    }

    private fun addLayoutListener(layout: RelativeLayout) {
        layout.viewTreeObserver.addOnGlobalLayoutListener {
            // Pins the ad view back to y = 0 after each layout, so it stays at the top of the
            // container.
            resetContainerY(this)
        }
    }

    private fun addCloseButton() {

        closeButton = Button(this)
        closeButton.text = ""
        closeButton.background = getDrawable(R.drawable.ic_grey_close)
        closeButton.setOnClickListener {
            onCloseButtonClick(this)
        }

        // The button goes into the container rather than the root, so it travels with the
        // container and restoreAdView must remove it before handing the container back.
        adContainer?.addView(closeButton)

        // 24 dp in pixels; at a density of 3.0 this is 72 px.
        val buttonSize = 24 * resources.displayMetrics.density

        val layoutParams = RelativeLayout.LayoutParams(buttonSize.toInt(), buttonSize.toInt())

        // Index 0 is the view the container held before the button was appended; the button is
        // anchored to that view's top-right corner, and it gets these params only when such a
        // child exists.
        if (adContainer?.getChildAt(0) != null) {
            val adViewId: Int? = adContainer?.getChildAt(0)?.id
            adViewId?.let {
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, it)
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, it)
            }
            closeButton.layoutParams = layoutParams
        }
    }

    override fun onPause() {
        super.onPause()
        // Zero animations make the modal open and close without a transition.
        overridePendingTransition(0, 0)
    }

    private fun closeModal() {
        // runOnUiThread runs the restore at once on the UI thread; from another thread it posts
        // it.
        runOnUiThread { restoreAdView(this) }
        // A later notifyModalClosed() must not reach this finished modal.
        adContainer?.modalViewCallback = null
        finish()
    }

    companion object {

        fun start(context: Context, adUnitId: String) {
            val intent = createIntent(context, adUnitId)
            try {
                // With a context that is not an Activity, the start still happens, but the cast
                // throws; the exception is only logged and no transition override is applied.
                context.startActivity(intent)
                (context as Activity).overridePendingTransition(0, 0)
            } catch (e: Exception) {
                Log.d("VISX_SDK --->", "VisxExpandAdModalActivity start failed. ", e)
            }
        }

        fun createIntent(context: Context, adUnitId: String): Intent {
            val intent = Intent(context, VisxExpandAdModalActivity::class.java)
            intent.putExtra("ad_unit_id_key", adUnitId)
            // NEW_TASK lets the activity be started from a context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }


        private fun resetContainerY(activity: VisxExpandAdModalActivity) {

            activity.run {
                adContainer?.getChildAt(0)?.apply {
                    y = 0f
                }
            }
        }

        private fun onCloseButtonClick(activity: VisxExpandAdModalActivity) {
            activity.run {
                closeModal()
            }
        }

        /**
         * The order is: clear the root, let the container close its expanded state, remove the
         * close button, detach the container, then re-add it to its original wrapper or parent.
         */
        private fun restoreAdView(activity: VisxExpandAdModalActivity) {
            activity.run {
                if (this::rootView.isInitialized) {
                    rootView.removeAllViews()
                }
                adContainer?.apply {

                    onCloseExpandedAd()

                    adContainer!!.removeView(closeButton)

                    // Remove container from rootView
                    if (adContainer!!.parent != null) {
                        (adContainer!!.parent as ViewGroup).removeView(adContainer)
                    }
                    // Put the container back into its original wrapper
                    containerWrapper?.let {
                        // The insert position depends on the wrapper's children. With [A, B] the
                        // result is [A, container, B]. With a single child whose id is 10001, the
                        // container goes after it. With any other single child it goes before it,
                        // and in an empty wrapper it is simply added.
                        if (it.childCount > 0) {
                            if (it.childCount == 2) {
                                it.addView(this, 1)
                            }
                            else if (it.childCount == 1) {
                                if (it.getChildAt(0).id == 10001) {
                                    it.addView(this)
                                }
                                else {
                                    it.addView(this, 0)
                                }

                            }

                        }
                        else {
                            it.addView(this)
                        }
                    }

                    // If the original parent was neither a wrapper nor any ViewGroup, both fields
                    // are null and the container stays detached.
                    adParent?.addView(adContainer)
                }
            }
        }
    }
}
