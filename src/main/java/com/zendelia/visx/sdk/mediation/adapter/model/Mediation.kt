package com.zendelia.visx.sdk.mediation.adapter.model

/**
 * One adapter entry of the backfilling response. The adapter class is packageName + "." +
 * className; parameters are handed to its loadAd.
 */
data class Mediation(
    val className: String?,
    val packageName: String?,
    val parameters: MutableMap<String, String>?
)
