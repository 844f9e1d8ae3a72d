package app.account2;

import android.content.Context;
import auth.AccessTokenStore;
import cache.CacheStore;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import app.ui2.DebugLog;
import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.DataStore;
import model.GeoBounds;
import app.action2.JsonData;
import network.HttpRequest;
import network.HttpRequest.HttpMethod;
import app.network.okhttp.SessionManager;
import app.network.okhttp.TaskRunner;

/**
 * Service class for account-related backend API calls.
 */
public class AccountService
{
    public static final Map attributeMap = new HashMap();
    public static final Map detailCache = new HashMap();
    public static final Map billingFieldMap = new HashMap();
    public static final Map fieldMap = new HashMap();
    public static final Map listenerMap = new HashMap();
    private static final String TAG = AccountService.class.getSimpleName();

    private Context context;
    private boolean initialized = false;

    // =========================================================================
    // Initialization
    // =========================================================================

    public void init(Context context)
    {
        // Keeping the application context means the service never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.populateFieldMaps();
        // Every init empties the response cache, so cached responses never outlive a
        // reinitialisation.
        CacheStore.INSTANCE.clear();
    }

    // =========================================================================
    // Authentication
    // =========================================================================

    /**
     * Login with email and password.
     * @param loginForm  JsonData with the "EmailAddressInput" field and the other login fields
     * @param callData   extra params and the "isFingerprintLogin" flag
     * @return ApiResponse with login result
     */
    public ApiResponse login(JsonData loginForm, JsonData callData)
    {
        // The request body carries the fields mapped through the shared static attributeMap, while
        // the stored login form further down keeps the unmapped screen fields.
        JsonData convertedData = loginForm.mapFields(attributeMap);
        HttpRequest req = new HttpRequest(HttpMethod.POST);
        req.setUrl(HttpRequest.apiUrl("login").toString());
        req.setAuthType("apiAuthType");
        req.setBody(convertedData);
        this.addQueryAndPostParams(req, callData);
        String headerString = AppBootstrap.helper.getTags();
        req.putHeader("tags", headerString);
        String result = SessionManager.getInstance().request(req);
        ApiResponse apiResponse = new ApiResponse(result);

        if (apiResponse.isSuccess())
        {
            // Store the member token for subsequent member-scoped API calls
            AccessTokenStore.getInstance().saveMemberTokens(result);

            // Enable DataStore broadcast now that login is complete
            DataStore.getInstance().enableBroadcast();

            // Only a password login updates the stored login form; a fingerprint login leaves it
            // as it was.
            if (!callData.getBoolean("isFingerprintLogin"))
            {
                // A login by another user than the last one drops the stored login
                String prevEmail = ContentUtils.resolve("|~ SystemData.lastLoggedInUser ~|");
                String newEmail = loginForm.getString("EmailAddressInput");
                // The comparison is case-sensitive, so the same address typed with different case
                // also clears the stored login.
                if (!prevEmail.equals(newEmail))
                {
                    BiometricLoginHelper.clearStoredLogin();
                }
                BiometricLoginHelper.saveLoginForm(loginForm);
            }
            // Clear stale response cache after login success
            this.clearCache();
        }
        else if (!apiResponse.isSuccess())
        {
            // Clear stored credentials when a fingerprint login fails
            if (callData.getBoolean("isFingerprintLogin"))
            {
                BiometricLoginHelper.clearStoredLogin();
            }
        }

        // TaskRunner is reset only when isFailure is true; a response for which it is false leaves
        // TaskRunner as it is.
        if (apiResponse.isFailure())
        {
            TaskRunner.reset();
        }

        return apiResponse;
    }

    // =========================================================================
    // Payment Cards
    // =========================================================================

    /**
     * Update the member's single swipe setting.
     * @param params optional extra params
     * @return ApiResponse with the update result, or null without user data
     */
    public ApiResponse updateSingleSwipe(JsonData params)
    {
        ApiResponse response = null;

        DataStore dataStore = DataStore.getInstance();

        JsonData userData = dataStore.getData("UserData");
        // Without stored UserData no request is sent and null is returned, so callers must handle
        // null. The path template reads UserData.accountNumber.
        if (userData != null && !userData.isEmpty())
        {

            // The resolved value is the whole path with the account number filled in, not the
            // number alone.
            String accountNumber = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/cards/singleswipe", params);
            HttpRequest req = new HttpRequest(HttpMethod.PUT);
            // This call is built on serviceUrl, while the transaction detail call uses apiUrl.
            req.setUrl(HttpRequest.serviceUrl(accountNumber).toString());
            req.setAuthType("memberAuthType");
            this.addQueryAndPostParams(req, params);
            String result = SessionManager.getInstance().request(req);
            response = new ApiResponse(result);
        }

        return response;
    }

    // =========================================================================
    // Header Management
    // =========================================================================

    /**
     * Add headers to an HttpRequest from a JsonData headers object.
     * @param req HttpRequest to add headers to
     * @param params JsonData with "headers" key
     * @return the HttpRequest (mutated in place)
     */
    public HttpRequest addHeaders(HttpRequest req, JsonData params)
    {
        // With null or empty params, or with no "headers" key, the request is returned unchanged.
        // Each header value is resolved as a template before it is set.
        if (params != null && !params.isEmpty() && params.has("headers"))
        {
            JsonData headersObj = params.getObject("headers");
            Iterator<String> it = headersObj.keys();
            while (it.hasNext())
            {
                String key = it.next();
                String value = headersObj.getString(key);
                req.putHeader(key, ContentUtils.resolve(value));
            }
        }
        return req;
    }

    // =========================================================================
    // Transactions
    // =========================================================================

    /**
     * Get transaction detail for a specific reference ID.
     * @param params JsonData with pathParams.referenceId
     * @return ApiResponse with transaction detail
     */
    public ApiResponse getTransactionDetail(JsonData params)
    {
        ApiResponse response = null;

        DataStore dataStore = DataStore.getInstance();

        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty())
        {
            // The reference id is read from params under pathParams, reached through the Local
            // prefix.
            String txnPath = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|", params);
            HttpRequest req = new HttpRequest(HttpMethod.GET);
            req.setUrl(HttpRequest.apiUrl(txnPath).toString());
            req.setAuthType("memberAuthType");
            this.addQueryAndPostParams(req, params);
            String result = SessionManager.getInstance().request(req);
            response = new ApiResponse(result);
        }

        return response;
    }


    // =========================================================================
    // Location
    // =========================================================================

    /**
     * Add the search bounds and the client's latitude and longitude to a request.
     */
    public void addLocationParams(JsonData clientData, GeoBounds searchBounds, HttpRequest req)
    {
        // The bounds are sent in their String.valueOf form, for example 40.5 becomes "40.5".
        // Latitude and longitude are passed as the strings stored in clientData.
        req.addQueryParam("minLatitude", String.valueOf(searchBounds.getMinLatitude()));
        req.addQueryParam("maxLatitude", String.valueOf(searchBounds.getMaxLatitude()));
        req.addQueryParam("minLongitude", String.valueOf(searchBounds.getMinLongitude()));
        req.addQueryParam("maxLongitude", String.valueOf(searchBounds.getMaxLongitude()));
        req.addQueryParam("latitude", clientData.getString("latitude"));
        req.addQueryParam("longitude", clientData.getString("longitude"));
        req.addQueryParam("longitude", clientData.getString("longitude"));
    }

    // =========================================================================
    // Session Token Get
    // =========================================================================

    /**
     * Get a session transaction token for the current member.
     * @param params JsonData with account info
     * @return ApiResponse with txn token
     */
    public ApiResponse getTxnToken(JsonData params)
    {
        ApiResponse response = null;

        DataStore dataStore = DataStore.getInstance();

        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty())
        {
            String path = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/txntoken", params);
            HttpRequest req = new HttpRequest(HttpMethod.GET);
            req.setUrl(HttpRequest.serviceUrl(path).toString());
            req.setAuthType("memberAuthType");
            this.addQueryAndPostParams(req, params);
            String result = SessionManager.getInstance().request(req);
            response = new ApiResponse(result);
        }

        return response;
    }

    /**
     * Add query string parameters and POST parameters to a request.
     * Handles template resolution (|~ UserData.accountNumber ~|),
     * fixed query values for the Generic config, and JsonData post params.
     */
    public void addQueryAndPostParams(HttpRequest req, JsonData params)
    {
        // Nothing to add without both a request and params
        if (req == null || params == null) return;

        // Query Data
        if (params.has("queryParams"))
        {
            JsonData queryObj = params.getObject("queryParams");
            Iterator<String> qIt = queryObj.keys();
            while (qIt.hasNext())
            {
                String key = qIt.next();
                String value = queryObj.getString(key);
                // Query values are resolved without call data.
                value = ContentUtils.resolveWithData(value, null);
                req.addQueryParam(key, value);

                // Fixed categories, offer types and retailer for the Generic config
                if (ConfigManager.getString("configName").equalsIgnoreCase("Generic"))
                {
                    if (key.equalsIgnoreCase("categoryIds"))
                    {
                        req.addQueryParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");
                    }
                    if (key.equalsIgnoreCase("offerType"))
                    {
                        req.addQueryParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT");
                    }
                    if (key.equalsIgnoreCase("retailerUdk"))
                    {
                        req.addQueryParam(key, "1P_Smittyscr");
                    }
                }
            }
        }

        // POST parameters
        if (params.has("postParams"))
        {
            JsonData postParams = params.getObject("postParams");

            Iterator<String> postIt = postParams.keys();

            // Create the request body if it has none yet
            JsonData postData = req.getBody();
            // Post params are written into the body the caller already set, so setBody has to come
            // before this call; a setBody after it would drop the post params.
            if (postData == null)
            {
                req.setBody(new JsonData());

                postData = req.getBody();
            }

            while (postIt.hasNext())
            {
                String key = postIt.next();

                // The checks run in order: list, then string, then other primitive, and only then
                // the object parse.
                if (postParams.isList(key))
                {
                    // This element is declared as a list
                    postData.putList(key, postParams.getList(key));
                }
                else if (postParams.isString(key))
                {
                    postData.putValue(key, postParams.getString(key));
                }
                else if (postParams.isPrimitive(key))
                {
                    postData.putValue(key, postParams.getValue(key));
                }
                else
                {
                    // Otherwise the resolved value is parsed as an object, or kept as text if that is empty
                    String postValue = postParams.getString(key);
                    postValue = ContentUtils.resolveWithData(postValue, null);
                    JsonData postSubData = new JsonData(postValue);

                    if (postSubData.isEmpty())
                    {
                        postData.putString(key, postValue);
                    }
                    else
                    {
                        postData.putObject(key, postSubData);
                    }
                }
            }
        }
    }

    // =========================================================================
    // Payment Cards (additional)
    // =========================================================================

    /**
     * Submit a payment card for linking.
     * Fields are mapped from screen field names to backend API POST fields.
     * @param inputData raw screen fields
     * @param callData extra params used for path resolution and request params
     */
    public ApiResponse submitPaymentCard(JsonData inputData, JsonData callData)
    {

    /* Input Parameter Acquisition */
        JsonData postParms = inputData.mapFields(billingFieldMap);

    /* Construct User Flow */
        ApiResponse response = null;
        DataStore dataStore = DataStore.getInstance();
        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty())
        {
            String resolvedPath;
            String urlPath = null;

            // Base path
            urlPath = "members/|~ UserData.accountNumber ~|/paymentcard/link";

            // The path is resolved against callData, the same data later passed to
            // addQueryAndPostParams.
            resolvedPath = ContentUtils.resolveWithData(urlPath, callData);

            // Authentication: always use member token for POST /members/{accountNumber}/paymentcard/link

            // The singleSwipe flag is sent as an enrollment status
            JsonData enrollmentStatus = new JsonData();
            // "true" and "false" are matched ignoring case. Any other value still removes
            // singleSwipe but adds an empty enrollmentStatus object.
            if (postParms.has("singleSwipe")){

                if(postParms.getString("singleSwipe").equalsIgnoreCase("true")){
                    enrollmentStatus.putString("singleSwipe", "OptIn");

                }else if(postParms.getString("singleSwipe").equalsIgnoreCase("false")){
                    enrollmentStatus.putString("singleSwipe", "OptOut");
                }
                postParms.remove("singleSwipe");
                postParms.putObject("enrollmentStatus",enrollmentStatus);
            }
                // Build and make the request
                HttpRequest req = new HttpRequest(HttpMethod.POST);
                // The body is set before addQueryAndPostParams, so any post params in callData are
                // merged into the mapped card fields.
                req.setUrl(HttpRequest.serviceUrl(resolvedPath).toString());
                req.setAuthType("memberAuthType");
                req.setBody(postParms);
                this.addQueryAndPostParams(req, callData);
                String result = SessionManager.getInstance().request(req);
                response = new ApiResponse(result);
        }
        // The response is logged even when it is null because no user data was found.
        DebugLog.logDebug("frictionDebugging*** ", "submit payment card response " + response);
        return response;
    }

    // =========================================================================
    // User Requests
    // =========================================================================

    /**
     * User-request API call for the given sub path.
     */
    public ApiResponse sendUserRequest(String subPath, JsonData params)
    {
        return this.fetchNearbyLocations(subPath, params);
    }

    // =========================================================================
    // Session Management
    // =========================================================================


    public void clearCache()
    {
        CacheStore.INSTANCE.clear();
    }

    // =========================================================================
    // Retailer Terms Mapping
    // =========================================================================

    /**
     * Moves each entry of the response's "terms" list to a key of its own:
     * the payment retailer key from SettingsData where one is configured for
     * its "retailerId", else the "retailerId" itself. The "terms" list is then removed.
     */
    public ApiResponse mapRetailerTerms(ApiResponse apiResponse)
    {
        DataStore dataStore = DataStore.getInstance();
        JsonData settingsData = dataStore.getData("SettingsData");
        JsonData mapData =   settingsData.getObject("paymentRetailers");
        // The "terms" list is removed only when it is present and non-empty; an empty list stays
        // in the response. Example: retailerId "12" with paymentRetailers {"12":"abc"} is stored
        // under "abc", and an unmapped "12" is stored under "12".
        if(apiResponse.has("terms")) {
            List<JsonData> terms = apiResponse.getList("terms");
            if (terms != null && terms.size() > 0) {
                for (int i = 0; i < terms.size(); i++) {
                    String retailerId = terms.get(i).getString("retailerId");
                    if (mapData != null && mapData.has(retailerId)) {
                        String paymentRetailerId = mapData.getString(retailerId);
                        apiResponse.putObject(paymentRetailerId, terms.get(i));
                    }
                    else{
                        apiResponse.putObject(retailerId, terms.get(i));
                    }
                }
                apiResponse.remove("terms");
            }
        }

        return apiResponse;
    }

    // =========================================================================
    // Promo Code Validation
    // =========================================================================

    /**
     * Validate a rewards/promo code entered by the user.
     *
     * @param screenData  resolved screen form data
     * @param callData    call data used for template resolution and request params
     * @return ApiResponse, or null without user data
     */
    public ApiResponse validateRewardCode(JsonData screenData, JsonData callData)
    {
        ApiResponse response = null;
        DataStore dataStore = DataStore.getInstance();
        JsonData userData = dataStore.getData("UserData");
        // Without stored UserData nothing is sent and null is returned.
        if (userData == null || userData.isEmpty())
        {
            return response;
        }

        /* Input Parameter Acquisition */
        callData.putObject("formData", screenData);
        /* Construct User Flow */

        // Build URL from template variables
        String urlPath = ContentUtils.resolveWithData("promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|", callData);

        HttpRequest req = new HttpRequest(HttpMethod.GET);
        req.setUrl(HttpRequest.promotionUrl(urlPath).toString());
        req.setAuthType("apiAuthType");
        this.addQueryAndPostParams(req, callData);

        String result = SessionManager.getInstance().request(req);
        ApiResponse apiResponse = new ApiResponse(result);

        // A valid code is reported as a successful response
        if (apiResponse.has("ValidCode") && apiResponse.getBoolean("ValidCode"))
        {
            apiResponse.putString("responseCode", "SUCCESS");
        }

        return apiResponse;
    }

    // =========================================================================
    // Security Questions
    // =========================================================================

    /**
     * Get the security questions list.
     * GET members/security/questions
     */
    public ApiResponse getSecurityQuestions(JsonData callData)
    {
        // There is no UserData check and the call uses api auth, so it can be made before any
        // member has logged in.
        ApiResponse response = null;

        HttpRequest req = new HttpRequest(HttpMethod.GET);
        req.setUrl(HttpRequest.apiUrl("members/security/questions").toString());
        req.setAuthType("apiAuthType");
        this.addQueryAndPostParams(req, callData);
        String result = SessionManager.getInstance().request(req);
        response = new ApiResponse(result);

        return response;
    }


}
