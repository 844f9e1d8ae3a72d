/*
 * Builds a SYNC command holding two sub-actions, one that fetches ZipLine stores and one that
 * fetches locations, and dispatches it through ActionRunner. Before dispatching, it clears the
 * cache for the result data, registers it with DataLoader2 and registers a MergeTask on
 * "LocationsDataAvailable". When that event fires, MergeTask reads both data sets from DataStore,
 * enriches each location whose "udk" matches a store's "StoreCode", and stores the locations back
 * under the key derived from the same result data. executeRequest is a separate path that only
 * sends "ZipLineGetStores" with a ZiplineResponseHandler.
 */
package app.zipline

import app.action2.DataList
import app.action2.DataLoader2
import app.action2.DataStore
import app.action2.JsonData
import app.action2.VariableStore
import app.action.ActionDispatcher as ActionRunner
import app.member.tasks.ZipLineCommandSender
import app.ralrero.ZiplineResponseHandler
import com.quaridor.ccmd.ui.ActionDispatcher
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class ZipLineSyncAction : ZipLineCommandSender() {

    /** Merges the ZipLine stores into the matching locations once both data sets are stored. */
    class MergeTask(
        private val loadData: JsonData
    ) : EventTask {

        override fun onEvent() {
            val ziplineStores =
                DataStore.getInstance().getData("ZipLineStoresData")
            // If either data set is null or empty, the task returns here, and the action status is
            // not updated.
            if (ziplineStores == null || ziplineStores.isEmpty()) return

            val locationsData =
                DataStore.getInstance().getData("LocationsData")
            if (locationsData == null || locationsData.isEmpty()) return

            val ziplineStoresMap: Map<String?, JsonData> =
                ziplineStores.getDataList("Stores")!!.associateBy { it.getStringOrEmpty("StoreCode") }

            val locationsListMap: Map<String?, JsonData> =
                locationsData.getDataList("locations")!!.associateBy { it.getStringOrEmpty("udk") }

            val pickupLocations = DataList()

            // For example, a store with StoreCode "A1" and a location with udk "A1": the location
            // gets zipLinePay "true" and derivedData.zipLine set to that store, then joins
            // pickupLocations. Stores with no matching location are skipped.
            for (store in ziplineStoresMap.entries) {
                if (locationsListMap.containsKey(store.key)) {
                    val locationData: JsonData? = locationsListMap[store.key]
                    locationData?.putString("zipLinePay", "true")

                    // The existing derivedData is reused, so its other keys survive and only
                    // zipLine is overwritten.
                    var ziplineDeriveData = locationData?.getObject("derivedData")
                    if (ziplineDeriveData == null) {
                        ziplineDeriveData = JsonData()
                    }

                    ziplineDeriveData.putObject("zipLine", store.value)
                    locationData?.putObject("derivedData", ziplineDeriveData)
                    if (locationData != null) {
                        pickupLocations.add(locationData)
                    }
                }
            }

            var derivedData = locationsData.getObject("derivedData")

            var ziplineDeriveData: JsonData
            // The top-level derivedData is replaced only when missing or empty. Both variables
            // then refer to one object, so the list lands in whatever is stored next.
            if (derivedData == null || derivedData.isEmpty()) {
                ziplineDeriveData = JsonData()
                derivedData = ziplineDeriveData
            } else {
                ziplineDeriveData = derivedData
            }

            // The locations are changed in place, so each one appears both in "locations" and in
            // zipLineStores.
            ziplineDeriveData.putDataList("zipLineStores", pickupLocations)
            locationsData.putObject("derivedData", derivedData)

            val key =
                DataLoader2.getInstance().getDataManagerKey(loadData)
            val cacheType = loadData.getStringOrEmpty("cacheType")
            // The key comes from the same JsonData that executeSync registered, and the cacheType
            // is taken from it too.
            DataStore.getInstance().put(key, locationsData, cacheType)

            // Variable cleanup, the RalreRo reset and the success status all happen only after the
            // merged data is stored.
            VariableStore.getInstance().removeMatching(key)
            val ralreRo = RalreRo()
            ralreRo.clearState()
            ActionRunner.updateActionStatus(
                loadData.getObject("actionsData"),
                "success"
            )
        }
    }

    fun executeSync(action: ActionDispatcher): JsonData {
        // MergeTask later derives its key from this same resultData object.
        DataLoader2.getInstance().clearCacheOnLoad(action.resultData)
        DataLoader2.getInstance()
            .registerDataManager(DataLoader2.getInstance().getDataManagerKey(action.resultData), action.resultData)

        val syncData = JsonData()
        syncData.putString("cmd", "SYNC")

        val ziplineStoreData = JsonData()
        ziplineStoreData.putString("cmd", "ZipLineGetStores")
        // postParams are copied to both sub-actions only when present. Only the store action gets
        // apiActionsFileName.
        if (action.resultData.getObject("actionsData").getObject("postParams") != null) {
            ziplineStoreData.putObject("postParams", action.resultData.getObject("actionsData").getObject(
                "postParams"))
        }
        ziplineStoreData.putString(
            "apiActionsFileName",
            action.resultData.getStringOrEmpty("apiActionsFileName")
        )

        val locationsData = JsonData()
        locationsData.putString("cmd", "GETLOCATIONS")
        if (action.resultData.getObject("actionsData").getObject("postParams") != null) {
            locationsData.putObject("postParams", action.resultData.getObject("actionsData").getObject(
                "postParams"))
        }

        syncData.addToList("syncActions", ziplineStoreData)
        syncData.addToList("syncActions", locationsData)

        // The merge runs once the locations data has been loaded by the sync actions
        EventManager.addEventTask(
            "LocationsDataAvailable",
            MergeTask(action.resultData)
        )

        // Dispatch happens after the task is registered, so an event raised during dispatch still
        // finds it. resultData is returned before the merge has run.
        ActionRunner.dispatch(action.page, syncData, action.activity)

        return action.resultData
    }

    fun executeRequest(action: ActionDispatcher): JsonData {
        // This path registers no merge task, so locations are not updated by it.
        sendCommand(
            action.activity,
            "ZipLineGetStores",
            action.resultData,
            ZiplineResponseHandler()
        )
        return action.resultData
    }
}
