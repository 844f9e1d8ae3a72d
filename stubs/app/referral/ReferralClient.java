// Stand-in for the referral and deep-link SDK (a Branch-style client), which is not served here.
// A session reads its referring parameters from the link itself: the query parameters of the
// launch Uri, with "+clicked_branch_link" set when a link was given. Nothing is sent anywhere.
package app.referral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralClient {
    private static ReferralClient instance;

    private final Context context;
    private String identity;
    private JSONObject latestParams = new JSONObject();

    private ReferralClient(Context context) {
        this.context = context;
    }

    public static synchronized ReferralClient initialize(Context context) {
        if (instance == null) {
            instance = new ReferralClient(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized ReferralClient getInstance() {
        return instance;
    }

    public static SessionBuilder sessionBuilder(Activity activity) {
        return new SessionBuilder(activity);
    }

    public synchronized void setIdentity(String identity) {
        this.identity = identity;
    }

    public synchronized String getIdentity() {
        return identity;
    }

    /**
     * Only the identity held here is cleared; the real SDK also reports the logout to its servers.
     */
    public synchronized void logout() {
        identity = null;
    }

    public synchronized JSONObject getLatestReferringParams() {
        return latestParams;
    }

    static JSONObject paramsOf(Uri uri) {
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", uri != null);
            if (uri != null && uri.isHierarchical()) {
                for (String name : uri.getQueryParameterNames()) {
                    params.put(name, uri.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    public interface InitListener {
        void onInitFinished(JSONObject referringParams, ReferralError error);
    }

    public static class SessionBuilder {
        private final Activity activity;
        private InitListener callback;
        private Uri data;

        SessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public SessionBuilder withCallback(InitListener callback) {
            this.callback = callback;
            return this;
        }

        public SessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        /** Completes at once: the callback gets the parameters of the link, or an error when not initialized. */
        public void init() {
            ReferralClient client = getInstance();
            if (client == null) {
                if (callback != null) {
                    callback.onInitFinished(null, new ReferralError("ReferralClient is not initialized", -1));
                }
                return;
            }
            // Unlike the real SDK, which asks its servers for the referring parameters and calls
            // back later, this stub builds them from the Uri alone and calls back before init
            // returns.
            JSONObject params = paramsOf(data);
            synchronized (client) {
                client.latestParams = params;
            }
            if (callback != null) {
                callback.onInitFinished(params, null);
            }
        }

        /** Starts a new session from the link of the activity's current intent. */
        public void reInit() {
            if (data == null && activity != null) {
                Intent intent = activity.getIntent();
                data = intent == null ? null : intent.getData();
            }
            init();
        }
    }
}
