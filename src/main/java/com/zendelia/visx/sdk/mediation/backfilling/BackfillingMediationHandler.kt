/*
 * Runs a waterfall of mediation adapters from one backfilling response. Construction reads the
 * remote config, and unless it disables mediation, keeps only those entries whose class loads,
 * implements VisxMediationAdapter and has a working no-argument constructor. initMediation then
 * starts the entry at currentIndex and passes it the single shared event listener. When that
 * adapter calls mediationFailWithNoAd, the listener increments currentIndex and calls
 * initMediation again, so the adapters are tried in response order until the list runs out and a
 * no-ad failure is reported.
 */
package com.zendelia.visx.sdk.mediation.backfilling

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.adview.tracker.ActionTracker
import com.zendelia.visx.sdk.adview.tracker.InternalActionTrackerImpl
import com.zendelia.visx.sdk.adview.tracker.VisxError
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import com.zendelia.visx.sdk.mediation.VISXMediationEventListener
import com.zendelia.visx.sdk.mediation.adapter.VisxMediationAdapter
import com.zendelia.visx.sdk.mediation.adapter.model.BackfillingResponse
import com.zendelia.visx.sdk.mediation.adapter.model.Mediation
import com.zendelia.visx.sdk.remote_config.RemoteConfigHandler
import com.zendelia.visx.sdk.remote_config.model.ParametersItem
import com.zendelia.visx.sdk.remote_config.validator.ConfigValidatorUtil
import com.zendelia.visx.sdk.util.targeting.VISXAdTargeting
import org.json.JSONException

/**
 * Construction does the work: init checks the remote config, then starts the first adapter of
 * this response.
 */
class BackfillingMediationHandler(private val backfillingResponse: BackfillingResponse, internal val adSdkManager: VisxAdSDKManager, private val internalActionTracker: InternalActionTrackerImpl, private val actionTracker: ActionTracker) {

    /**
     * Filled only by validateMediations during construction, in response order, with nulls left
     * out. A class listed twice is kept twice and tried twice.
     */
    private val validMediations: MutableList<Mediation?> = ArrayList()
    /**
     * The same listener goes to every adapter this handler starts.
     */
    private var eventListener: VISXMediationEventListener = VISXMediationEventListener(internalActionTracker, actionTracker, adSdkManager)

    /**
     * Replaced by each successful start in initMediation; only the most recent adapter is held.
     */
    private var adapter: VisxMediationAdapter? = null

    /**
     * Position in this response's valid adapters; each handler walks its own from the first one.
     * It is reset to 0 when it runs past the valid adapters.
     */
    internal var currentIndex = 0

    companion object {
        /**
         * Example: {"mediation":[]} gives a null list and returns true, and {"mediation":[1]}
         * gives an empty list because the parser skips the bad element, so it also returns true.
         * The manager must be non-null whenever parsing can fail, because the catch uses !! on it.
         */
        fun isFallbackEmpty(adSdkManager: VisxAdSDKManager?, fallback: String): Boolean {
            return try {
                val response = BackfillingResponseParser.parseResponse(fallback)
                if (fallback == "{}") {
                    return true
                }
                response.mediations == null || response.mediations.isEmpty()

            } catch (e: JSONException) {
                e.printStackTrace()
                VISXLog.log(
                    LogType.CONSOLE_REMOTE_LOGGING,
                    "BackfillingMediationHandler",
                    e.message ?: "",
                    VisxLogLevel.WARNING,
                    "isFallbackEmpty()",
                    adSdkManager!!
                    )
                true
            }
        }

        /**
         * Example: "com.ads" and "Adapter" give "com.ads.Adapter". If either part is null or empty
         * the result is "", and that entry then fails to load.
         */
        private fun buildClassName(classPackage: String?, className: String?): String {
            return if (!classPackage.isNullOrEmpty() && !className.isNullOrEmpty()) {
                "$classPackage.$className"
            } else {
                VISXLog.logWarning("Class package and/or className null or empty | classPackage value: $classPackage className value: $className")
                ""
            }
        }
    }

    init {
        // Runs first, so with a disabling entry no adapter class is loaded and no ad is reported.
        if (validateRemoteConfig()) loadMediations(adSdkManager.context) else initMediation(adSdkManager.context)
    }

    // Checks the remote config entries of this ad unit for the mediation parameters
    private fun validateRemoteConfig(): Boolean {
        // With no config handler, or no mediation entries for this ad unit, mediation stays
        // enabled.
        val remoteConfigHandler = RemoteConfigHandler.instance
        if (remoteConfigHandler != null) {
            val remoteConfigItems: List<ParametersItem>? = remoteConfigHandler.getFeatureItems(adSdkManager.adUnitId, "mediation")
            if (remoteConfigItems != null && remoteConfigItems.isNotEmpty()) {
                for (remoteConfigItem in remoteConfigItems) {
                    // A Boolean "disable" entry set to true turns mediation off for this ad unit.
                    if (remoteConfigItem.key == "disable" && remoteConfigItem.type == "Boolean") {
                        // The first matching entry decides and later ones are ignored. A value
                        // that parses as true returns false, so mediation is disabled.
                        return !ConfigValidatorUtil.parseBooleanValue(remoteConfigItem.value)
                    }
                }
            }
        }
        return true
    }

    private fun loadMediations(context: Context) {
        // Entries added before an exception are kept, and initMediation runs anyway.
        try {
            // A null list leaves validMediations empty, so the next step reports no ad.
            backfillingResponse.mediations?.let { validateMediations(it) }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e("VISX_SDK --->", "BackfillingResponse parsing issue: ", ex)
        }
        initMediation(context)
    }

    private fun validateMediations(mediations: List<Mediation?>) {
        var isMediationValid: Boolean
        // Indexes are used so that the position of a null entry can be logged.
        for (i in mediations.indices) {
            if (mediations[i] != null) {
                val className: String = buildClassName(mediations[i]?.packageName, mediations[i]?.className)
                isMediationValid = isClassFound(className)
                if (isMediationValid) {
                    validMediations.add(mediations[i])
                } else {
                    VISXLog.logWarning("Class for package: ${mediations[i]?.packageName} with className ${mediations[i]?.className} not found")
                }
            } else {
                VISXLog.logWarning("Mediation Adapter in Mediation List on position $i is NULL")
            }
        }
    }

    private fun isClassFound(className: String): Boolean {
        var isClassFound = false
        try {
            // A class that is not an adapter gives null and counts as not found. The throwaway
            // instance proves that a no-argument constructor works. Failures here are only logged:
            // a later adapter may still load, and initMediation reports an empty waterfall.
            val clazz = loadAdapterClass(className)
            if (clazz != null) {
                // An exception thrown by the constructor, other than the three caught below, goes
                // up to loadMediations. Its catch then stops validation of the remaining entries.
                clazz.newInstance()
                isClassFound = true
            }
            return isClassFound
        } catch (e: InstantiationException) {
            VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "BackfillingMediationHandler", " InstantiationException: $e", VisxLogLevel.WARNING, "isClassFound()", adSdkManager)
        } catch (e: IllegalAccessException) {
            VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "BackfillingMediationHandler", " IllegalAccessException: $e", VisxLogLevel.WARNING, "isClassFound()", adSdkManager)
        } catch (e: ClassNotFoundException) {
            VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "BackfillingMediationHandler", " ClassNotFoundException: $e", VisxLogLevel.WARNING, "isClassFound()", adSdkManager)
        }
        return isClassFound
    }

    // Loads the class without running its initializers and only returns it if it is a mediation adapter
    private fun loadAdapterClass(className: String): Class<*>? {
        // Passing false delays the class's static initialization until newInstance runs.
        val clazz = Class.forName(className, false, BackfillingMediationHandler::class.java.classLoader)
        return if (VisxMediationAdapter::class.java.isAssignableFrom(clazz)) clazz else null
    }

    /**
     * Called once from init and again by the listener after each increment. Example with two valid
     * entries: index 0 starts the first one, a failure moves to index 1 and the second one, and a
     * further failure makes index 2. Since 2 is not less than the size 2, the index is reset to 0
     * and no ad is reported. A later call would start again from the first entry.
     */
    fun initMediation(context: Context) {
        var mediation: Mediation? = null
        if (validMediations.size > currentIndex) {
            mediation = validMediations[currentIndex]
        } else {
            currentIndex = 0
        }
        if (mediation != null) {
            try {
                mediation.className?.let {
                    VISXLog.log(LogType.REMOTE_LOGGING, "BackfillingMediationHandler", it, VisxLogLevel.DEBUG, "initMediation()", adSdkManager)
                }
                val clazz: Class<*>? = loadAdapterClass(buildClassName(mediation.packageName, mediation.className))
                // A fresh instance is made here; the one created during validation was not kept.
                val instance: Any? = clazz?.newInstance()
                if (instance is VisxMediationAdapter) {
                    addWrapperParams(mediation)
                    this.adapter = instance
                    // A null parameter map is passed as null and gets no wrapper keys. Other
                    // exceptions are not caught here, so they reach init, and then the
                    // constructor, or reach the listener.
                    adapter?.loadAd(mediation.parameters, context, eventListener)
                } else {
                    reportClassNotFound()
                }
            } catch (e: InstantiationException) {
                // None of these catches advance currentIndex, so the next adapter is not tried
                // from here.
                reportLoadError(" InstantiationException: $e", "initMediation()")
            } catch (e: IllegalAccessException) {
                reportLoadError(" IllegalAccessException: $e", "initMediation()")
            } catch (e: ClassNotFoundException) {
                reportLoadError(" ClassNotFoundException: $e", "initMediation()")
            }
        } else {
            internalActionTracker.onAdLoadingFailed(adSdkManager, "VIS.X: Mediation was activated, but there is no ad to show.",
                VisxError.MEDIATION_NO_AD.code, true)
            VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "BackfillingMediationHandler", "VIS.X: Mediation was activated, but there is no ad to show.",
                VisxLogLevel.DEBUG,
                "initMediation()", adSdkManager)
        }
    }

    /**
     * The keys are written into the map that adSdkManager.targetingParams returns, then merged
     * into the entry's own parameters. Example: a response parameter "auid":"x" is replaced by the
     * ad unit id. A null parameter map is left unchanged.
     */
    private fun addWrapperParams(mediation: Mediation) {
        mediation.parameters?.let {
            val adTargetingParams = adSdkManager.targetingParams
            adTargetingParams["wrapperType"] = "visx_sdk_android"
            adTargetingParams["wrapperVersion"] = "null"
            adTargetingParams["auid"] = adSdkManager.adUnitId

            try {
                // If the package name cannot be found, "bi" keeps whatever value that map already
                // has, if any.
                adTargetingParams["bi"] = VISXAdTargeting.getPackageName(adSdkManager.context)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("VISX-SDK", "App package cannot be obtained for mediation parameter -> ${e.message}")
            }

            // Same-named keys from the response are overwritten, and each retry of an entry
            // overwrites them again.
            it.putAll(adTargetingParams)
        }
    }

    private fun reportClassNotFound() {
        // Also used when a class loads but does not implement VisxMediationAdapter, because
        // loadAdapterClass returns null for it.
        internalActionTracker.onAdLoadingFailed(adSdkManager, "VIS.X: Mediation object received, but the class is not found in your project. Please get in touch with Examplesoft for additional support.",
            VisxError.MEDIATION_CLASS_NOT_FOUND.code, true)
        VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "BackfillingMediationHandler", "VIS.X: Mediation object received, but the class is not found in your project. Please get in touch with Examplesoft for additional support.",
            VisxLogLevel.WARNING,
            "initMediation()", adSdkManager)
    }

    /**
     * Every load error in initMediation is reported with code 302 and the same message as a missing
     * class; only the log detail differs.
     */
    private fun reportLoadError(logDetail: String, method: String) {
        internalActionTracker.onAdLoadingFailed(adSdkManager, "VIS.X: Mediation object received, but the class is not found in your project. Please get in touch with Examplesoft for additional support.",
            VisxError.MEDIATION_CLASS_NOT_FOUND.code, true)
        VISXLog.log(LogType.CONSOLE_REMOTE_LOGGING, "BackfillingMediationHandler", logDetail, VisxLogLevel.WARNING, method, adSdkManager)
    }
}
