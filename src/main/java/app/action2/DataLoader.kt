/*
 * Runs configured API actions in the background and keeps their results in DataStore. load
 * resolves the action, starts a GlobalScope coroutine on a parsed copy of the request and keeps
 * its Job by action name so that cancelAction can stop it. In the coroutine, runAction merges
 * actionsData into the request and may post a location event instead of loading. Otherwise it
 * blocks on loadWithProgress, which shows the indicator and calls AccountService.executeAction.
 * processResponse then replaces or merges cached data and fires the matching Available, Error,
 * SUCCESS or FAILURE events before broadcasting that loading has finished.
 */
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
        /**
         * Maps an actionName to the Job of its latest load. A later load with the same name
         * overwrites the entry without cancelling the earlier Job, and entries are never removed.
         */
        private val cache = HashMap<String, Job>()

        /**
         * Stops silently when the request has no actionName or DataLoader2 does not treat it as a
         * custom data container. Location checks can also end the action here, before any API
         * call.
         */
        private fun runAction(request: JsonData, activity: CcmdActivity?, dlhi: DataLoadHelperInterface?) {
            if (request.getStringOrEmpty("actionName").isNullOrEmpty()) {
                return
            }

            if (!DataLoader2.getInstance().isCustomDataContainer(request)) {
                return
            }
            val actionData = request.getObject("actionsData")
            // Merging copies the action definition's keys to the top level, so locationRequired,
            // requiredAppPage and the later flags are read from the merged request.
            request.merge(actionData)
            if (!request.isEmpty()) {
                if (request.getBoolean("locationRequired")) {
                    val locationManager2 = LocationManager2
                    // The first matching location state wins, posts its event with the unmerged
                    // actionData and abandons this load. When all four checks pass, the load goes
                    // on.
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
                // A page missing from ContentCache only gets an availability event registered; the
                // load still goes ahead without waiting for it.
                for (pageName in request.getStringList("requiredAppPage")) {
                    if (!ContentCache.getInstance().hasPage(pageName)) {
                        AppBootstrap.registerAvailabilityEvent(pageName!!, request)
                    }
                }
            }
            // runBlocking holds the coroutine's thread until the API call and processResponse have
            // both finished.
            runBlocking {
                loadWithProgress(request, activity, dlhi)
            }
        }


        private fun notifyCompleted(request: JsonData) {
            // The event named by completedEvent fires only when the key exists, and only after a
            // successful response.
            if (request.hasKey("completedEvent")) {
                val event: String = request.getStringOrEmpty("completedEvent")
                EventManager.executeEvent(event)
            }
        }

        /**
         * Repeats the empty and actionName checks, so it is safe to call without runAction's
         * screening.
         */
        private fun loadWithProgress(request: JsonData, activity: CcmdActivity?, dlhi: DataLoadHelperInterface?) {
            if (request.isEmpty()) {
                return
            }
            if (request.getStringOrEmpty("actionName").isNullOrEmpty()) {
                return
            }
            // When the key is absent, suppressProgress defaults to false, so an activity normally
            // gets the loading indicator.
            val suppressProgress: Boolean = if (request.hasKey("suppressProgress")) {
                request.getBoolean("suppressProgress")
            } else {
                false
            }

            if (activity != null && !suppressProgress) {
                activity.scheduleLoadingIndicator()
            }

            // Only JSONException is caught. When it occurs, processResponse is skipped, so the
            // indicator is hidden, a FAILURE event fires and the finish broadcast is sent here.
            try {
                val response: ApiResponse? = AccountService.getInstance().executeAction(request, dlhi)
                processResponse(request, response, activity)
            } catch (e: JSONException) {
                DebugLog.logError(TAG, "JSONException on loading the API : " + e.message)
                activity?.hideLoadingIndicator()
                EventManager.executeEvent(request.getStringOrEmpty("actionName") + "FAILURE")
                sendFinishedBroadcast(activity, request.getObject("actionsData"), null, request.getBoolean("suppressError"))
            }

        }


        /**
         * Hides the indicator first, so this also serves as the end of the progress shown by
         * loadWithProgress.
         */
        private fun processResponse(request: JsonData, response: ApiResponse?, activity: CcmdActivity?) {
            activity?.hideLoadingIndicator()
            var suppressError = false
            if (request.isEmpty()) {
                return
            }
            val actionName = request.getStringOrEmpty("actionName")
            val actionData = request.getObject("actionsData")

            // Example: with actionName "GETFROFFERS" and LoadType "More", the offers are merged
            // into existing categories. With LoadType "load" in any case, the normal cache path
            // runs. On the merge path suppressError stays false.
            if (actionName!!.contains("GETFROFFERS") && !"Load".equals(
                    request.getStringOrEmpty("LoadType"),
                    true
                )
            ) {
                response?.let { mergeOffers(it, request) }
            } else {
                val dataManagerKey = DataLoader2.getInstance().getDataManagerKey(request)
                DataLoader2.getInstance().registerDataManager(dataManagerKey, actionData!!)
                val cacheType = request.getStringOrEmpty("cacheType")
                val dataMergeType = request.getStringOrEmpty("dataMergeType")
                // suppressError briefly holds skipSelectionIndexClearance (default false), which
                // is copied out before the variable is overwritten with the suppressError flag.
                suppressError = request.getBoolean("skipSelectionIndexClearance", false)
                val skipSelectionClearance = suppressError
                suppressError = request.getBoolean("suppressError")
                // The cached entry is cleared to null only when clearCacheOnLoad is set and the
                // LoadType is Load, before the response is looked at.
                if (request.getBoolean(
                        "clearCacheOnLoad"
                    ) && "Load".equals(
                        request.getStringOrEmpty("LoadType"),
                        true
                    )
                ) {
                    DataStore.getInstance().put(dataManagerKey, null, cacheType)
                }
                if (response != null && response.isSuccess()) {
                    if (!TextUtils.isEmpty(dataManagerKey)) {
                        val currentDM: JsonData? = DataStore.getInstance().getData(dataManagerKey)
                        val currentData: JsonData?
                        if (currentDM != null) {
                            currentData = currentDM
                            // Only "Normal" replaces the cached content with setData. Any other
                            // value, including none, deep-merges the response into what is cached.
                            if (!TextUtils.isEmpty(dataMergeType) && dataMergeType == "Normal") {
                                currentData.setData(response)
                            } else {
                                DebugLog.logDebug("paginationDebugging", "deepMerging  currentData  :" + currentData.toString())
                                DebugLog.logDebug("paginationDebugging", "deepMerging  responseData  :" + response.toString())
                                currentData.merge(response)
                            }
                            ResponseManipulator.maybeDeriveUserData(dataManagerKey, currentData)
                            DataStore.getInstance().put(dataManagerKey, currentData, cacheType)
                            EventManager.executeEvent(dataManagerKey + "Available")
                            PageNumberStore.getInstance().updatePageNumber(request, currentData)
                        } else {
                            ResponseManipulator.maybeDeriveUserData(dataManagerKey, response)
                            if (!skipSelectionClearance) {
                                VariableStore.getInstance().removeMatching(dataManagerKey)
                            }

                            DataStore.getInstance().put(dataManagerKey, response, cacheType)
                            EventManager.executeEvent(dataManagerKey + "Available")
                            PageNumberStore.getInstance().updatePageNumber(request, response)
                        }
                    }
                    notifyCompleted(request)
                    // actionId defaults to -1 when the request has none.
                    val apiActions = request.getInt("actionId", -1)
                    ActionDispatcher.queueSignupRequests(actionName, response, apiActions)

                    ActionDispatcher.updateActionStatus(
                        request.getObject("actionsData"),
                        "success"
                    )
                    EventManager.executeEvent(actionName + "SUCCESS")
                } else if (response != null && response.isFailure()) {
                    // On failure, writeErrorToCache takes priority: it stores the error response.
                    // Only without it does clearCacheOnError store an empty object.
                    if (!skipSelectionClearance) {
                        VariableStore.getInstance().removeMatching(dataManagerKey)
                    }
                    if (request.getBoolean("writeErrorToCache")) {
                        DataStore.getInstance().put(dataManagerKey, response, cacheType)
                    } else if (request.getBoolean("clearCacheOnError")) {
                        DataStore.getInstance().put(dataManagerKey, JsonData("{}"), cacheType)
                    }
                    EventManager.executeEvent(dataManagerKey + "Error")
                    EventManager.executeEvent(actionName + "FAILURE")
                }
            }

            // Also reached when the response is null or neither success nor failure; in that case
            // no event fires and only the broadcast goes out.
            sendFinishedBroadcast(activity, request.getObject("actionsData"), response, suppressError)
        }


        private fun sendFinishedBroadcast(
            activity: CcmdActivity?,
            actionData: JsonData?,
            response: ApiResponse?,
            suppressError: Boolean
        ) {
            // Nothing is broadcast without an activity; only a verbose log records the dropped
            // notification.
            activity?.let {
                val intent = Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED")
                actionData?.let { intent.putExtra("actionData", actionData.toString()) }
                response?.let { intent.putExtra("responseData", response.toString()) }
                intent.putExtra("suppressError", shouldSuppressError(suppressError, response, actionData))
                LocalBroadcastManager.getInstance(it.applicationContext).sendBroadcast(intent)

            } ?: DebugLog.logVerbose(
                TAG,
                "ccmdActivity is null - not able to send data load finished event."
            )

        }

        /**
         * Example: with skipError false, suppressCodes listing the response's error code and both
         * objects present, the result is true. A missing list, response or actionData gives false.
         */
        private fun shouldSuppressError(
            skipError: Boolean, response: ApiResponse?,
            actionData: JsonData?
        ): Boolean {
            if (skipError) {
                return true
            }
            if (response == null || actionData == null) {
                return skipError
            }
            val suppressCodes = actionData.getStringList("suppressCodes") ?: return skipError
            val errorCode = response.getErrorCode()
            for (code in suppressCodes) {
                if (errorCode == code) {
                    return true
                }
            }
            return skipError
        }


        // Appends the loaded offers to the matching category of the cached offers data
        private fun mergeOffers(response: JsonData, request: JsonData) {
            // Takes the category id and the cache key from actionsData, and the new offers from
            // the response.
            val actionData = request.getObject("actionsData")
            val existingOfferDataList = response.getListData("offers")
            val categoryIds = actionData.getPathString("queryParams.categoryIds")
            val dataManagerKey = actionData.getPathString("frOffersDataManagerKey")
            val currentDM = DataStore.getInstance().getData(dataManagerKey)
            val categoryDataList = currentDM.getList("categories") as List<JsonData>
            for (categoryData in categoryDataList) {
                // Only the first category whose id equals categoryIds, ignoring case, is updated.
                // If none matches, nothing is appended, yet the data is still stored and Available
                // still fires.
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
                        response.getPathString("moreRecordsAvailable")
                    )
                    break
                }
            }
            currentDM.putListAtPath("categories", categoryDataList)
            // cacheType comes from the GETFROFFERS action definition, not from the request.
            DataStore.getInstance().put(
                dataManagerKey, currentDM, DataLoader2.getInstance()
                    .getApiAction("GETFROFFERS").getStringOrEmpty("cacheType")
            )
            PageNumberStore.getInstance().updatePageNumber(request, currentDM!!)
            EventManager.executeEvent("$dataManagerKey" + "Available")
        }

        fun cancelAction(actionName: String) {
            // A name that was never loaded finds no Job and does nothing.
            val task = cache[actionName]
            if (task != null) {
                task.cancel()
            }
        }

        fun hideProgress(activity: CcmdActivity?) {
            activity?.hideLoadingIndicator()
        }

        /**
         * Delegates to hideProgress; the two methods behave the same.
         */
        fun hideLoading(activity: CcmdActivity?) {
            hideProgress(activity)
        }

        fun load(context: Context,
                 activity: CcmdActivity?,
                 loadData: JsonData,
                 dlhi: DataLoadHelperInterface? = null) {

            // Falls back to the context when it is a CcmdActivity. Otherwise the activity is null,
            // so no indicator is shown and no finish broadcast is sent.
            val ccmdActivity = activity ?: context as? CcmdActivity

            // Without a network connection the action is dropped after a toast, and nothing is
            // cached or broadcast.
            if (!AppBootstrap.isNetworkConnected(context)) {
                Toast.makeText(context, "You are not connected.", Toast.LENGTH_SHORT).show()
                return
            }
            // The resolved action definition replaces the contents of loadData, which the caller
            // owns and sees changed.
            val actionData = DataLoader2.getInstance().resolveApiActions(loadData)
            loadData.setData(actionData)

            // An innerActions request is handed to ActionDispatcher as its own actionsData object
            // instead of being loaded here.
            if (loadData.hasKey("innerActions") && loadData.getBoolean("innerActions")) {
                val actionData = loadData.getObject("actionsData")
                loadData.setData(actionData)
                ActionDispatcher.dispatchAction(loadData)
                return
            }

            DataLoader.hideLoading(ccmdActivity)
            // setPageParams returns a PageNumber of -1 to mean that no further page should be
            // loaded, so the action stops.
            if (PageNumberStore.getInstance().setPageParams(loadData).getInt("PageNumber", 0) == -1) return

            val currentProgress = GlobalScope.async {
                // Parsing from the string gives the coroutine its own JsonData, so later changes
                // to loadData do not reach the running load.
                val jsonData = JsonData(loadData.toString())
                runAction(jsonData, ccmdActivity, dlhi)
            }
            // The Job is stored under the action name after the coroutine has already started.
            cache[loadData.getStringOrEmpty("actionName")] = currentProgress
        }


    }

}
