package com.zendelia.visx.sdk.util

import android.location.Location

/**
 * Last known device location, shared by targeting and mraid.getLocation().
 */
object LocationHelper {
    var hasLocationPermission = false
    var hasLocation = false

    // -999.9 means there is no fix yet.
    var latitude = -999.9
    var longitude = -999.9

    // MRAID location type 1: the location comes from the device's location services.
    var locationType = 1

    // Accuracy in metres.
    var accuracy = 0F
    private var fixTime = 0L

    /**
     * Seconds since the last fix was taken.
     */
    val lastFix: Long
        get() = (System.currentTimeMillis() - fixTime) / 1000

    fun updateLocation(location: Location) {
        latitude = location.latitude
        longitude = location.longitude
        accuracy = location.accuracy
        fixTime = location.time
        hasLocation = true
    }
}
