package com.zendelia.visx.sdk.adview.modal

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.zendelia.visx.sdk.VisxAdSDKManager

/**
 * Shows the landing page from the "url_key" extra in an in-app WebView. Back closes it, and the
 * ad that opened it hears onLandingPageClosed.
 */
class VisxLandingPageModal : AppCompatActivity() {

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url: String? = intent.extras?.getString("url_key")
        if (url == null) {
            Log.d("VISX_SDK --->", "VisxLandingPageModal onCreate failed. Url is null")
            finish()
            return
        }

        webView = WebView(this).apply {
            // Links on the page load in this view instead of leaving the app.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            loadUrl(url)
        }
        setContentView(webView)
    }

    override fun onDestroy() {
        webView?.destroy()
        // Leaving the page, not a recreation, is reported to the ad that opened it.
        if (isFinishing) {
            (VisxAdSDKManager.valueCache.remove("landingpage.key") as? VisxAdSDKManager)?.run {
                actionTracker.onLandingPageClosed()
                internalTracker.onLandingPageClosed()
            }
        }
        super.onDestroy()
    }
}
