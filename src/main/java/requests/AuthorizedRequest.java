/*
 * Builds a POST to members/token/refresh on the apiUrl base, with a JSON body holding only the
 * refresh token given to the constructor.
 */
package requests;

/**
 * Renews the member token with the member refresh token: POST members/token/refresh, answered
 * with token {memberAccessToken, memberRefreshToken, ttl} like the login.
 */
public class AuthorizedRequest extends HttpRequest {
    public AuthorizedRequest(String memberRefreshToken) {
        super(HttpMethod.POST);
        setUrl(buildUrl("members/token/refresh"));
        // The body has to exist before getBody() is used, or putString would have nothing to write
        // into.
        setEmptyBody();
        getBody().putString("memberRefreshToken", memberRefreshToken);
    }
}
