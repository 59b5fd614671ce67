package com.zendelia.visx.sdk.mediation.adapter

import android.content.Context
import com.zendelia.visx.sdk.mediation.VISXMediationEventListener

/**
 * Adapter for a mediation SDK, instantiated by class name from the backfilling response
 */
interface VisxMediationAdapter {
    /**
     * Implementations need a no-argument constructor, since the handler creates them with
     * newInstance.
     */
    fun loadAd(targetingParams: Map<String, String>?, context: Context, eventListener: VISXMediationEventListener?)
    fun show()
    fun destroy()
}
