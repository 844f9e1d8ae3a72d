/*
 * Post-processes API responses by request type before they are passed on, and later rewrites
 * cached offer responses in place. manipulateResponse is the entry point. It times the work with a
 * Firebase trace and sends offer responses through processOffers, which calls
 * deriveRequirementsMet for each offer. Transaction history goes through
 * extractCpgRewardTransactions, and other types go to DataMappers or a supplied helper; the result
 * then goes to ActionProcessor. updateRequirements and updateFrictionStatus walk the shared
 * DataStore cache, reapply processOffers or markFrictionOfferOptIn to each entry holding offers or
 * offerDetails, and store each one back. maybeDeriveUserData separately enriches user data in
 * place.
 */
package app.action2;

import android.text.TextUtils;

import app.api.ApiActionLoader;
import app.bridge.MapConverter;
import app.member.tasks.TransactionDetailMapper;
import com.google.firebase.perf.FirebasePerformance;
import app.ui2.DebugLog;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.google.firebase.perf.metrics.Trace;
import com.melvero.common.data.DataLoadHelperInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ResponseManipulator {
    /**
     * Mutates response in place rather than returning it. Only a requestType equal to "UserData"
     * reaches deriveUserData, and every other type leaves the response untouched; the hash switch
     * only filters before the equals check.
     */
    static void maybeDeriveUserData(String requestType, JsonData response) {
        byte b = -1;
        switch (requestType.hashCode()) {
            case -202320331:
                if (requestType.equals("UserData")) {
                    b = 0;
                    break;
                }
                break;
            default:
                break;
        }
        switch (b) {
            case 0:
                deriveUserData(response);
                break;
            default:
                break;
        }
    }

    /**
     * requestType must be non-null, because switching on a null String throws
     * NullPointerException. Each handler either replaces response with its result or mutates it.
     * The final value is both what runParallelRequests receives and what is returned, so follow-up
     * requests work from the manipulated data.
     */
    public static JsonData manipulateResponse(String requestType, JsonData response, DataLoadHelperInterface dataLoadHelper) {
        FirebasePerformance perfMonitor = FirebasePerformance.getInstance();
        StringBuilder sb = new StringBuilder();
        if (Integer.parseInt("0") == 0) {
            sb.append("Manipulation_trace : ");
        }
        // The trace name is the fixed prefix plus requestType, for example "Manipulation_trace :
        // GETMEMBERBALANCE", so each request type is timed under its own name; the trace is
        // stopped just before returning.
        Trace trace = perfMonitor.newTrace(sb.append(requestType).toString());
        if (Integer.parseInt("0") == 0) {
            trace.start();
        }
        switch (requestType) {
            case "GETOFFERSBYCATEGORY":
            case "GETOFFERSBYRETAILER":
            case "GETLOCATIONOFFERS":
            case "GETOFFERDETAILS":
                // The four offer types first process their top-level offers or offerDetails, then
                // fall through so that the categories list is handled as well.
                response = processOffers(response, null);
                // falls through to the category handling
            case "GETFROFFERS":
                // Each category carries its own OffersData object, which is processed in place
                // with no met-requirements set, so only the values already in the data decide
                // whether requirements are met.
                for (Object categoryOfferDataObject : response.getList("categories")) {
                    processOffers(Integer.parseInt("0") != 0 ? null : ((JsonData) categoryOfferDataObject).getObject("OffersData"), null);
                }
                break;
            case "GETTRANSACTIONSHISTORY":
                response = extractCpgRewardTransactions(response);
                break;
            case "GETTRANSACTIONDETAIL":
                response = TransactionDetailMapper.mapper.mapTransactionDetail(response);
                break;
            case "GETPAYMENTCARDCONFIG":
                response = DataMappers.transformer.deriveCardConfig(response);
                break;
            case "GETMEMBERATTRIBUTES":
                response = mapMemberAttributes(response);
                break;
            case "GETRETAILERCARDS":
                response = DataMappers.transformer.ensurePaymentCardConfig(response);
                break;
            case "GETMEMBERBALANCE":
                response = DataMappers.transformer.transformBalanceData(response);
                break;
            case "GETREWARDSINPROGRESS":
                response = DataMappers.transformer.transformRewardsInProgress(response);
                break;
            default:
                // Request types that merely contain GETFROFFERS, rather than equal it, are treated
                // as a flat offer response instead of a categorised one.
                if (requestType.contains("GETFROFFERS")) {
                    response = processOffers(response, null);
                    break;
                } else if (dataLoadHelper != null) {
                    // Other types go to the helper as a plain Map and come back converted to
                    // JsonData; without a helper the response passes through unchanged.
                    response = MapConverter.toDataObject(dataLoadHelper.manipulateResponse(requestType, MapConverter.toMap(response)));
                    break;
                }
                break;
        }
        ActionProcessor.runParallelRequests(requestType, response);
        trace.stop();
        return response;
    }

    /**
     * Returns null for null input instead of handing it to the transformer.
     */
    private static JsonData mapMemberAttributes(JsonData data) {
        if (data == null) {
            return null;
        }
        return DataMappers.transformer.transformAttributes(data);
    }

    /**
     * Mutates data in place and also returns it, and null or empty input comes back as is. A
     * top-level offers key takes precedence over offerDetails when both exist.
     * offerMetRequirements may be null, which deriveRequirementsMet checks before using it.
     */
    static JsonData processOffers(JsonData data, HashSet<String> offerMetRequirements) {
        if (!(data == null || data.isEmpty())) {
            if (data.hasKey("offers")) {
                List<JsonData> offerList = data.getList("offers");
                if (offerList != null && offerList.size() > 0) {
                    Iterator<JsonData> it = offerList.iterator();
                    while (it.hasNext()) {
                        JsonData offer = it.next();
                        // Each offer gets its allRequirementsMet flag and then its derived
                        // categories.
                        deriveRequirementsMet(offerMetRequirements, offer);
                        DataMappers.transformer.deriveOfferCategories(offer);
                    }
                    // The list is removed and replaced by a copy sorted on each offer's rank
                    // field, so readers of the response see the offers reordered.
                    data.remove("offers");
                    data.putList("offers", AppBootstrap.BootstrapUtils.sortByKey(offerList, "rank", true));
                }
            } else if (data.hasKey("offerDetails")) {
                // A single offer-detail response gets the same requirement and category derivation
                // as a list entry, plus attribute rewards, but no sorting.
                JsonData offerDetail = data.getObject("offerDetails");
                if (!(offerDetail == null || offerDetail.isEmpty())) {
                    deriveRequirementsMet(offerMetRequirements, offerDetail);
                    if (Integer.parseInt("0") == 0) {
                        DataMappers.transformer.deriveOfferCategories(offerDetail);
                    }
                    DataMappers.transformer.deriveAttributeRewards(offerDetail);
                }
            }
        }
        return data;
    }

    /**
     * Adds a derivedData object to a non-empty response. It holds cpgIssuanceTransactions, present
     * even when empty, and transactions, present only when some transaction redeemed more than
     * zero. Null or empty responses are returned without derivedData, and the original
     * transactions list stays in place.
     */
    static JsonData extractCpgRewardTransactions(JsonData response) {
        String issuanceType;
        JsonData derivedData = new JsonData();
        List<JsonData> cpgRewardTransactions = new ArrayList<>();
        if (!(response == null || response.isEmpty())) {
            if (response.hasKey("transactions")) {
                List<JsonData> transactionList = response.getList("transactions");
                if (Integer.parseInt("0") != 0) {
                    transactionList = null;
                }
                List<JsonData> transactions = new ArrayList<>();
                // Example: a transaction with rewards of issuanceType CPG and POINTS and
                // totalRedeemed 5.0 yields a copy holding only the CPG reward, and the transaction
                // itself is also listed under transactions.
                for (JsonData transaction : transactionList) {
                    if (transaction.hasKey("rewards")) {
                        List<JsonData> rewards = transaction.getList("rewards");
                        if (Integer.parseInt("0") != 0) {
                            rewards = null;
                        }
                        List<JsonData> cpgRewards = new ArrayList<>();
                        for (JsonData reward : rewards) {
                            if (Integer.parseInt("0") != 0) {
                                reward = null;
                                issuanceType = null;
                            } else {
                                issuanceType = reward.getStringOrEmpty("issuanceType");
                            }
                            // Matching ignores case; a missing issuanceType reads as empty and so
                            // never matches.
                            if (issuanceType.equalsIgnoreCase("CPG")) {
                                cpgRewards.add(reward);
                            }
                        }
                        if (cpgRewards.size() > 0) {
                            // The copy is built by reparsing the transaction's string form, so
                            // replacing its rewards leaves the transaction in the response
                            // unchanged.
                            JsonData cpgTransaction = new JsonData(transaction.toString());
                            if (Integer.parseInt("0") != 0) {
                                cpgTransaction = null;
                            } else {
                                cpgTransaction.remove("rewards");
                            }
                            cpgTransaction.putList("rewards", cpgRewards);
                            cpgRewardTransactions.add(cpgTransaction);
                        }
                    }
                    // A totalRedeemed value that cannot be read as a float is logged and that
                    // transaction is left out of the redeemed list, while the loop carries on.
                    try {
                        if (transaction.hasKey("totalRedeemed") && transaction.getFloat("totalRedeemed") > 0.0f) {
                            transactions.add(transaction);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!transactions.isEmpty()) {
                    derivedData.putList("transactions", transactions);
                }
            }
            derivedData.putList("cpgIssuanceTransactions", cpgRewardTransactions);
            response.putObject("derivedData", derivedData);
        }
        return response;
    }

    /**
     * Writes into data in place. derivedData receives primaryPhone, primaryAddress and a
     * preferences object when they are found, while stateAbbreviation goes directly on data, not
     * under derivedData. derivedData is attached to any non-empty data, even when none of the
     * three source keys exist.
     */
    private static void deriveUserData(JsonData data) {
        JsonData userData;
        if (!(data == null || data.isEmpty())) {
            JsonData derivedData = new JsonData();
            JsonData primaryPhone = null;
            JsonData primaryAddress = null;
            if (data.hasKey("phoneNumber")) {
                Iterator it = data.getList("phoneNumber").iterator();
                // Stops at the first phone whose category is P, ignoring case, so later matches
                // are never considered.
                while (true) {
                    if (it.hasNext()) {
                        Object next = it.next();
                        String category;
                        if (Integer.parseInt("0") != 0) {
                            userData = null;
                            category = null;
                        } else {
                            userData = (JsonData) next;
                            category = userData.getStringOrEmpty("category");
                        }
                        if (category.equalsIgnoreCase("P")) {
                            primaryPhone = userData;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // only set when a primary phone was found
                if (primaryPhone != null) {
                    derivedData.putObject("primaryPhone", primaryPhone);
                }
            }
            if (data.hasKey("address")) {
                Iterator it2 = data.getList("address").iterator();
                // Same first-match rule as for phones, using the address type field.
                while (true) {
                    if (it2.hasNext()) {
                        Object next = it2.next();
                        String type;
                        if (Integer.parseInt("0") != 0) {
                            userData = null;
                            type = null;
                        } else {
                            userData = (JsonData) next;
                            type = userData.getStringOrEmpty("type");
                        }
                        if (type.equalsIgnoreCase("P")) {
                            primaryAddress = userData;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // only set when a primary address was found
                if (primaryAddress != null) {
                    ApiActionLoader.PostClientImpl postClient = ApiActionLoader.postClient;
                    CcmdApplication.Companion companion = CcmdApplication.Companion;
                    if (Integer.parseInt("0") != 0) {
                        companion = null;
                    }
                    // The state abbreviation is looked up from the primary address's zipCode
                    // through the post client, using the application context.
                    String stateAbbreviation = postClient.getStateAbbreviation(companion.getInstance().getApplicationContext(), primaryAddress.getStringOrEmpty("zipCode"));
                    if (Integer.parseInt("0") == 0) {
                        data.putString("stateAbbreviation", stateAbbreviation);
                    }
                    derivedData.putObject("primaryAddress", primaryAddress);
                }
            }
            if (data.hasKey("preferences")) {
                JsonData preferencesData = new JsonData();
                List<JsonData> preferencesList = null;
                if (Integer.parseInt("0") == 0) {
                    preferencesList = data.getList("preferences");
                }
                // Preferences are re-keyed by their code, so a list entry with code EMAIL becomes
                // reachable as preferences.EMAIL.
                for (JsonData preferenceData : preferencesList) {
                    preferencesData.putObject(preferenceData.getStringOrEmpty("code"), preferenceData);
                }
                derivedData.putObject("preferences", preferencesData);
            }
            data.putObject("derivedData", derivedData);
        }
    }

    /**
     * A requirement counts as met when its value is non-empty and not NO in any case. An unmet
     * requirement whose key is in offerMetRequirements is rewritten to Yes; any other unmet
     * requirement makes the offer fail. Example: {CCLinked: No, Age: Yes} with set {CCLinked}
     * gives CCLinked Yes and allRequirementsMet Yes, and with a null set gives No. An offer
     * without requirements gets Yes.
     */
    private static void deriveRequirementsMet(HashSet<String> offerMetRequirements, JsonData offerData) {
        String st;
        boolean offerMetsRequirement = true;
        if (offerData.hasKey("requirements")) {
            JsonData requirementsData = offerData.getObject("requirements");
            Iterator it = requirementsData.keys();
            while (it.hasNext()) {
                st = (String) it.next();
                String requirementMet = requirementsData.getStringOrEmpty(st);
                if (Integer.parseInt("0") != 0) {
                    st = null;
                    requirementMet = null;
                }
                if (!TextUtils.isEmpty(requirementMet) && !requirementMet.equalsIgnoreCase("NO")) {
                    continue;
                }
                if (offerMetRequirements != null && offerMetRequirements.contains(st)) {
                    requirementsData.putString(st, "Yes");
                    continue;
                }
                offerMetsRequirement = false;
            }
        }
        // A new derivedData object is built and written on every call, so its flag reflects only
        // this pass.
        JsonData derivedData = new JsonData();
        if (offerMetsRequirement) {
            st = "Yes";
        } else {
            st = "No";
        }
        derivedData.putString("allRequirementsMet", st);
        offerData.putObject("derivedData", derivedData);
    }

    /**
     * In an offers list, only offers whose id equals campaignId, ignoring case, get
     * frictionOfferStatus optIn. For an offerDetails response the detail is marked without
     * comparing ids. Null or empty responses are left alone.
     */
    private static void markFrictionOfferOptIn(JsonData response, String campaignId) {
        if (response != null && !response.isEmpty()) {
            if (response.hasKey("offers")) {
                List<JsonData> offerList = response.getList("offers");
                if (offerList != null && offerList.size() > 0) {
                    for (JsonData offer : offerList) {
                        if (offer.getStringOrEmpty("id").equalsIgnoreCase(campaignId)) {
                            offer.putString("frictionOfferStatus", "optIn");
                        }
                    }
                    // The marked list, still the same list object, is put back under offers after
                    // the removal.
                    response.remove("offers");
                    response.putList("offers", offerList);
                }
            } else if (response.hasKey("offerDetails")) {
                JsonData offerDetail = response.getObject("offerDetails");
                if (offerDetail != null && !offerDetail.isEmpty()) {
                    offerDetail.putString("frictionOfferStatus", "optIn");
                }
            }
        }
    }

    /**
     * Marks the campaign as opted in across every cached offer response and stores each one back.
     * Entries loaded from prefs are plain JsonData and are marked too.
     */
    public static void updateFrictionStatus(String campaignId) {
        // Each matching entry is mutated in place, then written back through DataStore.put under
        // the same key.
        Map<String, JsonData> dataStore = DataStore.getInstance().getCache();
        for (String key : dataStore.keySet()) {
            JsonData dataObj = dataStore.get(key);
            if (dataObj != null && (dataObj.hasKey("offers") || dataObj.hasKey("offerDetails"))) {
                StringBuilder sb = new StringBuilder();
                if (Integer.parseInt("0") == 0) {
                    sb.append("before manipulating FrictionStatus JsonData   :");
                    DebugLog.logDebug("paginationDebuging", sb.append(dataObj).toString());
                }
                JsonData response = null;
                try {
                    if (Integer.parseInt("0") == 0) {
                        response = dataObj;
                    }
                    // A ClassCastException from an entry of unexpected shape is swallowed, so the
                    // remaining cache entries are still processed.
                    markFrictionOfferOptIn(response, campaignId);
                    StringBuilder sb2 = new StringBuilder();
                    if (Integer.parseInt("0") == 0) {
                        sb2.append("after manipulating FrictionStatus JsonData   :");
                    }
                    DebugLog.logDebug("paginationDebuging", sb2.append(dataObj).toString());
                    DataStore.getInstance().put(key, dataObj, "no");
                } catch (ClassCastException e) {
                }
            }
            // Categorised offer responses keep their offers inside each category's OffersData, so
            // those nested objects are marked one by one.
            if (key.contains("GETFROFFERS")) {
                for (JsonData categoryOfferDataObject : (List<JsonData>) dataObj.getList("categories")) {
                    try {
                        markFrictionOfferOptIn(categoryOfferDataObject.getObject("OffersData"), campaignId);
                    } catch (ClassCastException e2) {
                    }
                }
            }
        }
    }

    /**
     * Collects the set of met requirement keys, then reruns processOffers on every cached offer
     * response. Unmet requirements found in that set turn to Yes and allRequirementsMet is
     * recomputed, and each entry is stored back. Because processOffers runs in full, offers lists
     * are also re-sorted by rank and their categories derived again.
     */
    public static void updateRequirements(ApiResponse response) {
        HashSet<String> metRequirements = new HashSet<>();
        if (Integer.parseInt("0") == 0) {
            JsonData internalData = DataStore.getInstance().getData("Internal_FrictionData");
            if (internalData != null) {
                String currentRequirement = internalData.getStringOrEmpty("currentRequirement");
                // A current friction requirement of MCLinked or CCLinked, in any case, counts as
                // the CCLinked requirement being met.
                if (currentRequirement.equalsIgnoreCase("MCLinked") || currentRequirement.equalsIgnoreCase("CCLinked")) {
                    metRequirements.add("CCLinked");
                }
            }
        }
        JsonData requirementDetailsResponse = new JsonData();
        if (Integer.parseInt("0") != 0) {
            response = null;
        } else {
            if (response != null) {
                if (response.isSuccess()) {
                    // Only a successful response contributes; each requirement whose value is YES,
                    // in any case, is added. Example: internal data MCLinked plus requirements
                    // {Enroll: Yes, Age: No} gives the set {CCLinked, Enroll}.
                    if (response.getObject("offerDetails").getObject("requirements") != null) {
                        // requirementDetailsResponse ends up holding the requirements object,
                        // which only the closing log line prints; it stays an empty JsonData when
                        // no usable response was given.
                        requirementDetailsResponse = response.getObject("offerDetails");
                        if (Integer.parseInt("0") == 0) {
                            requirementDetailsResponse = requirementDetailsResponse.getObject("requirements");
                        }
                        Iterator it = requirementDetailsResponse.keys();
                        while (it.hasNext()) {
                            String str = (String) it.next();
                            String requirementMet = requirementDetailsResponse.getStringOrEmpty(str);
                            if (Integer.parseInt("0") != 0) {
                                str = null;
                                requirementMet = null;
                            }
                            if (requirementMet.equalsIgnoreCase("YES")) {
                                metRequirements.add(str);
                            }
                        }
                    }
                }
            }
        }
        Map<String, JsonData> dataStore = DataStore.getInstance().getCache();
        if (Integer.parseInt("0") != 0) {
            dataStore = null;
        }
        for (String key : dataStore.keySet()) {
            JsonData dataObj = (JsonData) dataStore.get(key);
            if (dataObj != null && (dataObj.hasKey("offers") || dataObj.hasKey("offerDetails"))) {
                StringBuilder sb = new StringBuilder();
                if (Integer.parseInt("0") == 0) {
                    sb.append("before manipulating Requirement JsonData - ");
                    sb.append(key);
                }
                sb.append(" : ");
                sb.append(dataObj);
                DebugLog.logDebug("frictionDebugging*** ", sb.toString());
                JsonData apiResponseDataObj = null;
                if (Integer.parseInt("0") == 0) {
                    apiResponseDataObj = dataObj;
                }
                // Running processOffers here also rewrites each offer's derivedData with the new
                // allRequirementsMet result before the entry is stored back.
                processOffers(apiResponseDataObj, metRequirements);
                StringBuilder sb2 = new StringBuilder();
                if (Integer.parseInt("0") == 0) {
                    sb2.append("after manipulating Requirement JsonData - ");
                    sb2.append(key);
                }
                sb2.append(" : ");
                sb2.append(dataObj);
                DebugLog.logDebug("frictionDebugging*** ", sb2.toString());
                DataStore.getInstance().put(key, dataObj, "no");
            }
        }
        DebugLog.logDebug("frictionDebugging*** ", new StringBuilder().append(Integer.parseInt("0") != 0 ? null : "finished updating req").append(requirementDetailsResponse.toString()).toString());
    }
}
