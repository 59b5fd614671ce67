/*
 * Copies a RemoteConfig into two lookup structures: configurationList keeps the top-level
 * configurations in order, and configsByAdUnit maps each ad unit's auid to its own configurations.
 * Both are filled in the constructor, and a null config leaves both empty. No filtering happens
 * here; RemoteConfigHandler.getFeatureItems filters parameters and writes them into validItems.
 */
package com.zendelia.visx.sdk.remote_config.validator

import android.content.Context
import com.zendelia.visx.sdk.remote_config.model.ConfigurationsItem
import com.zendelia.visx.sdk.remote_config.model.ParametersItem
import com.zendelia.visx.sdk.remote_config.model.RemoteConfig

class ConfigValidator(remoteConfig: RemoteConfig?, context: Context) {
    /**
     * Insertion order follows the adunits array. If an auid appears twice, the later entry
     * replaces the earlier one.
     */
    val configsByAdUnit: MutableMap<String, MutableList<ConfigurationsItem?>> = LinkedHashMap()
    val configurationList: MutableList<ConfigurationsItem?> = ArrayList<ConfigurationsItem?>()
    var validItems: ArrayList<ParametersItem>
    val remoteConfig: RemoteConfig?

    init {
        // Set before validation so validItems always holds a list.
        validItems = ArrayList<ParametersItem>()
        this.remoteConfig = remoteConfig
        validateConfigurations()
        validateAdUnits()
    }

    fun validateConfigurations() {
        if (remoteConfig != null) {
            val remoteConfigConfigurations = remoteConfig.configurations
            for (configuration in remoteConfigConfigurations) {
                // Top-level configurations apply to every ad unit
                configurationList.add(configuration)
            }
        }
    }

    fun validateAdUnits() {
        if (remoteConfig != null) {
            val remoteConfigAdUnits = remoteConfig.adUnits
            for (adUnit in remoteConfigAdUnits) {
                val activeConfigs = ArrayList<ConfigurationsItem?>()
                activeConfigs.addAll(adUnit.configurations)
                // A fresh list per ad unit, so changes to the map's lists do not touch the model's
                // own list.
                configsByAdUnit[adUnit.auid] = activeConfigs
            }
        }
    }
}
