package app.bridge

import android.content.Context
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IInitModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module

@Suppress("IMPLICIT_CAST_TO_ANY")
abstract class ModuleLoader {

    companion object {

        fun clearModulesOnLogout()
        {
            for( module in ModuleRegistry.getOnboardingModules() )
            {
                (module as Module).clearDataOnLogout()
            }
        }

        fun getActionHandlers(): HashSet<*>
        {
            return ModuleRegistry.getRegisteredModules()
        }

        fun getPermissions(): HashSet<IPermissionModule>
        {
            return ModuleRegistry.getPermissionModules() as HashSet<IPermissionModule>
        }

        suspend fun initModules(context: Context) {

            // Comma separated list of the module init classes to load
            var classes = "com.melvero.common.CommonInit,com.melvero.permissionbackgroundlocation.PermissionBackgroundLocationInit,com.melvero.permissionactivityrecognition.PermissionActivityRecognitionInit,com.melvero.permissionlocation.PermissionLocationInit,com.melvero.notifications.PermissionNotificationInit,com.melvero.arity.ArityInit,com.melvero.foursquare.FoursquareInit,com.melvero.auth0.Auth0Init"

            // Drops empty entries, so a trailing or doubled comma is harmless.
            val modulesInitClasses = classes.split(",").filter { it.isNotEmpty() }

            // Modules are initialised in list order.
            for (initClass in modulesInitClasses) {

                try
                {
                    // Needs a public no-arg constructor.
                    val kClass = Class.forName(initClass).newInstance()

                    var moduleClass = kClass as Module
                    ModuleRegistry.getOnboardingModules().add(moduleClass)

                    moduleClass.writeModuleVersion()

                    if( moduleClass.hasInit() )
                    {
                        val initClass = moduleClass as IInitModule
                        initClass.init( context )
                    }

                    if( moduleClass.hasActionHandler() )
                    {
                        val actionHandlerClass = moduleClass as IActionHandlerModule
                        ModuleRegistry.getRegisteredModules().add(  actionHandlerClass.getActionHandler() )
                    }

                    if( moduleClass.isPermission() )
                    {
                        ModuleRegistry.getPermissionModules().add( moduleClass as IPermissionModule)
                    }
                }catch ( e: Exception)
                {
                    // Any failure (class not found, not a Module, no public no-arg constructor, or
                    // an exception from init) skips just that module. One that fails after being
                    // added to the onboarding list stays there.
                    continue
                }

            }

            // Fires once after every listed class has been tried, even if some failed.
            EventManager.executeEvent("OnModulesInit")

        }
    }
}
