package app.account2;

import android.text.TextUtils;
import app.action2.ApiResponse;
import app.action2.DataStore;
import app.action2.JsonData;
import app.network.okhttp.SessionManager;
import app.request.HttpRequest;
import app.ui2.DebugLog;
import com.quaridor.ccmd.data.tools.ContentUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and sends the account, member, offer and category requests through SessionManager. Each
 * method reads its inputs from the JsonData parameters it is given.
 */
public class AccountService  {

    public static final Map attributeMap = new HashMap();
    public static final Map detailCache = new HashMap();
    public static final Map addressFieldMap = new HashMap();
    public static final Map fieldMap = new HashMap();

    /**
     * Loads the categories and attaches the offers for each one under OffersData.
     */
    public ApiResponse loadCategories(JsonData p) {
        ApiResponse rc;
        JsonData actionsData;
        List categories;
        String oName;
        String urlStr;
        String jsonData;
        String categoryStr = "";
        String pageNumber = p.hasKey("PageNumber") ? p.getStringOrEmpty("PageNumber"):"";

        // A page number above 1 skips the category reload and fetches only the next page of offers
        // for the category ids in actionsData.queryParams.categoryIds. A non-numeric value makes
        // Integer.parseInt throw.
        if (!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1){
            return getOffersByCategory(p.getPathString("actionsData.queryParams.categoryIds"),p);
        }

        actionsData = p.getObject("actionsData");

        rc = fetchCategories(actionsData);

        categories = rc.getList("categories");

//Fetches all other additional categories content and add to the categories record.
        categoryStr = ContentUtils.resolve("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");

        // Each child is a list of name/value properties that is flattened into one category
        // record.
        if (!TextUtils.isEmpty(categoryStr)){
            JsonData ac = new JsonData(categoryStr);
            List children = ac.getChildren();
            for (Object o : children) {
                List properties = ((JsonData) o).getChildren();
                JsonData additionalCategory = new JsonData();
                for (Object property : properties) {
                    String nm = ((JsonData)property).getStringOrEmpty("name");
                    String vl = ((JsonData)property).getStringOrEmpty("value");
                    additionalCategory.putString(nm,vl);
                }
                categories.add(additionalCategory);
            }
        }

        // This runs after the additional categories are appended, so they get OffersData too. A
        // category with a jsonURL is fetched from that URL with a plain GET. Any other category is
        // looked up by its id.
        for (Object o : categories) {

            oName =  ((JsonData) o).getStringOrEmpty("id");
            JsonData category = (JsonData) o;

            if (category.hasKey("jsonURL")) {
                urlStr = category.getStringOrEmpty("jsonURL");
                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
                request.setUrl(urlStr);
                request.putHeader("Content-Type", "application/json");
                jsonData = SessionManager.getInstance().request(request);
                category.putObject("OffersData", new JsonData(jsonData));
            } else{
                category.putObject("OffersData", getOffersByCategory(oName, p));
            }
        }

        // The list put back here includes the additional categories appended above.
        rc.remove("categories");
        rc.putList("categories", categories);

        return rc;
    }

    public ApiResponse updateMemberAttributes(JsonData p) {
        ApiResponse response = null;

        JsonData referringParams = DataStore.getInstance().getData("Internal_BranchReferringParamData");
        JsonData postParms = p.getObject("postParams");
        // The server is called only when referral data is stored or postParams is non-empty.
        // Otherwise a synthetic SUCCESS response is returned without any request.
        if(referringParams != null || (postParms != null && !postParms.isEmpty())) {
            JsonData userData = DataStore.getInstance().getData("UserData");
            if(userData != null && !userData.isEmpty()) {
                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
                String urlStr;
                urlStr = ContentUtils.resolveWithData("members/attributes", p);
                request.setUrl(HttpRequest.buildUrl(urlStr).toString());
                request.setAuthType("apiAuthType");
                addQueryAndPostParams(request, p);

                JsonData body = request.getBody();
                body.putString("accountNumber", DataStore.getInstance().getData("UserData").getStringOrEmpty("accountNumber"));
                body = request.getBody();
                body.putString("attributeId", "14");
                body = request.getBody();
                body.putString("auditUserId", "");
                body = request.getBody();
                body.putString("auditUser", "");
                body = request.getBody();
                body.putString("reasonCode", "Mobile");
                if (referringParams != null) {
                    addReferringParams(request, "memberAttributes");
                }
                String result = SessionManager.getInstance().request(request);
                response = new ApiResponse(result);
                // The referral data has been sent, so it is cleared from the store
                if (response.isSuccess() && referringParams != null) {
                    // The referral data is cleared only on success, so after a failed request it
                    // stays stored and is sent again on the next call.
                    DataStore.getInstance().put("Internal_BranchReferringParamData", (JsonData)null, "persist");
                }
            }

            // This is null when there is no stored user data, even though referral or post data
            // was present.
            return response;
        }


        response = new ApiResponse("{\"responseCode\":\"SUCCESS\"}");

        return response;

    }

    /**
     * Sends a GET request to the URL given in target and marks the result as SUCCESS or ERROR.
     */
    public ApiResponse fetchTarget(JsonData p) {
        ApiResponse rc;
        String urlStr;
        String responseData;
        if(p.hasKey("target")) {
            urlStr = p.getStringOrEmpty("target");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.putHeader("Content-Type", "application/json");
            // The request to the target carries no auth type.
            request.setAuthType((String)null);
            request.setUrl(urlStr);
            addQueryAndPostParams(request, p);
            responseData = SessionManager.getInstance().request(request);
            // An empty body is reported as ERROR. A request made without a target returns an empty
            // response with no responseCode at all.
            if(responseData == null || TextUtils.isEmpty(responseData)) {
                rc = new ApiResponse("{}");
                rc.putString("responseCode", "ERROR");
                return rc;
            }

            rc = new ApiResponse(responseData);
            rc.putString("responseCode", "SUCCESS");
        } else {
            rc = new ApiResponse("{}");
        }

        return rc;
    }

    public ApiResponse validateSecurityQuestions(JsonData p) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        request.setUrl(HttpRequest.buildUrl("members/security/questions/validate").toString());
        request.setAuthType("apiAuthType");
        request.setBody(p.getObject("postParams"));
        addQueryAndPostParams(request, p);
        String result = SessionManager.getInstance().request(request);
        return new ApiResponse(result);
    }

    public ApiResponse loadDefaultOffers(JsonData p) {
        return fetchNearbyLocations(null, p);
    }

    /**
     * Returns null when no user is stored. The same holds for the balance, balance detail and
     * member info calls below.
     */
    public ApiResponse getMemberAttributes(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/attributes", p)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            DebugLog.e("PageFragment", "MemberAttributes = " + responseStr);
            rc = new ApiResponse(responseStr);
        }

        return rc;
    }

    public ApiResponse getMemberBalances(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/balances", p)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            rc = new ApiResponse(responseStr);
        }

        return rc;
    }

    public ApiResponse getBalanceDetails(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/balance/details", p)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            rc = new ApiResponse(responseStr);
        }

        return rc;
    }

    public ApiResponse getMemberInfo(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl("members/" + accountNumber).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            rc = new ApiResponse(responseStr);
            // The token is removed from the member info before it is returned to the caller.
            if(rc.hasKey("token")) {
                rc.remove("token");
            }
        }

        return rc;
    }

    /**
     * Returns null when accountNumber is empty. rewardsInProgress is always sent as Y.
     */
    public ApiResponse getOffers(String accountNumber, String siteId, JsonData p, String pageSize, String pageNumber) {
        if(!TextUtils.isEmpty(accountNumber)) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl("offers").toString());
            request.addQueryParam("accountNumber", accountNumber);
            request.addQueryParam("siteId", siteId);
            request.addQueryParam("rewardsInProgress", "Y");
            request.setAuthType("apiAuthType");
            addPagingParams(pageSize, pageNumber, request);
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            return new ApiResponse(responseStr);
        } else {
            return null;
        }
    }

}
