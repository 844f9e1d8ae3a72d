/*
 * Loads a fixed list of module classes by reflection and files each instance in the shared sets
 * held by ModuleRegistry. Every loaded module joins the onboarding set, and it also joins the
 * action handler or permission set when it reports that role. The getters and the logout cleanup
 * only read copies of what initModules has registered so far. The "OnModulesInit" event is fired
 * once the loop ends.
 */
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

        /**
         * Iterating a copy means clearDataOnLogout runs without holding the set's lock.
         */
        fun clearModulesOnLogout()
        {
            for( module in snapshot(ModuleRegistry.getOnboardingModules()) )
            {
                (module as Module).clearDataOnLogout()
            }
        }

        fun getActionHandlers(): HashSet<*>
        {
            return snapshot(ModuleRegistry.getRegisteredModules())
        }

        fun getPermissions(): HashSet<IPermissionModule>
        {
            // This unchecked cast relies on initModules adding only IPermissionModule instances to
            // this set.
            return snapshot(ModuleRegistry.getPermissionModules()) as HashSet<IPermissionModule>
        }

        fun getOnboardingModules(): HashSet<*>
        {
            return snapshot(ModuleRegistry.getOnboardingModules())
        }

        // initModules fills the sets on a background thread while the activities read them, so
        // both sides take the set's lock and readers get a copy.
        private fun snapshot(modules: HashSet<*>): HashSet<Any?> = synchronized(modules) { HashSet(modules) }

        private fun register(modules: HashSet<Any?>, module: Any?) = synchronized(modules) { modules.add(module) }

        suspend fun initModules(context: Context) {

            // Comma separated list of the module init classes to load
            var classes = "com.melvero.common.CommonInit,com.melvero.permissionbackgroundlocation.PermissionBackgroundLocationInit,com.melvero.permissionactivityrecognition.PermissionActivityRecognitionInit,com.melvero.permissionlocation.PermissionLocationInit,com.melvero.notifications.PermissionNotificationInit,com.melvero.arity.ArityInit,com.melvero.foursquare.FoursquareInit,com.melvero.auth0.Auth0Init"

            // The filter drops empty entries, such as the one a trailing comma or ",," would
            // produce.
            val modulesInitClasses = classes.split(",").filter { it.isNotEmpty() }

            for (initClass in modulesInitClasses) {

                try
                {
                    // This needs a public no-argument constructor. A missing class, a failing
                    // constructor or a failed cast below throws, and the catch skips to the next
                    // name.
                    val kClass = Class.forName(initClass).newInstance()

                    var moduleClass = kClass as Module
                    // Registration comes before init, so a module whose later steps throw stays in
                    // the onboarding set without action handler or permission entries.
                    register(ModuleRegistry.getOnboardingModules(), moduleClass)

                    moduleClass.writeModuleVersion()

                    if( moduleClass.hasInit() )
                    {
                        val initClass = moduleClass as IInitModule
                        initClass.init( context )
                    }

                    if( moduleClass.hasActionHandler() )
                    {
                        val actionHandlerClass = moduleClass as IActionHandlerModule
                        register(ModuleRegistry.getRegisteredModules(), actionHandlerClass.getActionHandler())
                    }

                    if( moduleClass.isPermission() )
                    {
                        register(ModuleRegistry.getPermissionModules(), moduleClass as IPermissionModule)
                    }
                }catch ( e: Exception)
                {
                    continue
                }

            }

            // This event fires even when some classes failed to load.
            EventManager.executeEvent("OnModulesInit")

        }
    }
}
