package app.account2;

import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.JsonData;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import auth.AccessTokenStore;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.CommonInit;
import http.HttpRequest;
import java.util.HashMap;
import java.util.Map;
import app.network.okhttp.SessionManager;
import app.network.okhttp.TaskRunner;

public class AccountService {

    public static final Map detailCache = new HashMap<>();
    public static final Map addressFieldMap = new HashMap<>();
    public static final Map addressFieldMap2 = new HashMap<>();
    public static final Map formFieldMap = new HashMap<>();
    public static final Map billingFieldMap = new HashMap<>();
    public static final Map fieldMap = new HashMap<>();
    private Context context;

    // Holds the single instance, created on first use.
    private abstract static class SingletonHolder {
        /**
         * The JVM initializes the holder class once, on first access, so concurrent first calls
         * see a single instance.
         */
        public static final AccountService INSTANCE = new AccountService();
    }

    private ApiResponse loadUrlData( JsonData value1 )
    {
        HttpRequest request = new HttpRequest( HttpRequest.HttpMethod.GET);

        // The "url" value is resolved with no data before the API URL is built. A missing key
        // yields an empty string.
        String value2 = value1.getStringOrEmpty("url");
        String value3 = ContentUtils.resolveWithData(value2, null);

        request.setUrl(HttpRequest.buildApiUrl(value3).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, value1);

        String responseData = SessionManager.getInstance().request(request);

        return new ApiResponse(responseData);
}


        private ApiResponse updateOptIn(JsonData value1)
        {
            JsonData value31 = value1.getObject("actionsData");
            String value2 = value31.getStringOrEmpty("preferenceId");
            boolean value3 = value31.getBoolean("optInstatus");
            // The postParams fallback is used only when the top-level preferenceId is empty. In
            // that case preferenceId and optIn both pass through the evaluator, while top-level
            // values are used as given.
            if(value2.isEmpty() && value31.getObject("postParams")!= null){
                JsonData value32= value31.getObject("postParams");
                value2 = value32.getStringOrEmpty("preferenceId");
                value2 = CommonInit.Companion.getEvaluator().evaluate(value2);
                String value33 = value31.getObject("postParams").getStringOrEmpty("optIn");
                value3 = CommonInit.Companion.getEvaluator().evaluateToBool(value33);
            }
            DataStore ds = DataStore.getInstance();
            JsonData value11 = ds.getData("UserData");

            if ( value11!= null  &&  !value11.isEmpty() ){

                String value4 = value11.getStringOrEmpty("accountNumber");
                String value6 = "members/" + value4 + "/preferences/" + value2;
                HttpRequest request = new HttpRequest( HttpRequest.HttpMethod.POST);
                request.setUrl(HttpRequest.buildApiUrl(value6).toString());
                JsonData optin = new JsonData();
                optin.putBoolean("optin",value3);
                request.setBody(optin);
                request.setAuthType("memberAuthType");
                addQueryAndPostParams(request, value1.getObject("actionsData"));
                String responseData = SessionManager.getInstance().request(request);
                return new ApiResponse(responseData);
            }
            // With no user data, no request is made and null is returned.
            return null;
        }


    private ApiResponse signUp(JsonData value11, JsonData value15) {
        // Form keys are renamed through formFieldMap. The terms flag is always sent as "true".
        JsonData value2 = value11.copyWithKeyMap(AccountService.formFieldMap);
        value2.putString("tcAction", "true");
        // The phone type defaults to "M". It becomes "O" only when PrimaryPhoneMobileTypeImage is
        // present and false; an absent flag keeps "M".
        if (value2.hasKey("primaryPhone")) {
            value2.putString("primaryPhoneType", "M");
            if (value11.hasKey("PrimaryPhoneMobileTypeImage")) {
                if (!value11.getBoolean("PrimaryPhoneMobileTypeImage")) {
                    value2.putString("primaryPhoneType", "O");
                }
            }
        }
        HttpRequest value43 = new HttpRequest(HttpRequest.HttpMethod.POST);

        value43.setUrl(HttpRequest.buildApiUrl("members").toString());


        value43.setAuthType("apiAuthType");
        value43.setBody(value2);

        addReferringParams(value43, "partnerAttributes");

        addQueryAndPostParams(value43, value15);
        value43.putHeader("tags", AppBootstrap.Companion.getTags());
        String responseData = SessionManager.getInstance().request(value43);
        ApiResponse value3 = new ApiResponse(responseData);
        if (value3.isSuccess()) {
            if (value3.hasKey("nextStep")) {
                String value4 = value3.getStringOrEmpty("nextStep");
                // A "login" next step means verification is still pending. The response is kept in
                // stored mode and no tokens are saved.
                if (value4.equalsIgnoreCase("login")) {
                    DataStore.getInstance().putWithStoredMode(
                            "SignupVerificationPendingData",
                            value3);
                }
            }
            else if(responseData.contains("memberAccessToken") ) {
                // Tokens are stored first, then session data is cleared. After that, biometric
                // login is switched off and the signup email is recorded as the last user.
                AccessTokenStore.getInstance().saveMemberTokens(responseData);
                DataStore.getInstance().clearSessionData();
                String value5 = value11.getStringOrEmpty("EmailAddressInput");
                DataStore.getInstance().setSystemFlag("biometricAuthenticationEnabled", false);
                DataStore.getInstance().setSystemValue("lastLoggedInUser", value5);
                BiometricLoginHelper.saveLoginForm(value11);
            }
            // Posted on every successful signup, including the pending-verification path.
            EventBus.getInstance().post("UserSignedUp", null);
        }
        if (value3.isFailure()) {
            TaskRunner.onRequestFailed();
        }
        return value3;
    }

    private ApiResponse getRetailerCatalog(JsonData value1) {

        DataStore ds = DataStore.getInstance();
        JsonData value11 = ds.getData("UserData");

        if (value11 != null && !value11.isEmpty()) {
            String value3 = value11.getStringOrEmpty("accountNumber");

            String value6 = ConfigManager.getConfigValue("participantUDK");
            // Path is members/{accountNumber}/retailers/{participantUDK}/catalog. The rewards call
            // uses the same path with /rewards appended.
            String value2 = "members/" + value3 + "/retailers/" + value6 + "/catalog";
            HttpRequest value4 = new HttpRequest(HttpRequest.HttpMethod.GET);
            value4.setUrl(HttpRequest.buildApiUrl(value2).toString());
            value4.setAuthType("memberAuthType");
            addQueryAndPostParams(value4, value1);

            String responseData = SessionManager.getInstance().request(value4);
            return new ApiResponse(responseData);
        }

    return null;
}

    private ApiResponse getRewards(JsonData value1) {

        DataStore ds = DataStore.getInstance();
        JsonData value11 = ds.getData("UserData");

        if (value11 != null && !value11.isEmpty()) {
            String value3 = value11.getStringOrEmpty("accountNumber");

            String value6 = ConfigManager.getConfigValue("participantUDK");
            String value2 = "members/" + value3 + "/retailers/" + value6 + "/catalog/rewards";
            HttpRequest value4 = new HttpRequest(HttpRequest.HttpMethod.GET);
            value4.setUrl(HttpRequest.buildApiUrl(value2).toString());
            value4.setAuthType("memberAuthType");
            addQueryAndPostParams(value4, value1);

            String responseData = SessionManager.getInstance().request(value4);
            return new ApiResponse(responseData);
        }

        return null;
    }


    private ApiResponse registerMember(JsonData value31, JsonData value32) {
        JsonData value = new JsonData();
        
        // Only fields present in the form are copied. A null form sends a body with no member
        // fields.
        if (value32 != null) {
            if (value32.hasKey("FirstNameInput")) {
                value.putString("firstName", value32.getStringOrEmpty("FirstNameInput"));
            }
            if (value32.hasKey("LastNameInput")) {
                value.putString("lastName", value32.getStringOrEmpty("LastNameInput"));
            }
            if (value32.hasKey("EmailAddressInput")) {
                value.putString("userId", value32.getStringOrEmpty("EmailAddressInput"));
            }
            if (value32.hasKey("MobileNumberInput")) {
                value.putString("phone", value32.getStringOrEmpty("MobileNumberInput"));
            }
            if (value32.hasKey("PrimaryPhoneMobileTypeImage")) {
                value.putString("phoneType", value32.getStringOrEmpty("PrimaryPhoneMobileTypeImage"));
            }
            if (value32.hasKey("CategoryInput")) {
                value.putString("category", value32.getStringOrEmpty("CategoryInput"));
            }
            // termsAcceptance is always sent. It is "true" only when the key exists and is true.
            if (value32.hasKey("TermsOptInImage") && value32.getBoolean("TermsOptInImage")) {
                value.putString("termsAcceptance", "true");
            } else {
                value.putString("termsAcceptance", "false");
            }
            
            // Address
            JsonData addressData = new JsonData();
            if (value32.hasKey("StreetInput")) {
                addressData.putString("street", value32.getStringOrEmpty("StreetInput"));
            }
            if (value32.hasKey("CityInput")) {
                addressData.putString("city", value32.getStringOrEmpty("CityInput"));
            }
            if (value32.hasKey("StateInput")) {
                addressData.putString("state", value32.getStringOrEmpty("StateInput"));
            }
            if (value32.hasKey("ZipcodeInputSignup")) {
                addressData.putString("zip", value32.getStringOrEmpty("ZipcodeInputSignup"));
            }
            // The address object is added only when at least one address field was given.
            if (!addressData.isEmpty()) {
                value.putObject("address", addressData);
            }

            if (value32.hasKey("GenderInput")) {
                value.putString("gender", value32.getStringOrEmpty("GenderInput"));
            }
            if (value32.hasKey("DateOfBirthInput")) {
                value.putString("dateOfBirth", value32.getStringOrEmpty("DateOfBirthInput"));
            }
        }
        
        HttpRequest value4 = new HttpRequest(HttpRequest.HttpMethod.POST);
        String value1 = value31.getStringOrEmpty("url");
        String value2 = ContentUtils.resolveWithData(value1, null);
                
        value4.setUrl(HttpRequest.buildApiUrl(value2).toString());
        value4.setBody(value);
        value4.setAuthType("memberAuthType");
        value4.prepare();

        addQueryAndPostParams(value4, value31);
        String responseData = SessionManager.getInstance().request(value4);
        return new ApiResponse(responseData);
    }

    private ApiResponse linkCard( JsonData value15 ){

        DataStore ds = DataStore.getInstance();
        JsonData value11 = ds.getData("UserData");

        String value2 = "cardlink";
        // User data must exist, although its fields are not read. The request goes to the service
        // URL with PUT, not to the API URL.
        if (value11 != null && !value11.isEmpty()) {
            HttpRequest value43 = new HttpRequest(HttpRequest.HttpMethod.PUT);
            value43.setUrl(HttpRequest.buildServiceUrl(value2).toString());
            value43.setAuthType("apiAuthType");
            addQueryAndPostParams(value43, value15);
            String responseData = SessionManager.getInstance().request(value43);
            ApiResponse value3 = new ApiResponse(responseData);
            // An "unlinked" result is reported as success; any other link result as an error.
            if(value3.hasKey("linkResult")){
                String linkResult = value3.getStringOrEmpty("linkResult");
                if("unlinked".equalsIgnoreCase(linkResult)){
                    value3.putString("responseCode", "SUCCESS");
                }else{
                    value3.putString("error", "ERROR");
                }
            }
            return value3;
        }
        return null;
    }

    public ApiResponse checkProjectUpdates()
    {


        String value2;
        DataStore ds = DataStore.getInstance();
        String value21 = "";
        SharedPreferences mPrefs;
        SharedPreferences.Editor prefsEditor;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        value21 = mPrefs.getString("projectModificationDate", value21);

        String[] value22 = value21.split(" ");
        HttpRequest value24 = new HttpRequest(HttpRequest.HttpMethod.GET);
        value24.setUrl(HttpRequest.buildContentUrl().toString());
        value24.setAuthType("contentAuthType");
        value24.putHeader("Content-Type", "application/json");
        // The date and time filters are sent only when the stored modification value splits on one
        // space into exactly two parts, settings data exists, and it is not a core version. A
        // stored "A B" sends date=A and time=B. An unset preference is "", which splits into one
        // element, so no filter is sent.
        if (value22.length == 2 && ds.getData("SettingsData") != null && !ds.getData("SettingsData").getBoolean("isCoreVersion")) {
            value24.addQueryParam("date", value22[0]);
            value24.addQueryParam("time", value22[1]);
        }

        value24.addQueryParam("version", AppBootstrap.Companion.getAppVersion());
        // Five-second timeout, in milliseconds.
        value24.setTimeout(5000);


        String responseData = SessionManager.getInstance().request(value24);
        ApiResponse value3 = new ApiResponse(responseData);
        // Preferences change only when the call succeeds and reports dataChanged. Otherwise the
        // previous project data and date stay in place.
        if (value3.isSuccess() && value3.getBoolean("dataChanged")) {
            JsonData value31 = value3.getObject("projectDetails").getObject("projectContent");
            // Components are read from the project details, beside the project content.
            JsonData value25 = value3.getObject("projectDetails").getObject("components");
            // An absent components object is stored as an empty object rather than as the text of
            // a null.
            if (value25 == null) {
                value25 = new JsonData();
            }

            // The saved modified_on value is what the next call splits into date and time. It must
            // keep the two-part "date time" shape, or later checks will omit the filters.
            value2 = value3.getObject("projectDetails").getStringOrEmpty("modified_on");
            prefsEditor = mPrefs.edit();
            prefsEditor.putString("projectData", value31.toString());
            prefsEditor.putString("componentData", value25.toString());
            prefsEditor.putString("projectModificationDate", value2);
            // commit() writes synchronously, so all three values are stored together before the
            // response is returned.
            prefsEditor.commit();
        }
        return value3;
    }

}
