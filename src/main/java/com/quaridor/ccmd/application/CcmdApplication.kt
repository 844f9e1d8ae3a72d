/*
 * Sets up the application process: it records itself as instance, installs the shared dependency
 * graph, and then initializes a series of singletons in a fixed order. Font loading and module
 * initialization run on a background coroutine scope. The scope uses a SupervisorJob, so a failure
 * in one launch does not cancel the other, and an exception handler logs uncaught errors. Named
 * Firebase Performance traces are kept in a map so that startTrace and stopTrace can be matched by
 * name.
 */
package com.quaridor.ccmd.application

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import app.action2.DataLoader2
import app.ui2.DebugLog
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.melvero.common.CommonInit
import com.melvero.common.SharedGraph
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CcmdApplication : Application() {
    /**
     * Keyed by trace name, so starting a name that is already present replaces the stored Trace.
     */
    private val traces = HashMap<String?, Trace>()
    /**
     * The scope is created lazily, on its first use inside onCreate.
     */
    private val scope: CoroutineScope by lazy {
        val job = SupervisorJob()
        // Dispatchers.Default keeps this work off the main thread, and the handler logs failures
        // instead of letting them crash the process.
        CoroutineScope(job + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
            DebugLog.logError("CCMDApp", "CcmdApplication Exception = $throwable")
        })
    }
    companion object {
        /**
         * This stays null until onCreate runs, and it can only be assigned inside this class.
         */
        var instance: CcmdApplication? = null
            private set

        private val TAG = CcmdApplication::class.java.simpleName

        @JvmStatic
        fun getAppVersionName(context: Context) : String = readVersionName(context)

        private fun readVersionName(context: Context) : String {
            try {
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                // A null versionName is returned as an empty string, just like a missing package.
                return packageInfo.versionName ?: ""
            } catch (e : PackageManager.NameNotFoundException) {
                return "";
            }
        }
   }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that code run by the later init calls can already reach the instance.
        instance = this
        initSharedGraph()
        app.action2.DeepLinkHandler.companion.init(this)
        app.account2.EventBus.getInstance().init(this)
        app.account2.AnalyticsTracker.companion.getInstance().init(this)
        app.network.okhttp.SessionManager.getInstance().init(this)
        app.action2.DataStore.getInstance().init(this)
        app.action2.VariableStore.getInstance().reset()
        // The cache is cleared before its page and session regions are resized; the session region
        // holds the category tables that OfferRewardsProcessor caches.
        app.action2.CacheManager.getInstance().clear()
        app.action2.CacheManager.getInstance().resize("page", 1024)
        app.action2.CacheManager.getInstance().resize("session", 2048)
        app.account2.AccountService.getInstance().init(this)
        app.ui2.ImageLoader.getInstance().init(this)
        app.action2.ConfigManager.loader.init(this, false)
        auth.AccessTokenStore.getInstance().clear()
        app.ui2.PercentValue.setDisplayMetrics(resources.displayMetrics)
        // Loads custom fonts in the background.
        scope.launch {
            app.ui.FontLoader.loadFonts(this@CcmdApplication)
        }
        app.action.ActionRegistry.getInstance().clear()
        app.action2.ContentCache.getInstance().init(this, this)
        app.config.RemoteConfigManager.initialize()
        DataLoader2.getInstance().init(this)
        app.selleza.MarketingCloudSetup.initializeSdk(this)

        // Launched only after every synchronous initializer above has been called.
        scope.launch {
            app.bridge.ModuleLoader.initModules(this@CcmdApplication)
        }
    }

    private fun initSharedGraph() {
        val graph = SharedGraph(
            dataManager = app.bridge.DataManagerImpl(),
            evaluator = app.bridge.EvaluatorImpl(),
            util = app.bridge.UtilImpl(),
            bindingManager = app.bridge.BindingManagerImpl()
        )
        CommonInit.init(graph)
    }

    @Suppress("unused")
    fun startTrace(traceName: String?) {
        // A null name throws at the non-null assertion before any trace is created.
        val trace = FirebasePerformance.getInstance().newTrace(traceName!!)
        trace.start()
        traces[traceName] = trace
    }

    @Suppress("unused")
    fun stopTrace(traceName: String?) {
        // Unknown names are ignored, and a stopped trace stays in the map.
        if (traces.containsKey(traceName)) {
            traces[traceName]!!.stop()
        }
    }

    var foreground: Boolean = false
}
