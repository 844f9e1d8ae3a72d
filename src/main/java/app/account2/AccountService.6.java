package app.account2;

import android.location.Location;

import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.data.DataLoadHelperInterface;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.Distance;
import action.GeoBounds;
import app.action2.JsonData;
import app.network.okhttp.SessionManager;
import app.ui2.DebugLog;
import http.HttpRequest;

// REST requests for offers, retailers and card data.
public class AccountService
{
    /**
     * These maps are static, so every AccountService instance shares them.
     */
    public static final Map attributeMap = new HashMap<>();
    public static final Map fieldMap     = new HashMap<>();
    public static final Map detailCache  = new HashMap<>();
    private boolean initialized = false;

    public ApiResponse getOffersByCategory(String categoryId, JsonData actionsData)
    {
        ApiResponse result = null;

        JsonData userData = DataStore.getInstance().getData("UserData");
        // Returns null, with no request sent, when there is no user data or it is empty.
        if ( ( userData != null ) && ( !userData.isEmpty()) )
        {
            String pageNumber = "";
            String pageSize = "";
            // PageSize is read only when PageNumber is present; otherwise both stay empty strings
            // when passed to addPagingParams.
            if(actionsData.hasKey("PageNumber"))
            {
                pageNumber = actionsData.getStringOrEmpty("PageNumber");
                pageSize = actionsData.getStringOrEmpty("PageSize");
            }
            LatLngBounds latlongBoundForVisibleRegion = null;
            if(actionsData.hasKey("latlongBoundForVisibleRegion"))
            {
               latlongBoundForVisibleRegion = AppBootstrap.ListConverter.toLatLngBounds(actionsData.getStringOrEmpty("latlongBoundForVisibleRegion"));
            }

            final String accountNumber = userData.getStringOrEmpty("accountNumber");
            Location gpsLocation = new Location("ccmdCustom");

            JsonData locationObject = DataStore.getInstance().getData("CurrentLocation");
            // Without a stored CurrentLocation no request is sent and the method returns null.
            if ( locationObject != null )
            {
                // Latitude and longitude must be numeric strings; a missing key gives an empty
                // string, and parseDouble throws NumberFormatException on it.
                gpsLocation.setLatitude(Double.parseDouble(locationObject.getStringOrEmpty("latitude")));
                gpsLocation.setLongitude(Double.parseDouble(locationObject.getStringOrEmpty("longitude")));

                // boundary box around location, or the visible map region when given
                GeoBounds box;
                // A visible map region, when given, replaces the mapRadius box.
                if ( null == latlongBoundForVisibleRegion )
                {
                    // The mapRadius config value must parse as a number and is taken in
                    // kilometres.
                    Distance distance = new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius")));
                    box = GeoBounds.boxAround(gpsLocation, distance);
                }
                else
                {
                    box = GeoBounds.boxFromBounds(gpsLocation, latlongBoundForVisibleRegion);
                }

                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
                request.setUrl(HttpRequest.buildUrl("offers").toString());
                request.addParameter("accountNumber", accountNumber);
                addLocationParams(locationObject, box, request);
                request.addParameter("rewardsInProgress","Y");

                // only apply category filter when a category is given
                if( categoryId != null && !categoryId.isEmpty())
                {
                    request.addParameter("categoryIds", categoryId);
                }

                addPagingParams(pageNumber, pageSize, request);

                request.setAuthType("apiAuthType");

                addQueryAndPostParams(request, actionsData);

                String responseSt = SessionManager.getInstance().request(request);
                DebugLog.logDebug("paginationDebuging", " Offers by Cat PageNumbe :" + pageNumber);
                DebugLog.logDebug("paginationDebuging", " Offers by Cat response :" + responseSt);

                result = new ApiResponse(responseSt);
            }
        }

        return result;
    }

    // Retailer offers, with paging support
    public ApiResponse getRetailerOffers(JsonData actionsData, String pageNumber, String pageSize)
    {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setUrl(HttpRequest.buildUrl("retailer/offers").toString());

        // The account number comes from the UserData template; unlike the category lookup, no user
        // data check happens first.
        String accountNumber = ContentUtils.resolve("|~ UserData.accountNumber ~|");
        request.addParameter("accountNumber", accountNumber);
        addPagingParams(pageNumber, pageSize, request);
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, actionsData);

        String responseSt = SessionManager.getInstance().request(request);
        return new ApiResponse(responseSt);
    }

    public ApiResponse getOfferDetails(JsonData actionsData)
    {
        final DataStore dataStore = DataStore.getInstance();
        // Stores null under OfferDetailsData before the request, so details from an earlier offer
        // are not left in the store while this one loads.
        dataStore.put("OfferDetailsData",null, "no");
        String pathExpression = "offers/|~ Local.pathParams.offerId ~|";

        String path = ContentUtils.resolveWithData(pathExpression, actionsData);
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setUrl(HttpRequest.buildUrl(path).toString());
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, actionsData);

        String responseSt = SessionManager.getInstance().request(request);
        ApiResponse response = new ApiResponse(responseSt);

        DebugLog.logDebug("frictionDebugging*** ", "offerdetails request " + request.getSummary());
        DebugLog.logDebug("frictionDebugging*** ", "offerdetails response " + response.toString());

        return response;
    }

    public ApiResponse getCardConfig(JsonData actionsData)
    {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.putHeader("Content-Type", "application/json");

        // No auth
        request.setAuthType(null);
        request.setUrl(HttpRequest.buildRootPath("card/config").toString());

        // A null actionsData is replaced with empty data before it is passed on.
        if (actionsData == null)
        {
            actionsData = new JsonData();
        }

        addQueryAndPostParams(request, actionsData);

        String responseSt = SessionManager.getInstance().request(request);
        return new ApiResponse(responseSt);
    }

    public ApiResponse getPaymentCardTerms(JsonData actionsData)
    {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setUrl(HttpRequest.buildRootPath("paymentcard/terms").toString());
        request.setAuthType("apiAuthType");
        addQueryAndPostParams(request, actionsData);
        String responseSt = SessionManager.getInstance().request(request);

        // The raw response passes through mapRetailerTerms before being returned.
        return mapRetailerTerms(new ApiResponse(responseSt));
    }
    public ApiResponse getPersonalPrice(JsonData actionsData)
    {
        ApiResponse response = null;

        JsonData userData = DataStore.getInstance().getData("UserData");
        // Returns null, with no request sent, when there is no user data or it is empty.
        if ( ( userData != null ) && ( !userData.isEmpty() ) )
        {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String pathExpression = "members/|~ UserData.accountNumber ~|/personalprice";
            String path = ContentUtils.resolveWithData(pathExpression, actionsData);

            request.setUrl(HttpRequest.buildUrl(path).toString());
            request.setAuthType("memberAuthType");

            // bounding box, "latitude" and "longitude" as query parameters.
            Location gpsLocation = new Location("ccmdCustom");

            JsonData locationObject = DataStore.getInstance().getData("CurrentLocation");
            // Without a stored CurrentLocation nothing is sent, not even the extra query and post
            // parameters, and null is returned.
            if ( locationObject != null )
            {
                gpsLocation.setLatitude(Double.parseDouble(locationObject.getStringOrEmpty("latitude")));
                gpsLocation.setLongitude(Double.parseDouble(locationObject.getStringOrEmpty("longitude")));

                // boundary box around location
                Distance distance = new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius")));
                GeoBounds box = GeoBounds.boxAround(gpsLocation, distance);
                // The box bounds are computed from the parsed coordinates, while latitude and
                // longitude below are sent as the stored strings.
                request.addParameter("minLatitude", String.valueOf(box.getMinLatitude()));
                request.addParameter("maxLatitude", String.valueOf(box.getMaxLatitude()));
                request.addParameter("minLongitude", String.valueOf(box.getMinLongitude()));
                request.addParameter("maxLongitude", String.valueOf(box.getMaxLongitude()));

                request.addParameter("latitude", locationObject.getStringOrEmpty("latitude"));
                request.addParameter("longitude", locationObject.getStringOrEmpty("longitude"));

                addQueryAndPostParams(request, actionsData);

                final String responseSt = SessionManager.getInstance().request(request);
                response = new ApiResponse(responseSt);
            }
        }

        return response;
    }

    public ApiResponse getRetailer(JsonData actionsData)
    {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        String resolved = "retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|";
        String resolvedPath = ContentUtils.resolveWithData( resolved, actionsData);

        request.setUrl(HttpRequest.buildRetailerUrl(resolvedPath).toString());
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, actionsData);

        final String responseSt = SessionManager.getInstance().request(request);
        ApiResponse result = new ApiResponse(responseSt);

        // responseCode SUCCESS is added only when the body holds "retailerId"; otherwise the
        // response is returned unchanged.
        if ( result.hasKey("retailerId"))
        {
            result.putString("responseCode", "SUCCESS");
        }

        return result;
    }

    public ApiResponse getNearbyRetailers(JsonData actionsData, final DataLoadHelperInterface dataLoader) throws JSONException
    {
        ApiResponse result = null;

        final HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");

        final JsonData dataObject = DataStore.getInstance().getData("CurrentLocation");
        // Without a stored CurrentLocation no request is sent and null is returned.
        if ( dataObject != null )
        {
            // The radius of 20 is fixed in the path and does not follow the mapRadius config value
            // used by the other lookups.
            String pathExpression = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";
            // Placeholders are resolved against the nested "actionsData" object, not the argument
            // itself; the same nested object supplies the query and post parameters.
            String path = ContentUtils.resolveWithData(pathExpression, actionsData.getObject("actionsData"));

            request.setUrl(HttpRequest.buildRetailerUrl(path).toString());

            addQueryAndPostParams(request, actionsData.getObject("actionsData"));

            final String responseSt = SessionManager.getInstance().request(request);
            result = new ApiResponse(responseSt);
            // SUCCESS is added and retailers are cached only when the body holds a "retailers"
            // list; otherwise the response is returned as received.
            if ( result.hasKey("retailers"))
            {
                result.putString("responseCode", "SUCCESS");
                cacheRetailerDetails(result.getList("retailers"), dataLoader);
            }
        }

        return result;
    }
}
