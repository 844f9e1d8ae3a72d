// Stand-in for the referral and deep-link SDK (a Branch-style client), which is not served here.
// A session reads its referring parameters from the link itself: the query parameters of the
// launch Uri, with "+clicked_branch_link" set when a link was given. Nothing is sent anywhere.
package app.referral;

public class ReferralError {
    private final String message;
    private final int errorCode;

    public ReferralError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
