// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
// configure completes at once (status SUCCESS) and then serves queued and later requestSdk calls.
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

import java.util.ArrayList;
import java.util.List;

public class SFMCSdk {
    private static SFMCSdk instance;
    private static final List<SFMCSdkReadyListener> pending = new ArrayList<>();

    private final MarketingCloudSdk pushModule;

    private SFMCSdk(MarketingCloudSdk pushModule) {
        this.pushModule = pushModule;
    }

    public static void configure(Context context, SFMCSdkModuleConfig config, SFMCSdkInitializationListener onInitComplete) {
        List<SFMCSdkReadyListener> ready;
        SFMCSdk sdk;
        synchronized (SFMCSdk.class) {
            MarketingCloudSdk push = config.getPushModuleConfig() == null
                    ? null : MarketingCloudSdk.init(config.getPushModuleConfig());
            instance = new SFMCSdk(push);
            sdk = instance;
            ready = new ArrayList<>(pending);
            pending.clear();
        }
        if (onInitComplete != null) {
            // Initialisation completes on the caller's thread before configure returns, always
            // with SUCCESS, whereas the SDK initialises in the background and reports the real
            // outcome later.
            onInitComplete.onInitComplete(new InitializationStatus(InitializationStatus.SUCCESS));
        }
        for (SFMCSdkReadyListener listener : ready) {
            listener.ready(sdk);
        }
    }

    /** Runs the listener now when configured, otherwise once configure has run. */
    public static void requestSdk(SFMCSdkReadyListener listener) {
        SFMCSdk sdk;
        synchronized (SFMCSdk.class) {
            sdk = instance;
            if (sdk == null) {
                pending.add(listener);
                return;
            }
        }
        listener.ready(sdk);
    }

    /** The push module; the listener is not called when no push module was configured. */
    public void mp(PushModuleReadyListener listener) {
        if (pushModule != null) {
            listener.ready(pushModule);
        }
    }
}
