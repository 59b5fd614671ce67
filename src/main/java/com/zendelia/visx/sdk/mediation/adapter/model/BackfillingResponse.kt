package com.zendelia.visx.sdk.mediation.adapter.model

/**
 * The parsed backfilling response; mediations is null when the response has no adapter.
 */
class BackfillingResponse(val mediations: MutableList<Mediation?>?)
