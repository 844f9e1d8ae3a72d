package app.account2;

import android.content.Context;

import app.action2.ApiResponse;
import app.action2.DataStore;
import app.action2.JsonData;
import app.http.HttpRequest;
import app.http.HttpRequest.HttpMethod;
import app.network.okhttp.SessionManager;
import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and sends account-related API requests through the shared SessionManager and wraps each
 * raw reply in an ApiResponse. Several calls read or update entries in the shared DataStore, so
 * they depend on the order in which they run.
 */
public class AccountService {
    private static final String TAG = AccountService.class.getSimpleName();
    public static final Map fieldMap;
    public static final Map detailCache;
    public static final Map addressFieldMap2;
    public static final Map formFieldMap;
    public static final Map billingFieldMap;
    private Context context;

    static {
        // All five maps start empty and are public and mutable, so whatever they hold is shared by
        // every caller and every instance.
        detailCache = new HashMap<Object, Object>();
        addressFieldMap2 = new HashMap<Object, Object>();
        formFieldMap = new HashMap<Object, Object>();
        billingFieldMap = new HashMap<Object, Object>();
        fieldMap = new HashMap<Object, Object>();
    }

    public ApiResponse changePassword(JsonData formData, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        JsonData userData = null;
        JsonData mapped = formData.copyWithKeyMap(fieldMap);
        DataStore ds = null;
        String response = null;

        ds = DataStore.getInstance();
        // This entry is written only by a successful sendSecurityCode. Without that earlier call,
        // no userId is added to the body.
        userData = ds.getData("ChangePasswordUserIdData");
        
        req = new HttpRequest(HttpMethod.PUT);
        req.setUrl(HttpRequest.buildUrl("members/password").toString());
        req.setAuthType("apiAuthType");

        if(userData != null && !userData.isEmpty()) {
            mapped.putString("userId", userData.getStringOrEmpty("userId"));
        }

        req.setBody(mapped);
        addQueryAndPostParams(req, config);
        req.putHeader("tags", AppBootstrap.instance.getTags());

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        // On success, the stored login form takes the new password so later logins use it. Nothing
        // is written when that form entry was never stored.
        if (resp.isSuccess() && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            DataStore.getInstance().getData("Internal_Login_FormData").putString("PasswordInput", formData.getStringOrEmpty("NewPasswordInput"));
        }
        resp.isSuccess();

        return resp;

    }



    public ApiResponse sendSecurityCode(JsonData formData, String response_type, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        JsonData mapped = formData.copyWithKeyMap(detailCache);
        DataStore ds = null;
        String response = null;

        // Any value other than "sms", in any letter case, selects email. A null response_type
        // throws before any request is built.
        if(response_type.equalsIgnoreCase("sms")){
            mapped.putString("channel", "sms");
        }
        else{
            mapped.putString("channel", "email");
        }

        req = new HttpRequest(HttpMethod.POST);
        req.setUrl(HttpRequest.buildUrl("members/password/securitycode").toString());
        req.setAuthType("apiAuthType");
        req.setBody(mapped);
        addQueryAndPostParams(req, config);

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        if (resp.isSuccess()) {
            ds = DataStore.getInstance();
            // The mapped form, including the chosen channel, is kept with "persist" so
            // changePassword can take the userId from it.
            ds.put("ChangePasswordUserIdData", mapped, "persist");
        }

        return resp;

    }



    public ApiResponse verifyPhone(JsonData formData, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String phoneNumber = null;
        String response = null;
        JsonData localData = null;

        req = new HttpRequest(HttpMethod.GET);
        req.setAuthType("apiAuthType");

        localData = new JsonData();
        localData.putObject("formData", formData);

        phoneNumber = ContentUtils.resolveWithData("members/phone/|~ Local.formData.PhoneInput ~|", localData);

        req.setUrl(HttpRequest.buildEncodedUrl(phoneNumber).toString());

        addQueryAndPostParams(req, config);

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        // The presence of a "status" key is enough to mark success; its value is not checked.
        if(resp.hasKey("status"))
            resp.putString("responseCode", "SUCCESS");

        return resp;
    }

    public ApiResponse updateMember(final JsonData formData, final JsonData params) {
        JsonData userData = null;
        JsonData vars = null;
        HttpRequest req = null;
        ApiResponse apiResponse = null;
        JsonData postData = null;
        String path = null;
        final DataStore ds = DataStore.getInstance();
        userData = ds.getData("UserData");
        // With no stored user this returns null and sends no request, so callers must handle a
        // null response.
        if (userData == null || userData.isEmpty()) {
            return apiResponse;
        }
        vars = new JsonData();
        postData = mapProfileFields(formData, vars, userData);
        req = new HttpRequest(HttpMethod.PUT);
        path = "members/|~UserData.accountNumber~|";
        path = ContentUtils.resolveWithData(path, params);
        req.setUrl(HttpRequest.buildUrl(path).toString());
        req.setAuthType("memberAuthType");
        req.setBody(postData);

        addQueryAndPostParams(req, params);
        apiResponse = new ApiResponse(SessionManager.getInstance().request(req));
        // An email change is copied into the stored login form and lastLoggedInUser only when the
        // form carried the email field and the login form already exists.
        if (apiResponse.isSuccess() && formData.hasKey("EmailAddressTextInput") && ds.getData("Internal_Login_FormData") != null) {
            JsonData loginData = ds.getData("Internal_Login_FormData");
            loginData.putString("EmailAddressInput", formData.getStringOrEmpty("EmailAddressTextInput"));
            DataStore.getInstance().put("Internal_Login_FormData", loginData, "secure");
            DataStore.getInstance().setSystemValue("lastLoggedInUser", formData.getStringOrEmpty("EmailAddressTextInput"));

        }

        return apiResponse;
    }


    public ApiResponse verifyAccount(final JsonData formData, final JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;
        String accountId = null;
        JsonData userData = null;
        JsonData postParams = params.getObject("postParams");
        DataStore ds = DataStore.getInstance();


        userData = ds.getData("UserData");
        // This runs before the user check, so it happens even when no request is sent.
        mapEnrollmentFields(formData,postParams);

        // Without stored user data the method returns null. When a request is sent, it carries no
        // body.
        if(userData != null && !userData.isEmpty()) {

            accountId = userData.getStringOrEmpty("accountNumber");

            req = new HttpRequest(HttpMethod.PUT);
            req.setUrl(HttpRequest.buildUrl("members/" + accountId + "/verify").toString());
            req.setAuthType("memberAuthType");
            addQueryAndPostParams(req, params);

            response = SessionManager.getInstance().request(req);
            resp = new ApiResponse(response);

        }

        return resp;

    }


    public ApiResponse verifyEmail(JsonData formData, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String email = null;
        String response = null;
        JsonData localData = null;

        req = new HttpRequest(HttpMethod.GET);
        req.setAuthType("apiAuthType");

        localData = new JsonData();
        localData.putObject("formData", formData);

        email = ContentUtils.resolveWithData("members/mail/|~ Local.formData.EmailInput ~|", localData);

        req.setUrl(HttpRequest.buildEncodedUrl(email).toString());

        addQueryAndPostParams(req, config);

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        if(resp.hasKey("status"))
            resp.putString("responseCode", "SUCCESS");

        return resp;
    }

    public ApiResponse validateRewardCode2(JsonData formData, JsonData params) {
        ApiResponse apiResponse = null;
        String response = null;
        String path = null;
        HttpRequest req = null;
        req = new HttpRequest(HttpMethod.GET);
        // the form data goes into the request params so the path template can resolve against it
        params.putObject("formData", formData);
        path = "promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|";
        path = ContentUtils.resolveWithData(path, params);
        req.setUrl(HttpRequest.buildEncodedUrl(path).toString());
        req.setAuthType("apiAuthType");
        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);
        apiResponse = new ApiResponse(response);

        // A missing ValidCode key and a false ValidCode both leave responseCode unset.
        if(apiResponse.hasKey("ValidCode") && apiResponse.getBoolean("ValidCode")) {
            apiResponse.putString("responseCode", "SUCCESS");
        }

        return apiResponse;

    }

    public ApiResponse fetchSettings(JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;

        req = new HttpRequest(HttpMethod.GET);
        req.setAuthType("apiAuthType");
        req.setUrl(HttpRequest.buildUrl("settings").toString());

        // A null params is replaced here. A non-null params from the caller is changed in place by
        // the two puts below.
        if(params == null) {
            params = new JsonData();
        }
        params.putString("versionNumber", CcmdApplication.getAppVersionName(context));
        params.putString("deviceOS", "Android");

        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);

        resp = new ApiResponse(response);

        return resp;

    }

    public ApiResponse callUrl(JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;
        String path = null;
        req = new HttpRequest(HttpMethod.POST);
        path = params.getStringOrEmpty("url");
        // No data object is supplied, so the url is resolved without any caller values.
        path = ContentUtils.resolveWithData(path, null);
        req.setUrl(HttpRequest.buildUrl(path).toString());
        req.setAuthType("memberAuthType");
        // The POST goes out with an explicitly empty body rather than none.
        req.setEmptyBody();
        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);
        return resp;

    }

    public ApiResponse fetchCategories(JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;
        req = new HttpRequest(HttpMethod.GET);
        req.setUrl(HttpRequest.buildUrl("categories").toString());
        req.setAuthType("apiAuthType");
        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);
        return resp;

    }



    // Holds the lazily created single instance
    private abstract static class InstanceHolder {
        public static final AccountService instance;

        static {
            // This runs during class initialization, on first access to InstanceHolder, and
            // therefore only once. The constructor is not private, so other instances can still be
            // made.
            instance = new AccountService();
        }
    }
}
