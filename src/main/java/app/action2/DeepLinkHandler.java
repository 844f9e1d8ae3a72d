/*
 * Connects app launches to a referral SDK session and turns its result into launch data for the
 * splash screen. startSession must run first: it stores the splash activity and the launch intent
 * in static fields, marks the intent with a force-new-session extra, and starts the SDK with one
 * shared callback. That callback, handleDeepLink, picks the URI to launch from either the intent
 * or the SDK's referral JSON, passes it to the stored splash activity and then forgets that
 * activity. resumeSession re-initialises the SDK only for intents carrying that extra.
 */
package app.action2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.referral.ReferralClient;
import app.referral.ReferralError;
import kotlin.text.StringsKt;
import app.ui2.DebugLog;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.ui.SplashActivity;
import com.quaridor.rocketrewards.R;

import org.json.JSONObject;

public abstract class DeepLinkHandler {
    /**
     * Public and static, so it holds the intent from the latest startSession until it is replaced.
     */
    public static Intent referringIntent;
    private static SplashActivity splashActivity;
    public static final Companion companion = new Companion(null);
    /**
     * One shared listener instance, so both started and resumed sessions report to handleDeepLink.
     */
    private static final ReferralClient.InitListener callback = (jsonData, referralError) -> handleDeepLink(jsonData, referralError);

    public static final ReferralClient.InitListener getCallback() {
        return callback;
    }

    public static final void setActivity(SplashActivity splashActivity) {
        DeepLinkHandler.splashActivity = splashActivity;
    }

    private static final void handleDeepLink(JSONObject json, ReferralError referralError) {
        // Reading the stored intent here requires that startSession has already run; otherwise
        // getReferringIntent throws.
        Uri data = companion.getReferringIntent().getData();
        // Links with another host keep their own URI; referral data is only read for "open" and app links
        linkCheck:
        {
            if (data != null && !StringsKt.equals(data.getHost(), "open", true)) {
                String host = data.getHost();
                AppCompatActivity activity = splashActivity;
                Resources resources;
                String appLinkHost;
                // Without a live splash activity the app link host is null, so any host other than
                // "open" keeps the intent's own URI.
                if (activity != null && (resources = activity.getResources()) != null) {
                    appLinkHost = resources.getString(R.string.branch_app_link_host);
                } else {
                    appLinkHost = null;
                }
                if (!StringsKt.equals(host, appLinkHost, true)) {
                    break linkCheck;
                }
            }
            // Example: an intent whose URI host is "open", with no error, ends up launching the
            // "$deeplink" from the referral JSON, or nothing if that key is absent.
            if (referralError == null) {
                CcmdApplication instance = CcmdApplication.Companion.getInstance();
                if (Integer.parseInt("0") == 0) {
                    Intrinsics.checkNotNull(instance);
                    instance.setForeground(true);
                }
                JsonData referringData = new JsonData(json);
                if (Integer.parseInt("0") == 0) {
                    // Stores the referral JSON in the shared DataStore under a fixed key with the
                    // "persist" flag, then also hands it to the bootstrap utilities.
                    DataStore.getInstance().put("Internal_BranchReferringParamData", referringData, "persist");
                }
                AppBootstrap.BootstrapUtils.saveBranchParams(referringData);
                // When there is no error the JSON is required, and a null value throws here.
                Intrinsics.checkNotNull(json);
                if (json.has("$deeplink")) {
                    data = Uri.parse(json.optString("$deeplink"));
                } else {
                    data = null;
                }
            } else {
                DebugLog.logInfo(companion.getClass().getName(), "Branch Error : " + referralError.getMessage());
                // On an SDK error the launch goes ahead with no deep link rather than with the
                // intent's URI.
                data = null;
            }
        }
        // The launch data is an empty object unless a URI was chosen, in which case it holds the
        // URI's string form under launchDeepLinkUri.
        JsonData jsonData = new JsonData("{}");
        if (data != null) {
            jsonData.putString("launchDeepLinkUri", data.toString());
        }
        SplashActivity activity = splashActivity;
        if (activity != null) {
            activity.onLaunchData(jsonData);
        }
        // Cleared after delivery, so a later callback without a new startSession reaches no
        // activity and the app link host falls back to null.
        splashActivity = null;
    }

    public static final void startSession(SplashActivity activity, Intent intent) {
        companion.startSession(activity, intent);
    }

    public static final void resumeSession(Intent intent, Activity activity) {
        companion.resumeSession(intent, activity);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        public final Intent getReferringIntent() {
            Intent intent = DeepLinkHandler.referringIntent;
            if (intent != null) {
                return intent;
            }
            // Throws when referringIntent was never set, so the null return is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("intent");
            return null;
        }

        public final void init(Application application) {
            Intrinsics.checkNotNullParameter(application, "application");
            ReferralClient.initialize(application);
        }

        public final void startSession(SplashActivity splashActivity, Intent intent) {
            Intrinsics.checkNotNullParameter(splashActivity, "activity");
            Intrinsics.checkNotNullParameter(intent, "intent");
            setActivity(splashActivity);
            setReferringIntent(intent);
            // getReferringIntent returns the intent that was just stored, so the extra lands on
            // the caller's intent, and resumeSession later checks for it.
            getReferringIntent().putExtra("branch_force_new_session", true);
            ReferralClient.sessionBuilder(splashActivity).withCallback(DeepLinkHandler.getCallback()).withData(intent.getData()).init();
        }

        public final void endSession() {
            ReferralClient.getInstance().logout();
        }

        public final void resumeSession(Intent intent, Activity activity) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            if (Integer.parseInt("0") == 0) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }
            // Only intents marked by startSession trigger reInit; all other intents are ignored.
            if (intent.hasExtra("branch_force_new_session") && intent.getBooleanExtra("branch_force_new_session", false)) {
                ReferralClient.sessionBuilder(activity).withCallback(DeepLinkHandler.getCallback()).reInit();
            }
        }

        public final void setActivity(SplashActivity activity) {
            DeepLinkHandler.setActivity(activity);
        }

        public final void setUserData(JsonData userData) {
            Intrinsics.checkNotNullParameter(userData, "userData");
            // Resolves the account number from userData through the template "|~
            // Local.accountNumber ~|" and sets it as the SDK identity.
            String accountNumber = Integer.parseInt("0") != 0 ? null :
                    ContentUtils.resolveWithData("|~ Local.accountNumber ~|", userData);
            ReferralClient.getInstance().setIdentity(accountNumber);
        }

        public final void setReferringIntent(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "<set-?>");
            DeepLinkHandler.referringIntent = intent;
        }

    }
}
