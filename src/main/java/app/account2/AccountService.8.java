package app.account2;

import android.os.Bundle;
import android.text.TextUtils;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.data.DataLoadHelperInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import app.network.okhttp.SessionManager;
import s1.HttpRequest;
import app.action2.ApiResponse;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.ResponseManipulator;

/**
 * Dispatches named account actions to their handlers, then post-processes successful results or
 * prefixes error codes on the rest.
 */
public class AccountService {

    public static final Map detailCache = new HashMap<>();
    /**
     * orderFrCard remaps card data keys through this map.
     */
    public static final Map addressFieldMap = new HashMap<>();

    public static final Map billingFieldMap = new HashMap<>();
    public static final Map listenerMap = new HashMap<>();

    private static final String TAG = AccountService.class.getSimpleName();

    /**
     * The instance is created when InstanceHolder is first initialized, which the JVM does once
     * and thread-safely on first access.
     */
    private abstract static class InstanceHolder {
        public static final AccountService instance = new AccountService();
    }

    private boolean initialized = false;





    /**
     * Loads retailer details for each entry of the given list (read by its "retailerId" key) and
     * stores them, keyed by retailer id, under the data manager key configured for GETRETAILERDETAILS.
     * @param retailerIds
     * @param helper
     * @throws JSONException
     */
    public void cacheRetailerDetails(List retailerIds, DataLoadHelperInterface helper) throws JSONException {

        // read the cache settings of the retailer details action
        JsonData cachedDetailInformation = new JsonData(String.valueOf(DataLoader2.Companion.getAppContext().getApiActions("GETRETAILERDETAILS")));

        JsonData requestData = new JsonData();
        // The key and cache type come from the action's configuration and decide where the page
        // lands in DataStore.
        String requestDataManagerKey = cachedDetailInformation.getStringOrEmpty("dataManagerKey");
        String requestDataCacheType = cachedDetailInformation.getStringOrEmpty("cacheType");
        JsonData pathParams = new JsonData();

        Bundle data = new Bundle();

        // A null or empty list stores nothing. Otherwise the page is stored even when every load
        // failed.
        if(retailerIds != null && retailerIds.size() > 0) {

            // reusing this data structure here as a page of data
            JsonData detailPage = new JsonData();
            // One request is made per entry, in list order. The same requestData and pathParams
            // objects serve every pass, and "pathParams" is replaced with the current id before
            // each call.
            for (int i = 0; i < retailerIds.size(); i++) {
                // Every element must be a JsonData, or the cast throws ClassCastException.
                String retailerId = ((JsonData)retailerIds.get(i)).getStringOrEmpty("retailerId");

                JsonData pathParam = new JsonData();
                pathParam.putString("retailerId", retailerId);

                pathParams.putObject("pathParams", pathParam);

                requestData.putObject("actionsData", pathParams);
                requestData.putString("actionName", "GETRETAILERDETAILS");

                // get the detail and if it was loaded successfully, push onto page
                ApiResponse retailerDetailed = getInstance().executeAction(requestData, helper);
                // Null or failed responses are left out, so the page holds only the retailers that
                // loaded.
                if (retailerDetailed != null && retailerDetailed.isSuccess()) {
                    detailPage.putObject(retailerId, retailerDetailed);
                }
            }

            // out of pages, send to data store
            DataStore.getInstance().put(requestDataManagerKey, detailPage, requestDataCacheType);
        }

    }



    /**
     * Orders a card for the stored user, shipped to the address given in the card data.
     * Returns null when no user data is stored.
     * @param cardData
     * @param postParams
     * @return
     */
    public ApiResponse orderFrCard(JsonData cardData, JsonData postParams) {

        // cardData must not be null. Its keys are remapped through addressFieldMap to build the
        // request body.
        JsonData queryParams = cardData.copyWithKeyMap(AccountService.addressFieldMap);

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        request.setUrl(HttpRequest.getEndpointUrl("cardfulfillment").toString());
        request.setAuthType("apiAuthType");
        addRequestAttributes(request, "partnerAttributes");

        // The body is added under "postParams" to the caller's object, or to a fresh one when none
        // was given.
        if (postParams == null) {
            postParams = new JsonData();
        }

        JsonData userJD = DataStore.getInstance().getData("UserData");
        // The request is sent only when user data is stored. Otherwise the request built above is
        // discarded and null is returned.
        if (userJD != null && !userJD.isEmpty()) {

            String accountNumber = userJD.getStringOrEmpty("accountNumber");
            // These are fixed order values: one card, shipping address, program "NA".
            queryParams.putString("programId", "NA");
            queryParams.putString("accountNumber", accountNumber);
            queryParams.putString("cardQuantity", "1");
            queryParams.putString("addressType", "Shipping");
            postParams.putObject("postParams", queryParams);
            // The same object serves as the body and as the "postParams" entry.
            request.setBody(queryParams);
            addQueryAndPostParams(request, postParams);
            String response = SessionManager.getInstance().request(request);

            ApiResponse apiResponse = new ApiResponse(response);
            // Only this status text, compared ignoring case, counts as success. Any other response
            // is returned as received, without responseCode or timestamp.
            if (apiResponse.hasKey("Card Order Status") && apiResponse.getStringOrEmpty("Card Order Status").equalsIgnoreCase("Successful order")) {
                apiResponse.putString("responseCode", "SUCCESS");
                // The order time is taken from stored system data, not from the device clock.
                String currentTime = DataStore.getInstance().getSystemData().getStringOrEmpty("now");
                apiResponse.putString("FRCardOrderedTimeStamp", currentTime);
            }
            return apiResponse;
        }
        else {
            return null;
        }








    }

    public ApiResponse executeAction(JsonData requestData, DataLoadHelperInterface helper) throws JSONException {

        String pageNumber = "";
        String pageSize = "";

        String actionName = "";

        // verify action name given
        if (requestData.hasKey("actionName")){
            actionName = requestData.getStringOrEmpty("actionName");
        }

        // A missing or empty action name returns an empty response instead of null, and it never
        // reaches prefixErrorCodes.
        if (TextUtils.isEmpty(actionName)) {
            ApiResponse emptyResponse = new ApiResponse("");
            return emptyResponse;
        }

        // get the page size and number if given
        if (requestData.hasKey("PageNumber")){
            pageNumber = requestData.getStringOrEmpty("PageNumber");
            pageSize = requestData.getStringOrEmpty("PageSize");
        }

        // we want to be sure we don't change the original request data object in place
        JsonData successHandlingDefinition = requestData.getObject("successHandling");
        JsonData errorHandlingDefinition = requestData.getObject("errorHandling");

        // The request is serialized, resolved against its own values, and parsed into a new
        // object. Later edits therefore go to resolvedRequestData and never change the caller's
        // requestData.
        String jsonRequestData = requestData.toString();
        String jsonRequestDataText = ContentUtils.resolveWithData(jsonRequestData, requestData);

        JsonData resolvedRequestData = new JsonData(jsonRequestDataText);

        // add in those bits that need to be the same as the original
        if (successHandlingDefinition != null){
            resolvedRequestData.putObject("successHandling", successHandlingDefinition);
        }

        if (errorHandlingDefinition != null){
            resolvedRequestData.putObject("errorHandling", errorHandlingDefinition);
        }

        // The cases below add defaults into pathParams, queryParams and postParams and then pass
        // only resolvedRequestData. So these must be the objects held inside it. Each one is
        // created empty and attached when absent.
        JsonData pathParams = resolvedRequestData.getObject("pathParams");
        if (pathParams == null) {
            // create pathParams if missing, likewise the query and post params below
            pathParams = new JsonData("{}");
            resolvedRequestData.putObject("pathParams", pathParams);
        }

        JsonData queryParams = resolvedRequestData.getObject("queryParams");
        if (queryParams == null) {
            queryParams = new JsonData("{}");
            resolvedRequestData.putObject("queryParams", queryParams);
        }

        JsonData postParams = resolvedRequestData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
            resolvedRequestData.putObject("postParams", postParams);
        }

        /*****************************************************************************************************************************************/
        // Any code below must access the merged data structure, not the original action data, so as to get data merged from the CMS.
        // Failure to use resolvedRequestData below could result in dropped parameters.
        /*****************************************************************************************************************************************/

        ApiResponse accountResponse = null;

        // formData and secureFormData are always read from the original requestData. A few
        // handlers also receive the original request instead of the resolved one.
        switch(actionName) {
            case "SUBMITSWEEPSTAKE":
                accountResponse = registerMember(resolvedRequestData, requestData.getObject("formData"));
                break;
            case "SUBMITCHECKIN":
                accountResponse = callUrl(resolvedRequestData);
                break;

            case "GETLOCATIONS":
                accountResponse = loadDefaultOffers(requestData);
                break;
            case "LOCATIONCLICK":
                accountResponse = postToUrl(resolvedRequestData);
                break;
            case "REPORTPERMISSIONS":
                accountResponse = postUrlRequest(resolvedRequestData);
                break;
            case "GETTRANSACTIONSHISTORY":
                accountResponse = fetchTransactionHistory(resolvedRequestData, pageNumber, pageSize);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                accountResponse = sendUserRequest(ContentUtils.resolveWithData("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|", null), requestData);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                accountResponse = sendRequest(ContentUtils.resolve("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|"), requestData);
                break;
            case "GETLOCATIONOFFERS": {
                String accountNumber = ContentUtils.resolve("|~ UserData.accountNumber ~|");
                // A siteId given in the query params takes precedence over the selected location.
                String siteId = queryParams.hasKey("siteId") ? queryParams.getStringOrEmpty("siteId") : ContentUtils.resolve("|~ LocationsData.locations[selected].id ~|");
                accountResponse = getOffers(accountNumber, siteId, resolvedRequestData, pageNumber, pageSize);
                break;
            }
            case "GETEARNEDREWARDS":
                accountResponse = getNearbyRewards(resolvedRequestData);
                break;
            case "GETREWARDSINPROGRESS":
                accountResponse = updateRewardsInProgress(resolvedRequestData);
                break;
            case "GETOFFERSBYCATEGORY":
                accountResponse = getOffersByCategory(ContentUtils.resolveWithData("|~ CategoriesData.categories[selected].id ~|", null), resolvedRequestData);
                break;
            case "GETOFFERSBYRETAILER":
                accountResponse = getRetailerOffers(resolvedRequestData, pageNumber, pageSize);
                break;
            case "GETFROFFERS":
                accountResponse = loadCategories(requestData);
                break;
            case "LINKRETAILERCARD":
                JsonData linkRetailerCardPostParams = requestData.getObject("formData");
                accountResponse = getInstance().linkCard(linkRetailerCardPostParams, resolvedRequestData);
                break;
            case "UNLINKRETAILERCARD":
                accountResponse = unlinkCard(resolvedRequestData);
                break;
            case "LINKRETAILERCARDFORFR":
                // This reuses the variable declared in the LINKRETAILERCARD case. All cases share
                // one switch scope, so that declaration must stay where it is.
                linkRetailerCardPostParams = requestData.getObject("formData");
                accountResponse = getInstance().updateCardLink(linkRetailerCardPostParams, resolvedRequestData);
                break;
            case "UNLINKRETAILERCARDFORFR":
                accountResponse = unlinkCardForFr(resolvedRequestData);
                break;
            case "GETMEMBERPROFILE":
                accountResponse = getMemberInfo(resolvedRequestData);
                break;
            case "GETOFFERDETAILS":
                // Each default is filled only when the request did not supply it. siteId defaults
                // to an empty string.
                if(!pathParams.hasKey("offerId")) {
                    pathParams.putString("offerId", ContentUtils.resolveWithData("|~OffersData.offers[selected].id ~|", null));
                }
                if(!queryParams.hasKey("accountNumber")) {
                    queryParams.putString("accountNumber", DataStore.getInstance().getString("UserData.accountNumber"));
                }
                if(!queryParams.hasKey("siteId")) {
                    queryParams.putString("siteId", "");
                }
                accountResponse = getOfferDetails(resolvedRequestData);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                JsonData frictionData = DataStore.getInstance().getData("Internal_FrictionData");
                if(frictionData != null && !frictionData.isEmpty()) {
                    // Once friction data exists, activateOfferActionData and its pathParams must
                    // both be present. Otherwise the next lines throw NullPointerException.
                    JsonData activateOfferDetails = frictionData.getObject("activateOfferActionData");
                    JsonData actionPathParams = activateOfferDetails.getObject("pathParams");
                    String offerId = actionPathParams.getStringOrEmpty("offerId");
                    // The site id is derived by text replacement on the offer id, so it differs
                    // only when the id contains ".id". For example, "Offers.offers[2].id" becomes
                    // "Offers.offers[2].location.id". Every occurrence is replaced.
                    String siteId = offerId.replace(".id", ".location.id");

                    // Unlike GETOFFERDETAILS, these values overwrite whatever the request already
                    // supplied.
                    pathParams.putString("offerId", offerId);

                    queryParams.putString("siteId", siteId);
                    queryParams.putString("accountNumber", DataStore.getInstance().getString("UserData.accountNumber"));

                    accountResponse = getOfferDetails(resolvedRequestData);
                    ResponseManipulator.updateRequirements(accountResponse);
                } else {
                    // This path returns null directly and skips prefixErrorCodes, unlike every
                    // other path through this method.
                    return null;
                }
                break;
            case "SUBMITPROFILEUPDATE":
                accountResponse = updateMember(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETCATEGORIES":
                accountResponse = fetchCategories(resolvedRequestData);
                break;
            case "GETRETAILERCARDS":
                accountResponse = getSortedCards(resolvedRequestData);
                break;
            case "GETLOYALTYCARDS":
                accountResponse = fetchRetailerCard(resolvedRequestData);
                break;
            case "GETUSERPREFERENCES":
                accountResponse = getPreferences(resolvedRequestData);
                break;
            case "SETUSERPREFERENCES":
                accountResponse = updateOptIn(requestData);
                break;
            case "SUBMITPASSWORDCHANGE":
                accountResponse = changePassword(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GENERATESECURITYCODEEMAIL":
                accountResponse = sendSecurityCode(requestData.getObject("formData"), "email", resolvedRequestData);
                break;
            case "GENERATESECURITYCODESMS":
                accountResponse = sendSecurityCode(requestData.getObject("formData"), "sms", resolvedRequestData);
                break;
            case "SUBMITLOGIN":
                accountResponse =  login(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "SUBMITSIGNUP":
                accountResponse = signUp(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETMEMBERATTRIBUTES":
                accountResponse = getMemberAttributes(resolvedRequestData);
                break;
            case "UPDATEMEMBERATTRIBUTES":
                accountResponse = updateMemberAttributes(resolvedRequestData);
                break;
            case "GETMEMBERBALANCE":
                accountResponse = getMemberBalances(resolvedRequestData);
                break;
            case "GETMEMBERBALANCEDETAILS":
                accountResponse = getBalanceDetails(resolvedRequestData);
                break;
            case "GETCATALOG":
                accountResponse = getRetailerCatalog(requestData);
                break;
            case "GETCATALOGREWARDS":
                accountResponse = getRewards(requestData);
                break;
            case "REDEEMPOINTS":
                accountResponse = convertMember( requestData);
                break;
            case "GETTRANSACTIONDETAIL":
                if(!pathParams.hasKey("referenceId")) {
                    pathParams.putString("referenceId", ContentUtils.resolveWithData("|~ TransactionsHistoryData.transactions[selected].referenceId ~|", null));
                }
                accountResponse = getTransactionDetail(resolvedRequestData);
                break;
            case "SUBMITMEMBERIDSTATUS":
                accountResponse = updateMemberIdStatus(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "SUBMITREWARDCODEACTIVATION":
                accountResponse = validateRewardCode(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "ORDERFRCARD":
                accountResponse = orderFrCard(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETPAYMENTTERMS":
                accountResponse = getPaymentTerms(resolvedRequestData);
                break;
            case "GETRETAILERS":
                accountResponse = getNearbyRetailers(resolvedRequestData, helper);
                break;
            case "GETRETAILERDETAILS":
                accountResponse = getRetailer(resolvedRequestData);
                break;
            case "GETPERSONALPRICE":
                accountResponse = getPersonalPrice(resolvedRequestData);
                break;
            case "VALIDATEREWARDCODE":
                accountResponse = checkRewardCode(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETAPISETTINGS":
                accountResponse = fetchSettings(resolvedRequestData);
                break;
            case "VALIDATEEMAIL":
                accountResponse = verifyEmail(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "VALIDATEPHONE":
                accountResponse = verifyPhone(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETSECURITYQUESTIONS":
                if(!queryParams.hasKey("userId")) {
                    queryParams.putString("userId", DataStore.getInstance().getString("UserData.emailAddress"));
                }
                accountResponse = getSecurityQuestions(resolvedRequestData);
                break;
            case "VALIDATESECURITYANSWERS":
                JsonData securityAnswerInput = requestData.getObject("formData");
                if(!postParams.hasKey("userId")) {
                    postParams.putString("userId", DataStore.getInstance().getString("UserData.emailAddress"));
                }
                JsonData questionAndAnswerJD = new JsonData();
                // Only the first stored question is answered. A missing or non-numeric id makes
                // Integer.parseInt throw NumberFormatException.
                int id = Integer.parseInt(DataStore.getInstance().getString("SecurityQuestionsData.questions[0].id"));
                questionAndAnswerJD.putInt("questionId", id);
                // formData must be present, and the answer is read from its "SecurityAnswerInput"
                // field.
                questionAndAnswerJD.putString("answer", securityAnswerInput.getStringOrEmpty("SecurityAnswerInput"));
                List questionsAndAnswers = new ArrayList<>();
                questionsAndAnswers.add(questionAndAnswerJD);
                postParams.putList("questionsAndAnswers", questionsAndAnswers);
                accountResponse = validateSecurityQuestions(resolvedRequestData);
                break;
            case "OFFEROPTIN":
                if(!postParams.hasKey("offerOptStatus")) {
                    postParams.putString("offerOptStatus", "OPTIN");
                }
                accountResponse = addOfferToMember(resolvedRequestData);
                break;
            case "GETPAYMENTCARDCONFIG":
                accountResponse = getCardConfig(resolvedRequestData);
                break;
            case "OPTCARDFORSINGLESWIPE":
                accountResponse = updateSingleSwipe(resolvedRequestData);
                break;
            case "VERIFYELIGIBILITY":
                accountResponse = verifyAccount(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETJSONFROMURL":
                accountResponse = fetchTarget(resolvedRequestData);
                break;
            case "MWSREPLACEZIPLINECARD":
                accountResponse = putMemberAuth(resolvedRequestData);
                break;
            case "GENERATEACHCARD":
                accountResponse = loadUrlData(resolvedRequestData);
                break;
            case "OPTPAYMENTCARD":
                accountResponse = updatePaymentCardOpt(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "LINKPAYMENTCARD":
                accountResponse = getTxnToken(resolvedRequestData);
                break;
            case "UNLINKPAYMENTCARD":
                accountResponse = unlinkPaymentCard(resolvedRequestData);
                break;
            case "SUBMITPAYMENTCARD":
                accountResponse = submitPaymentCard(requestData.getObject("secureFormData"), resolvedRequestData);
                break;
            case "GETRETAILERRULES":
                accountResponse = fetchUrl(resolvedRequestData);
                break;
            case "UPDATERETAILERRULES":
                accountResponse = postUrl(resolvedRequestData);
                break;
            case "DELETEACCOUNT":
                accountResponse = deleteMemberRequest(resolvedRequestData);
                break;
            default:
                // The exact name "GETFROFFERS" is handled above with the unresolved request. Other
                // names that merely contain it land here and get the resolved one.
                if(actionName.contains("GETFROFFERS")) {
                    accountResponse = loadCategories(resolvedRequestData);
                }
                else {
                    accountResponse = executeRequest(resolvedRequestData, helper);
                }
                break;
        }

        if(accountResponse != null) {
            // successful responses are post-processed, all others get their error codes prefixed
            if( accountResponse.isSuccess()) {
                // A successful result is re-wrapped from the manipulated data's text, so callers
                // get a new ApiResponse rather than the handler's own.
                JsonData processedResponseData = ResponseManipulator.manipulateResponse(actionName, accountResponse, helper);
                return new ApiResponse(processedResponseData.toString());
            }
            else {
                return prefixErrorCodes(accountResponse, actionName);
            }
        }
        else {
            // A null handler result also goes through prefixErrorCodes, so that method has to
            // accept a null response.
            return prefixErrorCodes(accountResponse, actionName);
        }










    }



}
