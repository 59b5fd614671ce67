/*
 * Requests the site's remote configuration over HTTP when it is constructed. It caches the
 * response in default SharedPreferences together with a timestamp and a random value, and answers
 * feature lookups for each ad unit from that cached copy. onResponseReceivedListener writes the
 * cache only when nothing is stored yet or the stored copy is older than DEFAULT_EXPIRATION_HOUR
 * hours; in every other case the fresh response is dropped. getFeatureItems parses the stored JSON
 * again through ConfigResponseMapper and ConfigValidator on each call. checkDeliveryDisabled
 * answers false until the companion's instance is assigned.
 */
package com.zendelia.visx.sdk.remote_config

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Patterns
import androidx.preference.PreferenceManager
import com.zendelia.visx.sdk.connection.HttpConnection
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.remote_config.model.ParametersItem
import com.zendelia.visx.sdk.remote_config.validator.ConfigValidator
import com.zendelia.visx.sdk.remote_config.validator.ConfigValidatorUtil
import java.util.Random
import java.util.regex.Pattern

class RemoteConfigHandler(context: Context, siteId: String) : HttpConnection.ConfigResponseListener {

    val siteId: String
    val context: Context

    init {
        this.context = context
        this.siteId = siteId
        // The request is only enqueued here; the cache is written later, when HttpConnection calls
        // back onResponseReceivedListener.
        fetchRemoteConfig()
    }

    fun getFeatureItems(adUnitId: String, featureClass: String): ArrayList<ParametersItem> {
        // Before anything is cached, this yields the NOT_STORED marker, which is not a JSON
        // object, so parsing fails, remoteConfig is null and the method returns an empty list.
        val json: String = readPreference(JSON_KEY) ?: ""
        val configResponseMapper = ConfigResponseMapper(context, json)
        val validator = ConfigValidator(configResponseMapper.remoteConfig, context)
        validator.validItems = ArrayList()
        // Site-wide configurations first, then the ad unit's own; only parameters that fit their
        // declared type are kept.
        for (config in validator.configurationList) {
            if (config?.featureClass == featureClass) validator.validItems.addAll(config.parameters.filter { ConfigValidatorUtil.validate(it) })
        }
        // Site-wide items are added before the ad unit's own. Because checkDeliveryDisabled
        // returns the first matching "disable" entry, a site-wide value takes precedence over an
        // ad-unit value.
        if (validator.configsByAdUnit[adUnitId] != null && validator.configsByAdUnit.containsKey(adUnitId)) {
            for (config in checkNotNull(validator.configsByAdUnit[adUnitId])) {
                if (config?.featureClass == featureClass) validator.validItems.addAll(config.parameters.filter { ConfigValidatorUtil.validate(it) })
            }
        }
        return validator.validItems
    }

    /**
     * A null response is cached as an empty string, which JSONEnv.hasStoredConfig then reports as
     * no config.
     */
    override fun onResponseReceivedListener(response: String?) {
        val json: String = response ?: ""
        val jsonStored = readPreference(JSON_KEY)

        // First response ever: cache it unconditionally, together with a fresh random value and
        // the current time.
        if (jsonStored == NOT_STORED) {
            // nextInt(101) gives 0 to 100, so the stored value runs from "0.0" to "1.0" in steps
            // of 0.01; for example, 37 becomes "0.37".
            val randomProbability: String = (Random().nextInt(101) / 100.0).toString()

            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(RANDOM_PROBABILITY_KEY, randomProbability)
                .apply()
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(JSON_KEY, json)
                .apply()

            val timestamp: String = System.currentTimeMillis().toString()
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(TIMESTAMP_KEY, timestamp)
                .apply()
            return
        }

        val timestampStr = readPreference(TIMESTAMP_KEY)
        // Age of the cache in whole hours, truncated. A timestamp stored 7 hours ago gives
        // 25,200,000 / 1000 / 60 / 60 = 7, which is greater than 6 and triggers a refresh. An
        // empty timestamp gives DEFAULT_HOUR (-1), which never exceeds the limit, so the cache is
        // kept.
        val hoursDiff = if (timestampStr == null || timestampStr.isEmpty()
        ) {
            DEFAULT_HOUR
        } else {
            val previousTimestamp = timestampStr.toLong()
            ((System.currentTimeMillis() - previousTimestamp) / 1000 / 60 / 60).toInt()
        }

        // The comparison is strictly greater: at exactly 6 hours the cached copy is still kept.
        if (hoursDiff > DEFAULT_EXPIRATION_HOUR) {
            val randomProbability: String = (Random().nextInt(101) / 100.0).toString()

            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(RANDOM_PROBABILITY_KEY, randomProbability)
                .apply()
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(JSON_KEY, json)
                .apply()

            val timestamp: String = System.currentTimeMillis().toString()
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(TIMESTAMP_KEY, timestamp)
                .apply()
            return
        }

        // The cache is fresh, so the newly received response is discarded rather than stored.
        Log.i(TAG, "RemoteConfig -> Config not expired")
    }

    /**
     * An empty siteId or a URL that fails Android's WEB_URL pattern only logs a warning, and no
     * request is made.
     */
    fun fetchRemoteConfig() {
        if (siteId.isNotEmpty()) {
            val url: String = BASE_URL + siteId
            val urlValidationRegex: Pattern = Patterns.WEB_URL
            if (urlValidationRegex.matcher(url).matches()) {
                val httpConnection = HttpConnection(Handler(Looper.getMainLooper()))
                httpConnection.configMode = true
                httpConnection.configListener = this
                httpConnection.enqueue(HttpConnection.HttpMethod.GET, url, null)
            } else {
                VISXLog.logWarning(ERROR_MSG_URL + siteId)
            }
        } else {
            Log.w(TAG, ERROR_MSG_SITE_ID)
        }
    }

    /**
     * An absent key returns NOT_STORED; onResponseReceivedListener compares against this marker to
     * detect the first run.
     */
    fun readPreference(key: String): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, NOT_STORED)
    }

    companion object {
        private const val BASE_URL: String = "https://config.adsdk.example/site_session?sid="
        private const val FEATURE_DELIVERY: String = "delivery"
        private val TAG: String = "VISX_SDK --->"
        /**
         * checkDeliveryDisabled reports false while this is null.
         */
        var instance: RemoteConfigHandler? = null

        /**
         * Ad units built so far, whether or not the stored config has entries for them.
         */
        val adUnitIds: MutableSet<String> = HashSet()
        /**
         * Cache lifetime in hours. It is public and mutable, so changing it affects the next
         * expiry check.
         */
        var DEFAULT_EXPIRATION_HOUR = 6
        /**
         * Sentinel hour count used when no timestamp is stored; being negative, it never counts as
         * expired.
         */
        private var DEFAULT_HOUR = -1
        private val ERROR_MSG_URL: String = "Remote configuration is not setup. URL not valid: $BASE_URL"
        private val ERROR_MSG_SITE_ID: String = "Remote configuration is not setup. Site ID not valid"
        private val NOT_STORED: String = "not.stored"
        val RANDOM_PROBABILITY_KEY: String = "random.probability.shared.pref.key"
        val TIMESTAMP_KEY: String = "timestamp.shared.pref.key"
        /**
         * JSONEnv.hasStoredConfig reads this same key to report whether a config has been cached.
         */
        val JSON_KEY: String = "json.shared.pref.key"

        /**
         * Null and empty ids are ignored, and the set drops duplicates.
         */
        fun registerAdUnit(adUnitId: String?) {
            if (!adUnitId.isNullOrEmpty()) adUnitIds.add(adUnitId)
        }

        /**
         * True when the delivery configuration of the ad unit has a Boolean "disable" set to true.
         */
        fun checkDeliveryDisabled(adUnitId: String): Boolean {
            if (instance != null) {
                // Each call re-reads and re-parses the cached JSON.
                val adUnitsItems = instance!!.getFeatureItems(adUnitId, FEATURE_DELIVERY)
                if (adUnitsItems.isNotEmpty()) {
                    for (parameter in adUnitsItems) {
                        // The type must be exactly "Boolean"; the first matching entry decides the
                        // result, and any later ones are ignored.
                        if (parameter.key == "disable" && parameter.type == "Boolean") {
                            return ConfigValidatorUtil.parseBooleanValue(parameter.value)
                        }
                    }
                }
            }
            return false
        }
    }
}
