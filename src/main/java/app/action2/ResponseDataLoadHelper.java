/*
 * Implements the data-load helper hooks so that a response passes through with little change:
 * standardizeResponse parses the response text as JSON and serialises it again, and
 * manipulateResponse returns the map it was given.
 */
package app.action2;

import kotlin.jvm.internal.Intrinsics;

import com.melvero.common.data.DataLoadHelperInterface;
import com.melvero.common.network.AuthTokenHelperI;

import java.util.Map;

/**
 * Data is pretty much just returning it as is.
 */
public final class ResponseDataLoadHelper implements DataLoadHelperInterface {
    @Override
    public String buildUrl(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String message = Integer.parseInt("0") != 0 ? null : "Not yet implemented";
        throw new kotlin.NotImplementedError(new StringBuilder().append("An operation is not implemented: ").append(message).toString());
    }

    @Override
    public AuthTokenHelperI getAuthTokenHelper() {
        throw new kotlin.NotImplementedError(new StringBuilder().append("An operation is not implemented: ").append("Not yet implemented").toString());
    }

    @Override
    public boolean isHTTPErrorNeeded() {
        throw new kotlin.NotImplementedError(new StringBuilder().append("An operation is not implemented: ").append("Not yet implemented").toString());
    }

    @Override
    public String standardizeResponse(Map loadData, String response) {
        int step;
        JsonData jsonData = null;
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        // Integer.parseInt("0") is 0, so step is always 5: the response is checked for null and
        // then always parsed.
        if (Integer.parseInt("0") != 0) {
            step = 13;
        } else {
            Intrinsics.checkNotNullParameter(response, "response");
            step = 5;
        }
        if (step != 0) {
            jsonData = new JsonData(response);
        }
        // An empty JSON result, such as the one from "{}", becomes an empty string instead of
        // being serialised again.
        if (jsonData.isEmpty()) {
            return "";
        }

        // Otherwise the caller gets JsonData's own serialisation of the parsed response rather
        // than the original text.
        String result = jsonData.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    @Override
    public Map manipulateResponse(String actionName, Map data) {
        Intrinsics.checkNotNullParameter(actionName, "actionName");
        Intrinsics.checkNotNullParameter(data, "data");
        // The same map instance comes back; actionName only has to be non-null.
        return data;
    }

}
