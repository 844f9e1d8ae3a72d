/*
 * Attaches per-type auth tokens to an outgoing request. attachAuthTokens reads the "authTypes"
 * string list from the request data and handles each type in turn. For each type it looks up a
 * token in a static map shared by every caller for the life of the process. It asks the helper for
 * a new token only when the cached value is missing or empty, then passes the token to the
 * helper's addAuthToken.
 */
package app.auth;

import app.action2.JsonData;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.melvero.common.data.DataLoadHelperInterface;
import com.melvero.common.network.AuthTokenHelperI;
import com.melvero.common.network.BaseHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AuthTokens {
    public static final AuthTokenAttacher companion = new AuthTokenAttacher(null);
    // Auth tokens cached by auth type
    private static final HashMap<String, String> cache = new HashMap<>();

    public static final HashMap<String, String> getCache() {
        return cache;
    }

    public static final class AuthTokenAttacher {
        public AuthTokenAttacher(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private AuthTokenAttacher() {
        }

        private final BaseHttpRequest attachAuthToken(BaseHttpRequest baseHttpRequest, String str, DataLoadHelperInterface dataLoadHelperInterface) {
            // An empty auth type is skipped, and the request comes back with no lookup or token
            // fetch.
            if (str.length() == 0) {
                return baseHttpRequest;
            }
            AuthTokenHelperI authTokenHelper = dataLoadHelperInterface.getAuthTokenHelper();
            String str2 = "";
            String string = getCache().containsKey(str) ? String.valueOf(getCache().get(str)) : str2;
            if (string.length() == 0) {
                string = authTokenHelper.getNewAuthToken(str);
            }
            // An empty token from the helper is not cached, so the next call for this type asks
            // for a new one again.
            if (string.length() != 0) {
                getCache().put(str, string);
            }
            return authTokenHelper.addAuthToken(baseHttpRequest, string, str);
        }

        public final BaseHttpRequest attachAuthTokens(BaseHttpRequest request, JsonData data, DataLoadHelperInterface dataLoadHelper) {
            Intrinsics.checkNotNullParameter(request, "request");
            Intrinsics.checkNotNullParameter(data, "data");
            Intrinsics.checkNotNullParameter(dataLoadHelper, "dataLoadHelper");

            List<String> authTypes = new ArrayList<String>();
            // Without this key the list stays empty, and the request is returned unchanged.
            if (data.hasKey("authTypes")) {
                authTypes = data.getStringList("authTypes");
            }
            if (authTypes.isEmpty()) {
                return request;
            }

            for (String str : authTypes) {
                this.attachAuthToken(request, str, dataLoadHelper);
            }
            return request;
        }
    }
}
