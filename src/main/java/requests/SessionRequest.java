/*
 * Builds a fixed POST to token/session on the apiUrl base, with an empty JSON object body and no
 * auth type set.
 */
package requests;

/**
 * Opens a new API session: POST token/session on the member API, answered with accessToken,
 * refreshToken and expiresIn (seconds). Sent when no API refresh token is stored.
 */
public class SessionRequest extends HttpRequest {
    public SessionRequest() {
        super(HttpMethod.POST);
        setUrl(buildUrl("token/session"));
        setEmptyBody();
    }
}
