package com.zendelia.visx.sdk.adview.viewability

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the last exposure of an ad view and the listeners told about each change of it.
 */
class ExposureChangeObservable {

    interface ExposureChangeListener {
        fun onExposureChanged(exposure: Double)
    }

    /**
     * NaN differs from every value, so the first exposure is always passed on.
     */
    var exposure = Double.NaN

    /**
     * The viewability thread walks this list while listeners may be added on another thread.
     */
    val exposureChangeListeners: MutableList<ExposureChangeListener> = CopyOnWriteArrayList()
}
