package app.account2;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.data.DataLoadHelperInterface;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.Distance;
import app.action2.GeoBounds;
import app.action2.JsonData;
import app.action2.ResponseManipulator;
import app.auth.AuthTokens;
import app.bridge.MapConverter;
import app.network.HttpRequest;
import app.network.okhttp.SessionManager;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;

public class AccountService {

    public static final Map attributeMap = new HashMap<>();
    public static final Map detailCache = new HashMap<>();
    public static final Map addressFieldMap2 = new HashMap<>();
    public static final Map billingFieldMap = new HashMap<>();
    public static final Map fieldMap = new HashMap<>();
    private static final String TAG = AccountService.class.getSimpleName();
    private Context context;

    /**
     * Holder idiom: INSTANCE is created when the holder is first used, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private abstract static class InstanceHolder {
        public static final AccountService INSTANCE = new AccountService();
    }

    /**
     * params must be non-null. The member path and the resolved "url" are joined with no
     * separator, so "url" must carry its own leading "/" if one is needed.
     */
    private ApiResponse putMemberAuth(JsonData params) {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|", params) + ContentUtils.resolveWithData(params.getStringOrEmpty("url"), null)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            apiResponse = new ApiResponse(SessionManager.getInstance().request(request));
        }
        return apiResponse;
    }

  private ApiResponse addOfferToMember(JsonData params) {
      ApiResponse apiResponse = null;
      JsonData obj = DataStore.getInstance().getData("UserData");
      if (obj != null && !obj.isEmpty()) {
          HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
          // A null params is replaced so the URL template and addQueryAndPostParams get an object
          // to read.
          if (params == null) {
              params = new JsonData();
          }
          // Resolved before the request so the same offerId can be passed to updateFrictionStatus,
          // which runs only on success.
          String offerId = ContentUtils.resolveWithData("|~ Local.pathParams.offerId ~|", params);
          request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", params)).toString());
          request.setAuthType("memberAuthType");
          request.setBody(new JsonData());
          addQueryAndPostParams(request, params);
          String responseString = SessionManager.getInstance().request(request);
          apiResponse = new ApiResponse(responseString);
          if (apiResponse.isSuccess()) {
              ResponseManipulator.updateFrictionStatus(offerId);
          }
      }
      return apiResponse;
  }

  private ApiResponse prefixErrorCodes(ApiResponse response, String prefix) {
      // A null response, or one with no or empty "errors", is returned untouched. Otherwise each
      // error gains CustomErrorCodeKey in place, e.g. prefix "login" and errorCode "401" give
      // "LOGIN_401". Every list element must be a JsonData, or the cast throws.
      if (!(response == null || response.getList("errors") == null || response.getList("errors").isEmpty())) {
          for (Object errorObj : response.getList("errors")) {
              JsonData error = (JsonData) errorObj;
              StringBuilder errorKey = new StringBuilder();
              errorKey.append(prefix.toUpperCase());
              errorKey.append("_").append(error.getStringOrEmpty("errorCode"));
              error.putString("CustomErrorCodeKey", errorKey.toString());
          }
      }
      return response;
  }

  private ApiResponse executeRequest(JsonData actionData, DataLoadHelperInterface dlhi) {
      HttpRequest request = null;
      HttpRequest.HttpMethod httpMethod = null;
      // Matching is exact and case-sensitive. Any method other than these four, such as "get" or
      // "PATCH", makes this return null before any network call.
      switch (actionData.getStringOrEmpty("requestMethod")) {
          case "GET":
              httpMethod = HttpRequest.HttpMethod.GET;
              break;
          case "POST":
              httpMethod = HttpRequest.HttpMethod.POST;
              break;
          case "PUT":
              httpMethod = HttpRequest.HttpMethod.PUT;
              break;
          case "DELETE":
              httpMethod = HttpRequest.HttpMethod.DELETE;
              break;
      }
      if (httpMethod != null) {
          request = new HttpRequest(httpMethod);
      }
      if (request == null) {
          return null;
      }
      String url = ContentUtils.resolveWithData(actionData.getStringOrEmpty("url"), null);

      // Setting the URL, authorizing and requesting HTTP errors all happen only when dlhi is
      // given.
      if (dlhi != null) {
          request.setUrl(dlhi.buildUrl(url));
          // authorize may return a different request object, so the reference is replaced before
          // headers and params are added.
          request = (HttpRequest) AuthTokens.instance.authorize(request, actionData, dlhi);
          if (dlhi.isHTTPErrorNeeded()) {
              request.setHttpErrorNeeded();
          }
      }

      request = addHeaders(request, actionData);

      if (actionData.hasKey("responseFormat")) {
          request.setResponseFormat(actionData.getStringOrEmpty("responseFormat"));
      }

      addQueryAndPostParams(request, actionData);

      String responseString = SessionManager.getInstance().request(request);
      // Only a non-empty response with a helper present is standardized. Otherwise the raw string,
      // possibly null, goes to ApiResponse.
      if (responseString != null && responseString.length() > 0 && dlhi != null) {
          responseString = dlhi.standardizeResponse(MapConverter.toMap(actionData), responseString);
      }
      return new ApiResponse(responseString);
  }

  private ApiResponse deleteMemberRequest(JsonData actionData) {
      ApiResponse apiResponse = null;
      JsonData obj = DataStore.getInstance().getData("UserData");
      if (obj != null && !obj.isEmpty()) {
          HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.DELETE);
          String resolvedUrl = ContentUtils.resolveWithData(actionData.getStringOrEmpty("url"), null);
          request.setUrl(HttpRequest.buildUrl(resolvedUrl).toString());
          request.setAuthType("memberAuthType");
          request.setHttpErrorNeeded();
          addHeaders(request, actionData);
          String responseString = SessionManager.getInstance().request(request);
          apiResponse = new ApiResponse(responseString);
      }
      return apiResponse;
    }

    private ApiResponse updateMemberIdStatus(JsonData actionData, JsonData srcMap) throws JSONException {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            // If actionData has no MemberIdStatusToggle, the PUT goes out with an empty JSON body.
            JSONObject bodyObject = new JSONObject();
            if (actionData.hasKey("MemberIdStatusToggle")) {
                // The toggle's boolean state is sent as the server's status code
                if (actionData.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                    // The state is flipped on purpose: "true" becomes INACT and "false" becomes
                    // ACT. Any other value is sent unchanged, and actionData itself is
                    // overwritten, so a caller reusing it sees the status code instead of the
                    // boolean.
                    actionData.putString("MemberIdStatusToggle", "INACT");
                } else if (actionData.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                    actionData.putString("MemberIdStatusToggle", "ACT");
                }
                bodyObject.put("memberIdStatus", actionData.getStringOrEmpty("MemberIdStatusToggle"));
            }
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            String url = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|", srcMap);
            request.setUrl(HttpRequest.buildUrl(url).toString());
            request.setAuthType("memberAuthType");
            request.setBody(new JsonData(bodyObject));
            addQueryAndPostParams(request, srcMap);
            String responseString = SessionManager.getInstance().request(request);
            apiResponse = new ApiResponse(responseString);
        }
        return apiResponse;
    }

    private ApiResponse updatePaymentCardOpt(JsonData actionData, JsonData srcMap) {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            String url = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/paymentcard/opt", srcMap);
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            request.setUrl(HttpRequest.buildAltUrl(url).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, srcMap);
            String responseString = SessionManager.getInstance().request(request);
            apiResponse = new ApiResponse(responseString);
        }
        return apiResponse;
    }

    private ApiResponse convertMember(JsonData actionData) {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            String accountNumber = obj.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            // The account number is joined in directly. If UserData lacks it, the path becomes
            // "members//convert/".
            request.setUrl(HttpRequest.buildUrl("members/" + accountNumber + "/convert/").toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, actionData);
            String responseString = SessionManager.getInstance().request(request);
            apiResponse = new ApiResponse(responseString);
        }
        return apiResponse;
    }

    private ApiResponse postUrlRequest(JsonData actionData) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String resolvedUrl = ContentUtils.resolveWithData(actionData.getStringOrEmpty("url"), null);
        request.setUrl(HttpRequest.buildUrl(resolvedUrl).toString());

        request.setAuthType("memberAuthType");
        request.setHttpErrorNeeded();
        addHeaders(request, actionData);
        addQueryAndPostParams(request, actionData);
        String responseString = SessionManager.getInstance().request(request);
        return new ApiResponse(responseString);
    }

    private ApiResponse fetchNearbyLocations(String orderByClause, JsonData actionData) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        // Like the member methods, this returns null when no user is stored, so callers must
        // handle null.
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        String pgNumber = null;
        String pgSize = null;
        // PageSize is read only when PageNumber is present. Otherwise both stay null for
        // addPagingParams.
        if (actionData.hasKey("PageNumber")) {
            pgNumber = actionData.getStringOrEmpty("PageNumber");
            pgSize = actionData.getStringOrEmpty("PageSize");
        }
        LatLngBounds boundVal = null;
        if (actionData.hasKey("latlongBoundForVisibleRegion")) {
            boundVal = AppBootstrap.helper.parseBounds(actionData.getStringOrEmpty("latlongBoundForVisibleRegion"));
        }

        // This reset happens before the location check, so it applies even when the method returns
        // null below.
        DataStore.getInstance().putValue("selectedMapIndex", null, "no");
        String accountNumber = userData.getStringOrEmpty("accountNumber");
        Location currentLocation = new Location("ccmdCustom");
        JsonData location = DataStore.getInstance().getData("CurrentLocation");
        if (location == null) {
            return null;
        }
        // A missing or non-numeric latitude or longitude makes parseDouble throw
        // NumberFormatException.
        currentLocation.setLatitude(Double.parseDouble(location.getStringOrEmpty("latitude")));
        currentLocation.setLongitude(Double.parseDouble(location.getStringOrEmpty("longitude")));

        GeoBounds bounds;

        // A visible map region takes priority. Only without one is a box built from the configured
        // mapRadius, read as kilometres, which must parse as a number.
        if(boundVal != null) {
            bounds = GeoBounds.boxFromBounds(currentLocation, boundVal);
        } else {
          double radius = Double.parseDouble(ConfigManager.getConfigValue("mapRadius"));
          Distance distance = new Distance(Distance.DistanceUnit.KM, radius);
          bounds = GeoBounds.boxAround(currentLocation, distance);
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        addHeaders(request, actionData);

        request.setUrl(HttpRequest.buildUrl("locations").toString());
        request.addParam("accountNumber", accountNumber);
        request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addParam("latitude", location.getStringOrEmpty("latitude"));
        request.addParam("longitude", location.getStringOrEmpty("longitude"));
        request.addParam("rewardsInProgress", "Y");
        if (!TextUtils.isEmpty(orderByClause)) {
            // orderByClause is sent under the "offerId" parameter, and only when non-empty.
            request.addParam("offerId", orderByClause);
        }
        addPagingParams(pgNumber, pgSize, request);
        // Unlike the member calls, this uses apiAuthType, though a stored account number is still
        // required above.
        request.setAuthType("apiAuthType");

        // Extra params come from the nested "actionsData" object, not from actionData itself.
        addQueryAndPostParams(request, actionData.getJsonData("actionsData"));
        String responseString = SessionManager.getInstance().request(request);

        return new ApiResponse(responseString);
    }
}
