/*
 * Base for feature modules: subclasses report what they provide, write their version and clear
 * their data on onboarding and logout.
 */
package com.melvero.common.module

import androidx.annotation.Keep
import com.melvero.common.CommonInit
import com.melvero.common.extensions.getMap

@Keep
abstract class Module {

    abstract fun hasInit(): Boolean

    abstract fun isPermission(): Boolean

    abstract fun hasActionHandler(): Boolean

    abstract fun writeModuleVersion()

    abstract fun clearDataOnOnboarding()

    abstract fun clearDataOnLogout()

    /**
     * Copies InstallData, its ModuleData map and this module's map into mutable maps, with missing
     * levels starting empty. It sets version and writes all of InstallData back, so other modules'
     * entries are kept.
     */
    fun writeModuleVersion(moduleName: String, version: String) {
        val installData = CommonInit.dataManager
            .get("InstallData")?.toMutableMap() ?: HashMap()

        val moduleData = installData.getMap("ModuleData")?.toMutableMap() ?: HashMap()
        val module = moduleData.getMap(moduleName)?.toMutableMap() ?: HashMap()

        module["version"] = version

        moduleData[moduleName] = module
        installData["ModuleData"] = moduleData

        CommonInit.dataManager.put("InstallData", installData)
    }
}
