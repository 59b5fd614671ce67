/*
 * Collects facts about the app, creative, device, placement and user into one nested JSONObject,
 * with one sub-object per category. The sub-objects are created in init, so putValue can write
 * into them later. populate fills every category from a VisxAdSDKManager and its Context. putValue
 * logs any JSONException instead of throwing, so a failed write only loses that one value.
 */
package com.zendelia.visx.sdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.preference.PreferenceManager
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.mraid.orientation.OrientationHandler
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.util.JSONEnv.Category.APP
import com.zendelia.visx.sdk.util.JSONEnv.Category.CREATIVE
import com.zendelia.visx.sdk.util.JSONEnv.Category.DEVICE
import com.zendelia.visx.sdk.util.JSONEnv.Category.NONE
import com.zendelia.visx.sdk.util.JSONEnv.Category.PLACEMENT
import com.zendelia.visx.sdk.util.JSONEnv.Category.USER
import com.zendelia.visx.sdk.util.display.DisplayUtil
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class JSONEnv {
    /**
     * The shape after populate is, for example,
     * {"app":{"platform":…},"device":{"os":"Android",…},…}, plus any top-level keys written with
     * NONE.
     */
    var data: JSONObject = JSONObject()

    enum class Category(val value: String) {
        NONE("none"),
        APP("app"),
        CREATIVE("creative"),
        DEVICE("device"),
        PLACEMENT("placement"),
        USER("user")
    }

    /**
     * Without these objects, getJSONObject in putValue would throw, and the value would be dropped
     * with only a warning.
     */
    init {
        data.put(Category.APP.value, JSONObject())
        data.put(Category.CREATIVE.value, JSONObject())
        data.put(Category.DEVICE.value, JSONObject())
        data.put(Category.PLACEMENT.value, JSONObject())
        data.put(Category.USER.value, JSONObject())
    }

    companion object {
        /**
         * Reads the key that RemoteConfigHandler caches its response under.
         */
        fun hasStoredConfig(context: Context): Boolean {
            val data = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(RemoteConfigHandler.JSON_KEY, null)

            // An absent key or a stored empty string gives false.
            return data != null && data.length > 0
        }
    }

    fun putValue(category: Category, key: String, value: Any) {
        try {
            // NONE has no sub-object, so its values go directly into the root object.
            if (category == NONE) {
                data.put(key, value)
            } else {
                data.getJSONObject(category.value).put(key, value)
            }
        } catch (ex: JSONException) {
            VISXLog.logWarning("JSON_ENV.put() exception: ${ex.message}")
        }
    }

    fun put(category: Category, key: String, value: Any) = putValue(category, key, value)

    fun populate(manager: VisxAdSDKManager) {
        val context = manager.context

        putValue(APP, "platform", manager.platform)
        // True only once some non-empty remote config has been cached on this device.
        putValue(APP, "hasRemoteConfig", hasStoredConfig(context))
        putValue(APP, "appName", Util.getAppName(context) ?: "App name could not be acquired")
        // If the package name cannot be resolved, appVersion is the empty string.
        putValue(
            APP, "appVersion",
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                pInfo.versionName.toString()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
        )
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_ACTIVITIES
        )
        // ApplicationInfo.minSdkVersion exists only from API 24 (N) on; older systems, and a
        // missing applicationInfo, report 1.
        putValue(
            APP, "minTarget",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packageInfo.applicationInfo?.minSdkVersion?.toLong() ?: 1L
            } else 1L
        )
        putValue(CREATIVE, "placementType", manager.placementType)
        putValue(DEVICE, "os", "Android")
        putValue(DEVICE, "osVersion", Build.VERSION.RELEASE)
        putValue(DEVICE, "orientation", OrientationHandler.getOrientationName(context))
        // Width and height are stored as doubles taken from DisplayUtil's absolute size.
        putValue(DEVICE, "screenSize", JSONObject().apply {
            put("width", DisplayUtil.getAbsoluteSize(context).width.toDouble())
            put("height", DisplayUtil.getAbsoluteSize(context).height.toDouble())
        })
        putValue(DEVICE, "manufacturer", Build.MANUFACTURER)
        putValue(DEVICE, "model", Build.MODEL)
        // This is the default locale's language code, for example "en".
        putValue(DEVICE, "browserLanguage", Locale.getDefault().getLanguage())
        // This is the simple class name of the anchor view, or an empty string when there is none.
        putValue(PLACEMENT, "anchorViewType", manager.anchorView?.javaClass?.simpleName ?: "")
        putValue(PLACEMENT, "publisherSize", JSONObject().apply {
            put("width", manager.originalWidth)
            put("height", manager.originalHeight)
        })
        putValue(PLACEMENT, "isMediation", false)
        putValue(PLACEMENT, "auid", manager.adUnitId)
        putValue(USER, "idType", "aaid")
        // IABTCF_TCString is the IAB TCF consent key kept in default SharedPreferences; when it is
        // absent, the value is an empty string.
        putValue(
            USER, "consentString",
            PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "") ?: ""
        )
    }
}
