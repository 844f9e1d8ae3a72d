/*
 * Reshapes a balance payload in place so that the fields a screen needs are collected under
 * "derivedData", and does this only when the payload has "rewardDetails". addParticipantDetails
 * runs first. It sorts participants, attaches display names, lifts the default retailer to the top
 * and converts each balance-by-reward-type entry. enrichRewardOffers runs second. It tags each
 * offer with an attribution, merges offers that share one and sums their rewards, then orders them
 * by total and by priority. Both steps fetch the existing "derivedData" object, or a new one if
 * there is none, and write it back, so the offer step adds to whatever the participant step
 * stored.
 */
package app.member.tasks

import app.action.ViewHelper
import app.action2.CacheManager
import app.action2.JsonData as Data
import app.action2.DataList
import app.action2.DataStore
import app.ui2.DebugLog
import org.json.JSONObject
import kotlin.math.min

abstract class RewardsProcessor {

    /**
     * All logic sits on this named companion and keeps no state between calls, so callers use it
     * without creating an instance.
     */
    companion object BalanceTransformer {

        /**
         * Returns the same instance it was given, with its contents changed, or left untouched
         * when "rewardDetails" is absent.
         */
        fun process(balanceData: Data): Data {
            if (balanceData.hasKey("rewardDetails")) {
                addParticipantDetails(balanceData)
                enrichRewardOffers(balanceData)
            }
            return balanceData
        }

        private fun enrichRewardOffers(data: Data): Data {
            val rewardDetails = data.getObject("rewardDetails")
            // Works on an object parsed from the text form of rewardDetails, so the attribution
            // edits below are made to that parsed object rather than to rewardDetails itself.
            val jsonData = Data(rewardDetails.toString())
            if (jsonData.hasKey("rewardOffers")) {
                val rewardDetailsData = Data(jsonData.toString())
                val offersList = rewardDetailsData.getDataList("rewardOffers")
                // When there are no offers, the method returns without adding
                // "sortedRewardsByOffer".
                if (offersList.isEmpty)
                    return data
                val derivedDataObj = data.getObject("derivedData") ?: Data()
                // The containers lookup maps an offer UDK key to an attribution value, and the
                // priorities lookup maps a key to a numeric priority string; both are asserted
                // non-null with !! when used.
                val containers = ViewHelper.parsePageItems("|~ StaticContent.AppOfferUdkAttributes.Container.AppOfferUdkAttributesContainer ~|")
                val priorities = ViewHelper.parsePageItems("|~ StaticContent.AppOfferUdkAttributes.PriorityContainer.AppOfferUdkAttributesContainer ~|")
                offersList.getDataList().forEach { element ->
                    applyAttributions(element as Data, containers!!)
                }
                var enrichedOffers: DataList = DataList()
                // Offers are bucketed by attributionUdk. applyAttributions turns a missing or null
                // one into the text "null", so those offers share the non-empty bucket "null" and
                // are kept.
                val offerTotalsByUdk = offersList.groupByKey("attributionUdk")
                for ((key, value) in offerTotalsByUdk) {
                    if (key.isNotEmpty()) {
                        val dataList = value as List<Data>
                        // The first offer of each bucket becomes the merged record; of the other
                        // offers, only their amounts and offerUdk values carry over.
                        val data0 = dataList[0]
                        var total = 0.0
                        var total1 = 0.0
                        var total2 = 0.0
                        val rewardOfferUdk= ArrayList<String>()
                        // Amounts arrive as strings. For example, "10" and "5.5" sum to 15.5. A
                        // value that cannot be parsed throws NumberFormatException, and nothing
                        // here catches it, so the exception leaves process.
                        dataList.forEach { element ->
                            total += element.getString("totalRewards").toDouble()
                            total1+= element.getString("redeemableRewards").toDouble()
                            total2+=element.getString("unRedeemableRewards").toDouble()
                            rewardOfferUdk.add(element.getString("offerUdk"))
                        }
                        data0.putDouble("totalRewards", total)
                        data0.putDouble("redeemableRewards", total1)
                        data0.putDouble("unRedeemableRewards", total2)
                        // An attributionUdk that is empty or JSON null is shown as "Other Reward".
                        // The text "null" is not empty, so it stays as it is.
                        if(data0.hasKey("attributionUdk") ){
                            if(!data0.isNull("attributionUdk")){
                                val attrUdk=data0.getString("attributionUdk")
                                if(attrUdk.isEmpty())
                                {
                                    data0.putString("attributionUdk","Other Reward")
                                }
                            }else {
                                data0.putString("attributionUdk","Other Reward")
                            }
                        }
                        if(data0.hasKey("attribution") )
                        {
                            if(!data0.isNull("attribution")){
                                val attr=data0.getString("attribution")
                                if(attr.isEmpty())
                                {
                                    data0.putString("attribution","Other Reward")
                                }
                            }
                            else {
                            data0.putString("attribution","Other Reward")
                            }
                        }
                        // The single offerUdk is replaced by the list of every UDK in the bucket,
                        // passed as ArrayList text such as "[A, B]".
                        data0.remove("offerUdk")
                        data0.putArrayFromString("offerUdks", rewardOfferUdk.toString())
                        enrichedOffers.add(data0)
                    }
                }
                // The descending sort by total runs first, so offers that sortByPriority does not
                // lift to the front keep the highest-total-first order.
                enrichedOffers=enrichedOffers.sortBy("totalRewards",false)
                enrichedOffers= sortByPriority(enrichedOffers,priorities!!)
                derivedDataObj.putDataList("sortedRewardsByOffer",enrichedOffers)
                data.putObject("derivedData",derivedDataObj)
            }
            return data
        }


        private fun addParticipantDetails(data: Data): Data {
            if (data.hasKey("rewardDetails")) {
                val rewardDetails = data.getObject("rewardDetails")
                //check hasKey for rewardsByParticipant
                if (rewardDetails.hasKey("rewardsByParticipant") || rewardDetails.hasKey("balanceByRewardType")) {
                    // The default retailer comes from SettingsData "defaultRetailerUdk" and falls
                    // back to "participantUdk" when that is empty.
                    var defRetailer = DataStore.getInstance().getData("SettingsData").getString("defaultRetailerUdk");
                    if (defRetailer.isEmpty())
                        defRetailer =
                            DataStore.getInstance().getData("SettingsData")
                                .getString("participantUdk")
                    val derivedDataObj = data.getObject("derivedData") ?: Data()
                    //Process rewardsByParticipant group
                    val participantRewards = rewardDetails.getDataList("rewardsByParticipant")
                    if (!participantRewards.isEmpty) {
                        val participantJson = Data()
                        // Participants are ordered by totalRewards, largest first, before the
                        // default retailer is moved.
                        val participantList = participantRewards.sortBy("totalRewards", false)
                        var defaultRetailerObj = Data()
                        val udkToDisplayName= loadParticipantDisplayNames()
                        participantList.getDataList().forEach { object_in_participantList ->
                            val participantData = object_in_participantList as Data
                            val participantUdk=participantData.getString("participantUdk")
                            // The display name comes from the participant's own UDK, else from the
                            // "OTHER" entry. If neither exists, no display-name field is written.
                            if(udkToDisplayName.hasKey(participantUdk))
                                participantData.putString("participantUdkDisplayName",udkToDisplayName.getString(participantUdk))
                            else if(udkToDisplayName.hasKey("OTHER"))
                                participantData.putString("participantUdkDisplayName",udkToDisplayName.getString("OTHER"))
                            if(participantUdk==defRetailer)
                                defaultRetailerObj=participantData
                            // The same participant objects go into a map keyed by UDK, and a
                            // repeated UDK overwrites the earlier entry.
                            participantJson.putObject(participantUdk, participantData)
                        }
                        // The default retailer is moved to the top of the sorted list
                        if(!defaultRetailerObj.isEmpty) {
                            participantList.remove(defaultRetailerObj)
                            participantList.insert(0, defaultRetailerObj)
                        }

                        derivedDataObj.putObject("participants", participantJson)
                        derivedDataObj.putDataList("sortedRewardsByParticipants",participantList)
                        data.putObject("derivedData",derivedDataObj)
                    }
                    try {
                        // Each reward type's converted object is stored directly in derivedData
                        // under the reward-type key. If an entry throws, the exception is logged
                        // and the loop stops, but the keys already written remain.
                        var balanceByRewardType = rewardDetails.getObject("balanceByRewardType")
                        val iterator = balanceByRewardType.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            val balanceByRewardTypeObj = balanceByRewardType.getObject(key)
                            derivedDataObj.putObject(
                                key,
                                BalanceTransformer.normalizeParticipantRewards(
                                    balanceByRewardTypeObj,
                                    defRetailer
                                )
                            )

                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        DebugLog.logVerbose("Balance", "Exception : $ex")
                    }
                    // derivedData is written back even when there were no participants, so the
                    // reward-type results are kept on their own.
                    data.putObject("derivedData", derivedDataObj)
                }
            }
            return data
        }


        private fun computeRedeemableAmount(dataObj: Data): Data {
            try {
                // Example: redeemable 250, source value 100, limit 200 and destination 5.0 give
                // progress 250 % 100 = 50 and amount (200 / 100) * 5.0 = 10.0. The division is
                // between integers, so 199 / 100 counts as 1.
                val redeemable = dataObj.getInt("redeemableRewards", 0)
                val srcCurVal = dataObj.getPathValue("conversion.sourceCurrencyValue")!!.toInt()
                val srcLimit = dataObj.getPathValue("conversion.sourceCurrencyLimit")!!.toInt()
                // A missing destination value returns the object unchanged. A missing source value
                // or limit fails its !! and is caught below, as is a source value of zero in the %
                // step.
                val dstCurVal = dataObj.getPathValue("conversion.destinationCurrencyValue")
                    ?.toDouble()
                    ?: return dataObj

                dataObj.putIntPath("conversion.progress", redeemable % srcCurVal)
                dataObj.putFloatPath(
                    "conversion.redeemableAmount",
                    (min(redeemable, srcLimit) / srcCurVal) * dstCurVal
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return dataObj
        }

        private fun normalizeParticipantRewards(
            rewardDetailsObj: Data,
            defRetailer: String
        ): Data {
            // Every participant entry is replaced by its converted form, in the same map and under
            // the same key.
            var rewardsByParticipantObj = rewardDetailsObj.getObject("rewardsByParticipant")
            val iterator = rewardsByParticipantObj.keys()
            while (iterator.hasNext()) {
                val retailerUdk = iterator.next()
                val retailerRewards = rewardsByParticipantObj.getObject(retailerUdk)
                rewardsByParticipantObj.putObject(retailerUdk, BalanceTransformer.computeRedeemableAmount(retailerRewards))
            }
            // The default retailer's entry is also exposed under the key "defaultRetailer" so that
            // it can be read without knowing its UDK.
            if (defRetailer.isNotEmpty() && rewardsByParticipantObj.getObject(defRetailer) != null) {
                rewardsByParticipantObj.putObject(
                    "defaultRetailer",
                    rewardsByParticipantObj.getObject(defRetailer)
                )
            }
            rewardDetailsObj.putObject("rewardsByParticipant", rewardsByParticipantObj)

            return rewardDetailsObj
        }

        private fun loadParticipantDisplayNames():Data{
            // The session cache is filled only with a non-empty result, so an empty lookup is
            // parsed again on the next call.
            val partData= CacheManager.getInstance().get("session","AppParticipantUDKDisplayName");
            return (partData as? Data) ?: run {
                var partObj= ViewHelper.parsePageItems("|~ StaticContent.AppParticipantUDKDisplayName.Container.AppParticipantUDKDisplayNameContainer ~|") as Data
                if(!partObj.isEmpty)
                    CacheManager.getInstance().put("session","AppParticipantUDKDisplayName",partObj)
                return partObj;
            }
        }

        private fun applyAttributions(data0: Data, data1: Data): Data {
            // This entry is added to the shared containers object on every call, before matching
            // starts.
            data1.putString("EBO443", "Goldinallitsforms")
            val iterator = data1.keys()
            while (iterator.hasNext()) {
                val key = iterator.next() as String
                // The offer's UDK is compared with each container key, ignoring case. A match sets
                // attributionUdk only when it is absent or null, so an existing value wins.
                if (data0.hasKey("offerUdk") && data0.getString("offerUdk").equals(
                        key,
                        true
                    )
                ) {
                    if (!data0.hasKey("attributionUdk")) {
                        data0.putString("attributionUdk", data1.getString(key))
                    }
                    if (data0.isNull("attributionUdk")) {
                        data0.putString("attributionUdk", data1.getString(key))
                    }
                }
            }
            // The value is read before the key checks. Afterwards, a missing or null
            // attributionUdk is stored as the text "null".
            val attributionUdk = data0.getString("attributionUdk")
            if (!data0.hasKey("attributionUdk")) {
                data0.putString("attributionUdk", "null")
            }
            if (data0.hasKey("attributionUdk") && attributionUdk == JSONObject.NULL) {
                data0.putString("attributionUdk", "null")
            }
            if (data0.hasKey("attributionUdk") && attributionUdk == null) {
                data0.putString("attributionUdk", "null")
            } else if (data0.hasKey("attributionUdk")) {
                if (attributionUdk!!.contentEquals("null"))
                    data0.putString("attributionUdk", "null")
            }
            // The same rule applies to "attribution": a missing or null value is stored as the
            // text "null".
            val attribution = data0.getString("attribution")
            if (!data0.hasKey("attribution")) {
                data0.putString("attribution", "null")
            }
            if (data0.hasKey("attribution") && attribution == JSONObject.NULL) {
                data0.putString("attribution", "null")
            }
            if (data0.hasKey("attribution") && attribution == null) {
                data0.putString("attribution", "null")
            } else if (data0.hasKey("attribution")) {
                if (attribution!!.contentEquals("null"))
                    data0.putString("attribution", "null")
            }
            return data0
        }

        // Offers listed in the priority container come first, ordered by their priority value;
        // the remaining offers follow in their existing order.
        private fun sortByPriority(data: DataList, data1: Data): DataList {
            val sortedData = DataList()
            val priorityMap = HashMap<String, String>()
            // The fixed key gets priority "0". An entry with the same key in the priority
            // container replaces it.
            priorityMap["EBO443"] = "0"
            val iterator = data1.keys()
            while (iterator.hasNext()) {
                val key = iterator.next() as String
                priorityMap[key] = data1.getString(key)
            }
            priorityMap.toList()
                .sortedWith(ByPriorityComparator())
                .toMap().forEach { pair ->
                    val offerData = data.findByValue("\"" + pair.key + "\"")
                    if (!offerData.isEmpty) {
                        sortedData.add(offerData)
                        data.remove(offerData)
                    }
                }
            data.forEach { offer ->
                sortedData.add(offer)
            }
            return sortedData
        }

        internal class ByPriorityComparator : Comparator<Pair<String, String>> {
            override fun compare(
                o1: Pair<String, String>,
                o2: Pair<String, String>
            ): Int {
                // A priority that is not numeric becomes null, and compareValues places null
                // before any number. For example, "abc" sorts ahead of "0".
                return compareValues(o1.second.toDoubleOrNull(), o2.second.toDoubleOrNull())
            }
        }
    }


}
