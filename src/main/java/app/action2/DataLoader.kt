package app.action2

import app.account2.AccountService
import app.action.ActionDispatcher
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quaridor.ccmd.data.tools.AppBootstrap
import com.quaridor.ccmd.ui.CcmdActivity
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.event.EventManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import app.location.LocationManager2
import app.ui2.DebugLog
import org.json.JSONException

abstract class DataLoader {
    companion object {
        private val TAG = DataLoader::class.java.simpleName
        private val cache = HashMap<String, Job>()

        private fun runAction(n_: JsonData, activity: CcmdActivity?, dlhi: DataLoadHelperInterface?) {
            if (n_.getStringOrEmpty("actionName").isNullOrEmpty()) {
                return
            }

            if (!DataLoader2.getInstance().isCustomDataContainer(n_)) {
                return
            }
            val actionData = n_.getObject("actionsData")
            // Merging actionsData into the request lets flags such as locationRequired be read
            // from the top level.
            n_.merge(actionData)
            if (!n_.isEmpty()) {
                if (n_.getBoolean("locationRequired")) {
                    val locationManager2 = LocationManager2
                    // Each branch posts a location event carrying actionData and returns without
                    // loading. The action runs only when none of these checks applies.
                    when {
                        locationManager2.shouldUpdateCurrentLocation() -> {
                            locationManager2.postLocationWaitEvent(actionData!!)
                            return
                        }
                        activity != null && locationManager2.shouldShowPermissionRationale(activity) -> {
                            locationManager2.postLocationRationaleEvent(actionData!!)
                            return
                        }
                        !locationManager2.hasLocationPermissionStatus() -> {
                            locationManager2.postLocationPermissionEvent(actionData!!)
                            return
                        }
                        !locationManager2.hasCurrentLocation() -> {
                            LocationManager2.postCurrentLocationEvent(actionData!!)
                            return
                        }
                    }
                }
                // Missing pages only register an availability event, and the load still proceeds.
                for (pageName in n_.getStringList("requiredAppPage")) {
                    if (!ContentCache.getInstance().hasPage(pageName)) {
                        AppBootstrap.registerAvailabilityEvent(pageName!!, n_)
                    }
                }
            }
            runBlocking {
                loadWithProgress(n_, activity, dlhi)
            }
        }


        private fun notifyCompleted(n_: JsonData) {
            if (n_.hasKey("completedEvent")) {
                val event: String = n_.getStringOrEmpty("completedEvent")
                EventManager.executeEvent(event)
            }
        }

        private fun loadWithProgress(n_: JsonData, activity: CcmdActivity?, dlhi: DataLoadHelperInterface?) {
            if (n_.isEmpty()) {
                return
            }
            if (n_.getStringOrEmpty("actionName").isNullOrEmpty()) {
                return
            }
            // suppressProgress defaults to false when the key is absent.
            val suppressProgress: Boolean = if (n_.hasKey("suppressProgress")) {
                n_.getBoolean("suppressProgress")
            } else {
                false
            }

            if (activity != null && !suppressProgress) {
                activity.scheduleLoadingIndicator()
            }

            // Only JSONException is caught. When it occurs, processResponse is skipped, so the
            // indicator is hidden, a FAILURE event fires and the finish broadcast is sent here.
            try {
                val response: ApiResponse? = AccountService.getInstance().executeAction(n_, dlhi)
                processResponse(n_, response, activity)
            } catch (e: JSONException) {
                DebugLog.logError(TAG, "JSONException on loading the API : " + e.message)
                activity?.hideLoadingIndicator()
                EventManager.executeEvent(n_.getStringOrEmpty("actionName") + "FAILURE")
                sendFinishedBroadcast(activity, n_.getObject("actionsData"), null, n_.getBoolean("suppressError"))
            }

        }


        private fun processResponse(n_: JsonData, a_: ApiResponse?, activity: CcmdActivity?) {
            // The indicator is hidden before the empty check, so it is hidden on every path. An
            // empty request, however, sends no broadcast.
            activity?.hideLoadingIndicator()
            var suppressError = false
            if (n_.isEmpty()) {
                return
            }
            val actionName = n_.getStringOrEmpty("actionName")
            val actionData = n_.getObject("actionsData")

            // Paged GETFROFFERS loads, where LoadType is anything other than "Load"
            // (case-insensitive), are appended into a category by mergeOffers. This branch stores
            // no data manager and fires no SUCCESS or FAILURE events. A null response merges
            // nothing.
            if (actionName!!.contains("GETFROFFERS") && !"Load".equals(
                    n_.getStringOrEmpty("LoadType"),
                    true
                )
            ) {
                a_?.let { mergeOffers(it, n_) }
            } else {
                val dataManagerKey = DataLoader2.getInstance().getDataManagerKey(n_)
                DataLoader2.getInstance().registerDataManager(dataManagerKey, actionData!!)
                val cacheType = n_.getStringOrEmpty("cacheType")
                val dataMergeType = n_.getStringOrEmpty("dataMergeType")
                // This local is reused. It first holds skipSelectionIndexClearance, which is
                // copied into skipSelectionClearance, and is then overwritten with suppressError.
                // Only that second value reaches the broadcast.
                suppressError = n_.getBoolean("skipSelectionIndexClearance", false)
                val skipSelectionClearance = suppressError
                suppressError = n_.getBoolean("suppressError")
                // This clear applies only to a "Load" request and runs before the lookup below, so
                // the lookup sees the cleared entry.
                if (n_.getBoolean(
                        "clearCacheOnLoad"
                    ) && "Load".equals(
                        n_.getStringOrEmpty("LoadType"),
                        true
                    )
                ) {
                    DataStore.getInstance().put(dataManagerKey, null, cacheType)
                }
                if (a_ != null && a_.isSuccess()) {
                    if (!TextUtils.isEmpty(dataManagerKey)) {
                        val currentDM: JsonData? = DataStore.getInstance().getData(dataManagerKey)
                        val currentData: JsonData?
                        if (currentDM != null) {
                            currentData = currentDM
                            // "Normal" replaces the stored data with the response. Any other
                            // value, including empty, deep-merges the response into the stored
                            // data.
                            if (!TextUtils.isEmpty(dataMergeType) && dataMergeType == "Normal") {
                                currentData.setData(a_)
                            } else {
                                DebugLog.logDebug("paginationDebugging", "deepMerging  currentData  :" + currentData.toString())
                                DebugLog.logDebug("paginationDebugging", "deepMerging  responseData  :" + a_.toString())
                                currentData.merge(a_)
                            }
                            ResponseManipulator.maybeDeriveUserData(dataManagerKey, currentData)
                            DataStore.getInstance().put(dataManagerKey, currentData, cacheType)
                            EventManager.executeEvent(dataManagerKey + "Available")
                            PageNumberStore.getInstance().updatePageNumber(n_, currentData)
                        } else {
                            ResponseManipulator.maybeDeriveUserData(dataManagerKey, a_)
                            // Selection variables are cleared only when no data was stored yet, or
                            // on failure, unless skipSelectionIndexClearance is set.
                            if (!skipSelectionClearance) {
                                VariableStore.getInstance().removeMatching(dataManagerKey)
                            }

                            DataStore.getInstance().put(dataManagerKey, a_, cacheType)
                            EventManager.executeEvent(dataManagerKey + "Available")
                            PageNumberStore.getInstance().updatePageNumber(n_, a_)
                        }
                    }
                    // completedEvent and SUCCESS fire on success even when dataManagerKey is empty
                    // and nothing was stored.
                    notifyCompleted(n_)
                    val apiActions = n_.getInt("actionId", -1)
                    ActionDispatcher.queueSignupRequests(actionName, a_, apiActions)

                    ActionDispatcher.updateActionStatus(
                        n_.getObject("actionsData"),
                        "success"
                    )
                    EventManager.executeEvent(actionName + "SUCCESS")
                } else if (a_ != null && a_.isFailure()) {
                    if (!skipSelectionClearance) {
                        VariableStore.getInstance().removeMatching(dataManagerKey)
                    }
                    // writeErrorToCache takes priority over clearCacheOnError.
                    if (n_.getBoolean("writeErrorToCache")) {
                        DataStore.getInstance().put(dataManagerKey, a_, cacheType)
                    } else if (n_.getBoolean("clearCacheOnError")) {
                        DataStore.getInstance().put(dataManagerKey, JsonData("{}"), cacheType)
                    }
                    EventManager.executeEvent(dataManagerKey + "Error")
                    EventManager.executeEvent(actionName + "FAILURE")
                }
            }

            // The actionsData object is passed here, so suppressCodes are read from it.
            sendFinishedBroadcast(activity, n_.getObject("actionsData"), a_, suppressError)
        }


        private fun sendFinishedBroadcast(
            activity: CcmdActivity?,
            n_: JsonData?,
            a_: ApiResponse?,
            z_: Boolean
        ) {
            activity?.let {
                val intent = Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED")
                n_?.let { intent.putExtra("actionData", n_.toString()) }
                a_?.let { intent.putExtra("responseData", a_.toString()) }
                intent.putExtra("suppressError", shouldSuppressError(z_, a_, n_))
                LocalBroadcastManager.getInstance(it.applicationContext).sendBroadcast(intent)

            } ?: DebugLog.logVerbose(
                TAG,
                "ccmdActivity is null - not able to send data load finished event."
            )

        }

        /**
         * Returns true when the flag is set or when the response error code equals one of the
         * suppressCodes. Otherwise it returns false.
         */
        private fun shouldSuppressError(
            skipError: Boolean, a_: ApiResponse?,
            n_: JsonData?
        ): Boolean {
            if (skipError) {
                return true
            }
            if (a_ == null || n_ == null) {
                return skipError
            }
            val suppressCodes = n_.getStringList("suppressCodes") ?: return skipError
            val errorCode = a_.getErrorCode()
            for (code in suppressCodes) {
                if (errorCode == code) {
                    return true
                }
            }
            return skipError
        }


        // Appends the loaded offers to the matching category of the cached offers data
        private fun mergeOffers(n_: JsonData, n_1: JsonData) {
            val actionData = n_1.getObject("actionsData")
            val existingOfferDataList = n_.getListData("offers")
            val categoryIds = actionData.getPathString("queryParams.categoryIds")
            val dataManagerKey = actionData.getPathString("frOffersDataManagerKey")
            val currentDM = DataStore.getInstance().getData(dataManagerKey)
            val categoryDataList = currentDM.getList("categories") as List<JsonData>
            // Only the first category whose id matches categoryIds (case-insensitive) receives the
            // offers.
            for (categoryData in categoryDataList) {
                if (categoryData.hasKey("id") && categoryData.getStringOrEmpty(
                        "id"
                    ).equals(categoryIds, true)
                ) {
                    val offersData = categoryData.getObject("OffersData")
                    val offers = offersData.getListData("offers")
                    offers.addAll(existingOfferDataList!!)
                    offersData.putListAtPath("offers", offers)
                    offersData.putStringPath(
                        "moreRecordsAvailable",
                        n_.getPathString("moreRecordsAvailable")
                    )
                    break
                }
            }
            currentDM.putListAtPath("categories", categoryDataList)
            // The cache type comes from the GETFROFFERS action definition, not from the request.
            DataStore.getInstance().put(
                dataManagerKey, currentDM, DataLoader2.getInstance()
                    .getApiAction("GETFROFFERS").getStringOrEmpty("cacheType")
            )
            PageNumberStore.getInstance().updatePageNumber(n_1, currentDM!!)
            EventManager.executeEvent("$dataManagerKey" + "Available")
        }

        /**
         * Cancellation is cooperative. Once runAction is executing, its blocking calls are not
         * interrupted, and the Job stays in the cache.
         */
        fun triggerAction(actionName: String) {
            val task = cache[actionName]
            if (task != null) {
                task.cancel()
            }
        }

        fun hideProgress(activity: CcmdActivity?) {
            activity?.hideLoadingIndicator()
        }

        fun hideLoading(activity: CcmdActivity?) {
            hideProgress(activity)
        }

        fun load(context: Context,
                 activity: CcmdActivity?,
                 loadData: JsonData,
                 dlhi: DataLoadHelperInterface? = null) {

            // When no activity is passed, the context is used if it is a CcmdActivity. Otherwise
            // there is no indicator and no broadcast.
            val ccmdActivity = activity ?: context as? CcmdActivity

            // When offline, a toast is shown and nothing is resolved, loaded or broadcast.
            if (!AppBootstrap.isNetworkConnected(context)) {
                Toast.makeText(context, "You are not connected.", Toast.LENGTH_SHORT).show()
                return
            }
            // The resolved action replaces the contents of the caller's loadData in place.
            val actionData = DataLoader2.getInstance().resolveApiActions(loadData)
            loadData.setData(actionData)

            // Inner actions are unwrapped to their actionsData and dispatched instead of loaded.
            if (loadData.hasKey("innerActions") && loadData.getBoolean("innerActions")) {
                val actionData = loadData.getObject("actionsData")
                loadData.setData(actionData)
                ActionDispatcher.dispatchAction(loadData)
                return
            }

            DataLoader.hideLoading(ccmdActivity)
            // A stored page number of -1 stops the load.
            if (PageNumberStore.getInstance().setPageParams(loadData).getInt("PageNumber", 0) == -1) return

            val currentProgress = GlobalScope.async {
                // The background work runs on a copy parsed from the serialized data, so its
                // merges do not touch loadData.
                val jsonData = JsonData(loadData.toString())
                runAction(jsonData, ccmdActivity, dlhi)
            }
            // Keyed by actionName. A newer load replaces the entry without cancelling the earlier
            // Job.
            cache[loadData.getStringOrEmpty("actionName")] = currentProgress
        }


    }

}
