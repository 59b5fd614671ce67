/*
 * Holds the string labels attached to remote log entries, seeded on construction with platform,
 * SDK name and version defaults.
 */
package com.zendelia.visx.sdk.logger

internal class VisxLogLabel {
    lateinit var labelsMap: HashMap<String, String>

    init {
        this.initDefaultLabels()
    }

    fun initDefaultLabels() {
        labelsMap = HashMap()
        labelsMap.put("platform", "Android")
        labelsMap.put("sdkName", "VISX SDK")
        labelsMap.put("sdkVersion", "null")
    }

    /**
     * A repeated key replaces the earlier value, so callers can override a default.
     */
    fun addField(key: String, value: String) {
        labelsMap.put(key, value)
    }
}
