/*
 * Gathers device, app, consent, location and ad settings into a string map sent as ad targeting
 * parameters. buildTargetingParams first refreshes LocationHelper from the newest last-known
 * location, if fine-location permission is granted. It then copies settings from the
 * VisxAdSDKManager into this object's fields and derives the remaining values from the system,
 * shared preferences and display metrics. The fields and the map persist between calls, so each
 * build overwrites the previous values. appName and appStoreUrl must be set before a build to
 * replace the derived defaults.
 */
package com.zendelia.visx.sdk.util.targeting

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.util.Log
import android.webkit.WebView
import androidx.preference.PreferenceManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.util.ExpirationTimeoutUtil
import com.zendelia.visx.sdk.util.LocationHelper
import com.zendelia.visx.sdk.util.Util
import com.zendelia.visx.sdk.util.display.DisplayUtil

class VISXAdTargeting {
    companion object {
        var instance: VISXAdTargeting? = null
        var packageName = ""

        /**
         * A non-empty cached value is returned as is. Otherwise the name comes from PackageManager
         * on every call, because the result is not stored back. getPackageInfo can throw
         * NameNotFoundException.
         */
        fun getPackageName(context: Context): String {
            var packageName: String = Companion.packageName
            if (packageName.isEmpty()) {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageName = packageInfo.packageName ?: ""
            }
            return packageName
        }
    }

    /**
     * When left empty, the build derives a name from Util.getAppName.
     */
    var appName = ""
    /**
     * When left empty, the build uses a Play Store details URL for the package.
     */
    var appStoreUrl = ""

    /**
     * The map is reused across builds. Keys are overwritten on each call, and an "id5" entry from
     * an earlier call is removed when the stored value is later empty.
     */
    val targetingParams = HashMap<String, String>()

    var advertisingId = ""
    /**
     * These defaults apply only before the first build; each build reassigns them.
     */
    var doNotTrack = "1"
    var limitAdTracking = "0"
    var latitude = ""
    var longitude = ""
    var expirationSeconds = "900"

    /*
        -> 15 minutes = 900 seconds for the NORMAL ads
        -> 30 minutes = 1800 seconds for the INTERSTITIAL ads
     */
    fun buildTargetingParams(sdkManager: VisxAdSDKManager): HashMap<String, String> {

        // Get current location precise only if permission is granted, else skip getLocation block
        if (sdkManager.context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The shared LocationHelper flag follows the permission result of the latest build.
            LocationHelper.hasLocationPermission = true
            val locationManager =
                sdkManager.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val networkLocation =
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            // The fix with the later timestamp wins, and a tie goes to the network fix. With no
            // fix at all, LocationHelper keeps its earlier coordinates.
            if (gpsLocation != null && networkLocation != null) {
                if (gpsLocation.time > networkLocation.time)
                    LocationHelper.updateLocation(gpsLocation)
                else
                    LocationHelper.updateLocation(networkLocation)
            } else if (gpsLocation != null) {
                LocationHelper.updateLocation(gpsLocation)
            } else if (networkLocation != null) {
                LocationHelper.updateLocation(networkLocation)
            }
        } else {
            LocationHelper.hasLocationPermission = false
            Log.w("VISX_SDK --->", "Location Permission NOT Granted (SDK Check)")
        }

        // A null or empty userId falls back to a fixed all-zero identifier.
        advertisingId =
            sdkManager.userId.let { if (it.isNullOrEmpty()) "00000000-0000-0000-0000-000000000000" else it }
        // dnt is "0" only while isExpandable is set (ad tracking not limited), so a reused
        // instance goes back to "1" when it is not.
        doNotTrack = if (sdkManager.isExpandable) "0" else "1"
        limitAdTracking = if (sdkManager.limitAdTracking) "1" else "0"
        latitude = LocationHelper.latitude.toString()
        longitude = LocationHelper.longitude.toString()
        // Example: an interstitial gets "1800". This value is only used when ExpirationTimeoutUtil
        // reports -1.
        expirationSeconds = if (sdkManager.isInterstitial) "1800" else "900"

        // A WebView is constructed on every build just to read its default user-agent string.
        val ua = WebView(sdkManager.context).settings.userAgentString ?: ""
        val bi = getPackageName(sdkManager.context)
        var asu: String = appStoreUrl
        if (appStoreUrl.isEmpty()) {
            try {
                // If getPackageName throws, asu keeps the empty appStoreUrl.
                asu = "https://play.google.com/store/apps/details?id=" + getPackageName(sdkManager.context)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        val an: String
        if (appName.isNotEmpty()) {
            an = appName
        } else {
            // If no name is found, a fixed placeholder text is sent instead of an empty value.
            an = Util.getAppName(sdkManager.context) ?: "App name could not be acquired"
        }

        val packageInfo =
            sdkManager.context.packageManager?.getPackageInfo(sdkManager.context.packageName, 0)

        val app_ver = packageInfo?.versionName ?: ""

        var gdprApplies = "0"
        val defaultPreference = PreferenceManager.getDefaultSharedPreferences(sdkManager.context)
        try {
            // The consent value is tried as an int first. If that read throws, for example because
            // the key holds "1" as a string, it is read again as a string. If both reads fail, the
            // value is "0".
            gdprApplies = defaultPreference.getInt("IABTCF_gdprApplies", 0).toString()
            Log.d("VISX_SDK --->", "(consent) Retrieve SharedPreference for Key: IABTCF_gdprApplies, Value: " + gdprApplies + " (0: not set)")
        } catch (e: Exception) {
            Log.w("VISX_SDK --->", e.message.toString())
            try {
                gdprApplies = defaultPreference.getString("IABTCF_gdprApplies", "0") ?: "0"
                Log.d("VISX_SDK --->", "(consent) Retrieve SharedPreference for Key: IABTCF_gdprApplies, Value: " + gdprApplies + " (0: not set)")
            } catch (e: Exception) {
                gdprApplies = "0"
                Log.w("VISX_SDK --->", e.message.toString())
            }
        }

        // A missing TC string is sent as an empty value.
        val gdprConsent = defaultPreference.getString("IABTCF_TCString", "") ?: ""

        val wrapperType: String = "visx_sdk_android"
        val wrapperVersion: String = "null"
        val ip: String = ""
        // Without an Activity context the metrics keep their zero defaults.
        val evw: String = DisplayUtil.getRealDisplayMetrics(sdkManager.activity).widthPixels.toString()
        val evh: String = DisplayUtil.getRealDisplayMetrics(sdkManager.activity).heightPixels.toString()
        val pxratio: String = DisplayUtil.getRealDisplayMetrics(sdkManager.activity).density.toString()
        val remainingTime = ExpirationTimeoutUtil.defaultExpiration
        // Example: defaultExpiration 600 gives "600". A value of -1 gives expirationSeconds, "900"
        // or "1800".
        val exp: String = if (remainingTime != -1) remainingTime.toString() else expirationSeconds
        val omidpn: String = "Yoc"
        val omidpv: String = "1.4.13-Yoc"
        // ltype is "1" only when both coordinate strings are non-empty; otherwise it is "2".
        val ltype: String = if (latitude.isNotEmpty() && longitude.isNotEmpty()) "1" else "2"
        val edo: String = if (sdkManager.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "l" else "p"
        val schain: String = ""
        // Any failure reading the stored ID5 value counts as no value.
        val visxSharedID5: String = try {
            PreferenceManager.getDefaultSharedPreferences(sdkManager.context).getString("visxSharedID5", "") ?: ""
        } catch (e: Exception) {
            Log.w("VISX_SDK --->", e.message.toString())
            ""
        }

        targetingParams["ua"] = ua
        targetingParams["bi"] = bi
        targetingParams["asu"] = asu
        targetingParams["an"] = an
        targetingParams["ifa"] = advertisingId
        targetingParams["app_ver"] = app_ver

        targetingParams["gdpr_applies"] = gdprApplies
        targetingParams["gdpr_consent"] = gdprConsent

        targetingParams["wrapperType"] = wrapperType
        targetingParams["wrapperVersion"] = wrapperVersion
        targetingParams["wrapper_variant"] = "AAR"
        targetingParams["ip"] = ip
        targetingParams["evw"] = evw
        targetingParams["evh"] = evh
        targetingParams["pxratio"] = pxratio
        targetingParams["exp"] = exp               // expiration time in seconds
        targetingParams["lmt"] = limitAdTracking
        targetingParams["dnt"] = doNotTrack

        targetingParams["omidpn"] = omidpn
        targetingParams["omidpv"] = omidpv

        targetingParams["lat"] = latitude
        targetingParams["lon"] = longitude
        targetingParams["ltype"] = ltype

        // device orientation: landscape (l) or portrait (p)
        targetingParams["edo"] = edo

        targetingParams["schain"] = schain

        if (visxSharedID5.isNotEmpty()) {
            targetingParams["id5"] = visxSharedID5
        } else {
            targetingParams.remove("id5")
        }

        // The returned map is the instance field itself, so a later build changes a map the caller
        // may still hold.
        return targetingParams
    }
}
