/*
 * A ScrollView that forwards each scroll position change to one optional listener through its own
 * OnScrollChangeListener interface. Setting a listener replaces the previous one, and setting null
 * stops forwarding.
 */
package com.zendelia.visx.sdk.adview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

internal class VisxAppCompatScrollView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : ScrollView(context, attrs, defStyleAttr) {
    private var scrollChangeListener: OnScrollChangeListener? = null

    fun setAppCompatOnScrollChangeListener(changeListener: OnScrollChangeListener?) {
        scrollChangeListener = changeListener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Runs after super, so the listener sees the scroll change already handled by ScrollView.
        scrollChangeListener?.onScrollChange(this, l, t, oldl, oldt)
    }


    public interface OnScrollChangeListener {
        public fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }
}
