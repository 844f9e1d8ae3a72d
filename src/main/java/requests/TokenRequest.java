/*
 * Builds a POST to token/refresh on the apiUrl base. Its body holds the refresh token read from
 * AccessTokenStore at construction, so a token stored afterwards is not seen.
 */
package requests;

import auth.AccessTokenStore;

/**
 * Renews the API token with the stored API refresh token: POST token/refresh, answered like
 * SessionRequest.
 */
public class TokenRequest extends HttpRequest {
    public TokenRequest() {
        super(HttpMethod.POST);
        setUrl(buildUrl("token/refresh"));
        setEmptyBody();
        getBody().putString("refreshToken", AccessTokenStore.getInstance().getRefreshToken());
    }
}
