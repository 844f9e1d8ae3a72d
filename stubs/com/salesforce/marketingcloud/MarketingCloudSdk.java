// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingCloudSdk implements PushModuleInterface {
    private static MarketingCloudSdk instance;

    private final MarketingCloudConfig config;
    private final RegistrationManager registrationManager = new RegistrationManager();
    private final InAppMessageManager inAppMessageManager = new InAppMessageManager();
    private final InboxMessageManager inboxMessageManager = new InboxMessageManager();

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
    }

    /** Called by SFMCSdk.configure. */
    public static synchronized MarketingCloudSdk init(MarketingCloudConfig config) {
        instance = new MarketingCloudSdk(config);
        return instance;
    }

    /** Null until SFMCSdk.configure has run with a push module config. */
    public static synchronized MarketingCloudSdk getInstance() {
        return instance;
    }

    public MarketingCloudConfig getMarketingCloudConfig() {
        return config;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public InboxMessageManager getInboxMessageManager() {
        return inboxMessageManager;
    }

    @Override
    public InAppMessageManager getInAppMessageManager() {
        return inAppMessageManager;
    }

    @Override
    public JSONObject getSdkState() {
        // Only the current registration is filled in and the other sections stay empty, whereas
        // the SDK reports its full diagnostic state here.
        JSONObject state = new JSONObject();
        try {
            state.put("RegistrationManager", new JSONObject().put("current_registration", registrationManager.toJson()));
            state.put("NotificationManager", new JSONObject());
            state.put("PushMessageManager", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return state;
    }
}
