/*
 * Function object that reads a string by key from the stored "SettingsData" map, with null as the
 * fallback.
 */
package com.melvero.notifications

import com.melvero.common.CommonInit
import com.melvero.common.extensions.getString

internal object SettingsLookup : (String) -> String? {
    override fun invoke(key: String): String? {
        val settingsData = CommonInit.dataManager.get("SettingsData")
        return settingsData.getString(key, null)
    }
}
