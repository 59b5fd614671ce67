package com.zendelia.visx.sdk

import android.app.Activity
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import com.zendelia.visx.sdk.adview.tracker.VisxCallbacks

/** The README's example: a host activity that shows a banner built in code and prints its callbacks. */
class ExampleActivity : Activity() {
    val callbacks = mutableListOf<String>()
    lateinit var banner: VisxAdManager

    private fun log(callback: String) {
        callbacks += callback
        println("VISX example: $callback")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = FrameLayout(this)
        setContentView(layout)
        banner = VisxAdManager.Builder()
            .context(this)
            .visxAdUnitID(intent.getStringExtra("auid") ?: "9001")
            .adSize(Size(320, 50))
            .callback(object : VisxCallbacks() {
                override fun onAdRequestStarted(visxAdManager: VisxAdManager) = log("onAdRequestStarted")
                override fun onAdResponseReceived(visxAdManager: VisxAdManager, price: Double, currency: String) = log("onAdResponseReceived")
                @Deprecated("- just a signal, no implementation in the SDK")
                override fun onAdLoadingStarted(visxAdManager: VisxAdManager) = log("onAdLoadingStarted")
                override fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String) = log("onAdLoadingFinished")
                override fun onAdLoadingFailed(visxAdManager: VisxAdManager, message: String, errorCode: Int, isFinal: Boolean) =
                    log("onAdLoadingFailed $errorCode")
            })
            .build()
        // The banner's container sits in a wrapper that also holds its labels; the wrapper goes in the layout.
        layout.addView(banner.adContainer.parent as View)
    }
}
