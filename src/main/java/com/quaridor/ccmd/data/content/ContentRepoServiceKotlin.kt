/*
 * Fetches content on a background thread through JobIntentService and then sets up the app from
 * it. A caller enqueues work with enqueueFetch, which packs the repo type, remote URL and launch
 * data into an intent. onHandleWork unpacks the intent, and handleActionFetchContent gets the data
 * from either the local importer or the remote loader. If that result is empty, it falls back to
 * project data from AppBootstrap. loadApplication then stores the data for the session, clears
 * caches, registers the binding resolver and the event tasks, and builds the pages. onHandleWork
 * sets mContext for each work item, and the fetch path stops early when it is unset.
 */
package com.quaridor.ccmd.data.content

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.ui.BindingResolver
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.data.tools.AppBootstrap
import com.melvero.common.event.EventManager
import app.action2.CacheManager
import app.action2.ContentCache
import app.action2.DataStore
import app.action2.JsonData

/**
 * A [JobIntentService] subclass for handling asynchronous content fetch requests
 * on a background thread.
 */
class ContentRepoServiceKotlin : JobIntentService() {

    private val TAG = ContentRepoServiceKotlin::class.java.simpleName

    private var mContext : Context? = null

    /**
     * The data source depends only on the repo_type string. "RepoTypeLocal" imports the app config
     * with a null second argument, and "RepoTypeRemote" loads from remote_url. Any other value
     * gives an empty JsonData, which the caller treats as nothing fetched.
     */
    private fun getFromServer(repo_type: String, remote_url: String): JsonData
    {
        val new_data = if (repo_type == "RepoTypeLocal")
        {
            AppJsonImporter().importAppConfig(mContext, null)
        }
        else if (repo_type == "RepoTypeRemote")
        {
            ProjectDataLoader().loadProjectData(mContext, remote_url)
        }
        else
        {
            JsonData()
        }
        return new_data
    }
    /**
     * Handle action FetchContent in the provided background thread with the provided
     * parameters.
     */
    private fun handleActionFetchContent(repo_type: String, remote_url: String, launch_data: JsonData)
    {
        // mContext is assigned only in onHandleWork, so this guard drops the fetch if that has not
        // run.
        if(mContext == null)
            return
        val application = application as CcmdApplication
        application.startTrace("FetchingContentJSON")
        var new_data = JsonData()
        new_data = getFromServer(repo_type, remote_url)
        // The changed flag comes from the fetched data itself and is overridden below when the
        // fallback is used.
        var dataChanged = new_data.getBoolean("dataChanged")

        new_data = if (new_data.isEmpty())
        {
            // nothing fetched: load the initial project data
            val assetDataLoaded  = AppBootstrap.loadProjectData(applicationContext)
            // Fallback data is always reported as changed to loadApplication, whatever the fetched
            // flag said.
            dataChanged = true
            assetDataLoaded
        } else {
            new_data
        }
        application.stopTrace("FetchingContentJSON")
        application.startTrace("loadApplication")
        loadApplication(new_data, dataChanged, launch_data)
    }
    // stores the content data, registers the content tasks and builds the pages
    private fun loadApplication(data: JsonData, dataChanged: Boolean, launch_data: JsonData)
    {
        // save data to session
        val dataStore = DataStore.getInstance()
        // The data is stored before the caches are cleared and the tasks and pages are set up, so
        // anything reading the session key in those later steps sees the new data.
        dataStore.put("ContentRepoData", data, "session")

        // invalidate all cache entries
        CacheManager.getInstance().clearAll()

        // register binding resolver
        BindingResolver.register(applicationContext)

        // register tasks
        //#AppFormats
        EventManager.addEventTask(
            "AppFormats" + ContentCache.availableSuffix,
            AppBootstrap.AppFormatsTask()
        )
        //#AppStyles
        EventManager.addEventTask(
            "AppStyles" + ContentCache.availableSuffix,
            AppBootstrap.AppStylesTask()
        )
        //#AppImageCDN
        EventManager.addEventTask(
            "AppImageCDN" + ContentCache.availableSuffix,
            AppBootstrap.AppImageCacheTask(applicationContext)
        )
        //#ExternalizedCode
        EventManager.addEventTask(
            "ExternalizedCode" + ContentCache.availableSuffix,
            AppBootstrap.ExternalizedCodeTask()
        )

        // build content pages
        ContentCache.getInstance().buildPages(data, dataChanged, launch_data)
        // Launch actions are saved only after the pages have been built from the new data.
        AppBootstrap.saveLaunchActions()
    }

    override fun onHandleWork(intent: Intent)
    {
        // This is refreshed on every work item before dispatch, so the private handlers can rely
        // on it.
        mContext = applicationContext
        val action = intent.action
        if (ACTION_FETCH_CONTENT == action) {
            val repo_type = intent.getStringExtra(EXTRA_REPO_TYPE)
            val remote_url = intent.getStringExtra(EXTRA_REMOTE_URL)
            val launch_data = intent.getStringExtra(EXTRA_LAUNCH_DATA)
            // Work that lacks a repo type or URL is dropped without any result. Launch data may be
            // null and is passed to JsonData unchanged.
            if (repo_type != null && remote_url != null) {
                handleActionFetchContent(repo_type, remote_url, JsonData(launch_data))
            }
        }
    }

    companion object {
        // Actions this service can perform
        private const val ACTION_FETCH_CONTENT = "com.quaridor.ccmd.data.action.FETCH_CONTENT"

        // Parameters
        private const val EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE"
        private const val EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL"
        private const val EXTRA_LAUNCH_DATA = "com.quaridor.ccmd.data.extra.LAUNCH_DATA"

        /**
         * JobIntentService expects the same job ID for every enqueue of this service class, so
         * this value must stay fixed.
         */
        private const val JOB_ID = 2002

        /**
         * Starts this service to perform action FetchContent with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see JobIntentService
         */
        fun enqueueFetch(context: Context, repoType: String, remoteUrl: String, launchData: JsonData) {

            val work = Intent().apply {
                action = ACTION_FETCH_CONTENT
                putExtra(EXTRA_REPO_TYPE, repoType)
                putExtra(EXTRA_REMOTE_URL, remoteUrl)
                // Launch data crosses the intent as its string form and is rebuilt with
                // JsonData(String) in onHandleWork.
                putExtra(EXTRA_LAUNCH_DATA, launchData.toString())
            }
            enqueueWork(context, ContentRepoServiceKotlin::class.java, JOB_ID, work)
        }
    }
}
