package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import com.quaridor.rocketrewards.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import java.util.HashMap;
import java.util.Map;

import app.result.AppResponse;

import app.action2.EligibilityTracker;
import app.action2.JsonData;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.router.CommandRouter;
import app.ui2.DebugLog;
import app.ui2.JsonWrapper;
import app.ui2.TimeInterval;
import com.quaridor.ccmd.data.tools.ContentUtils;

public class ActionDispatcher {
    private static final String TAG = CcmdActivity.class.getSimpleName();

    private String name = "";
    private String viewId = "";
    private View view;
    private UiComponent page;
    private String actionKey;
    private JsonData actionData;
    private CcmdActivity activity;
    /**
     * Maps a command code to true once its load has been requested. The fetch handlers then skip
     * further loads of that code for this dispatcher, still reporting success.
     */
    private Map completedActions = new HashMap<>();
    private JsonData requestData = new JsonData();
    private int currentIndex = -1;

    private HashMap cache;

    private JsonData formData;

    /**
     * Logs out with empty data and always returns null.
     */
    private AppResponse resetResponse() {
        activity.logout(new JsonData());
        return null;
    }

    private JsonData fetchPaymentCardConfig(JsonData actionData, JsonData retval) {

        String cmdCode = "GETPAYMENTCARDCONFIG";
        // Only true is ever stored, so a present key means the load was already requested.
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().loadData(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    private JsonData fetchOffersByCategory(JsonData actionData, JsonData retval) {

        String cmdCode = "GETOFFERSBYCATEGORY";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().loadData(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    private JsonData fetchOffersByRetailer(JsonData actionData, JsonData retval) {

        String cmdCode = "GETOFFERSBYRETAILER";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().loadData(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    private JsonData fetchOfferDetails(JsonData actionData, JsonData retval) {

        String cmdCode = "GETOFFERDETAILS";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().loadData(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    private JsonData fetchPaymentTerms(JsonData actionData, JsonData retval) {

        String cmdCode = "GETPAYMENTTERMS";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().loadData(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    private JsonData saveUserPreference(JsonData actionData, JsonData retval) {

        JsonData data = requestData.getObject("actionsData");

        if(!data.hasKey("preferenceId")) {
            if(view != null) {
                if(view.getTag(R.id.action_param_tag) != null)
                    data.putString("preferenceId", view.getTag(R.id.action_param_tag).toString());

                // A SwitchCompat reports its checked state; any other view falls back to the
                // page's selection state.
                if (view instanceof SwitchCompat)
                    data.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                else
                    data.putBoolean("optInstatus", page.isSelected());
            }
        }

        DataLoader2.Companion.getInstance().loadData( activity,"SETUSERPREFERENCES", requestData );

        reportStatus("success");

        retval.putString("status", "failed");
        return retval;
    }

    private JsonData updateUserPreference(JsonData actionData, JsonData retval) {

        JsonData data = requestData.getObject("actionsData");

        String preference = "";

        // View state is read only when actionsData lacks preferenceId; a supplied preferenceId
        // keeps the caller's optInstatus.
        if(!data.hasKey("preferenceId")) {
            if(view != null) {
                if(view.getTag(R.id.action_param_tag) != null) {
                    preference = view.getTag(R.id.action_param_tag).toString();
                    data.putString("preferenceId", preference);
                }

                if (view instanceof SwitchCompat)
                    data.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                else
                    data.putBoolean("optInstatus", page.isSelected());
            }
        }
        else{
            preference = data.getStringOrEmpty("preferenceId");
        }

        // Opting out always saves. Opting in saves only when EligibilityTracker allows it for this
        // action and preference, and preference may be "" when the view has no tag. Otherwise this
        // dispatcher is handed to requestOptIn.
        boolean save = !data.getBoolean("optInstatus");
        if(data.getBoolean("optInstatus") && EligibilityTracker.INSTANCE.canOptIn(this.getActionId(),preference))
        {
            save = true;
        }

        if(save)
        {
            // When UserPreferenceUpdated fires, preferences are fetched again through the router.
            EventManager.addEventTask("UserPreferenceUpdated", new EventTask() {
                @Override
                public void onEvent() {
                    JsonData data = new JsonData();
                    data.putString("cmd", "GETUSERPREFERENCES");
                    CommandRouter.dispatchAction(data);
                }
            });

            DataLoader2.Companion.getInstance().loadData(activity,"SETUSERPREFERENCES", requestData);
        }
        else
        {
            EligibilityTracker.INSTANCE.requestOptIn(this);
        }

        reportStatus("success");

        retval.putString("status", "failed");
        return retval;
    }

    private JsonData submitProfileUpdate(JsonData actionData, JsonData retval) {

        // validateForm replaces formData with a fresh object before validating.
        if (validateForm(view) && formData != null) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().loadData(activity, "SUBMITPROFILEUPDATE", requestData );

            retval.putString("status",  "success");
            return retval;
        }

        reportStatus("failed");

        retval.putString("status",  "failed");
        return retval;
    }

    /**
     * Sets one property on the target page. Values containing "|~" skip the per-property
     * conversion and use only the ContentUtils result.
     */
    private JsonData handleSetProperty(JsonData actionData, JsonData retval)
    {
        // A one-element array lets the Runnable write the result back.
        final boolean[] success = {false};
        UiComponent targetPage = resolveTargetPage();

        if(targetPage == null) {
            retval.putString("status",  "failed");
            return retval;
        }

        String property = getActionValue("property");
        String rawValue = getActionValue("value");
        String value = ContentUtils.resolveWithData(rawValue, null);

        if(!rawValue.contains("|~")) {

            switch (property) {
                case "visibility":
                    // For visibility, a non-empty evaluated expression is passed through
                    // JsonWrapper and replaces the resolved value.
                    String visible = evaluateExpression("value", actionData);
                    if (!TextUtils.isEmpty(visible)) {
                        JsonWrapper jsonWrapper = new JsonWrapper(visible);
                        value = jsonWrapper.toString();
                    }
                    break;
                case "value":
                    // For value, a non-empty evaluated expression replaces the resolved value.
                    String v = evaluateExpression("value", actionData);
                    if (!TextUtils.isEmpty(v)) {
                        value = v;
                    }
                    break;
                default:
                    DebugLog.logVerbose(TAG, "Type conversion not needed. : " + property);
                    break;
            }
        }

        String[] keys = new String[]{property};
        String[] vals = new String[]{value};

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                success[0] = resolveTargetPage().succeedAction(keys, vals);
            }
        });


        if(success[0]) {
            reportStatus("success");
            retval.putString("status",  "success");
        } else {
            reportStatus("failed");
            retval.putString("status",  "failed");
        }

        return retval;
    }

    /**
     * Stores a value under a key of the form "Store.path". For "SessionData.user.name" the store
     * is "SessionData" and the path is "user.name". A key with no dot gives indexOf -1, so the
     * store and the path both equal the whole key.
     */
    private JsonData storeCachedData(JsonData actionData, JsonData retval)
    {
        String key = this.actionData.getStringOrEmpty("key");

        if(key.contains("|~"))
        {
            key = ContentUtils.resolve(key);
        }

        String vals = this.actionData.getStringOrEmpty("value");
        String expiry = this.actionData.getStringOrEmpty("expiry");

        // An empty key yields a store name of "", which falls through to the default case.
        String[] keyArgs = key.split("\\.");
        String storeName = keyArgs[0];
        String jsonPath = key.substring(key.indexOf(".") + 1);

        JsonData data = new JsonData();
        data.putString("key", key);
        TimeInterval timeInterval = null;

        String value = ContentUtils.resolveWithData(vals, null);

        // Values starting with "{" are stored as JSON objects; anything else goes in as a string
        // at the path.
        if(value.startsWith("{"))
            data.putObject("value", new JsonData(value));
        else
            data.putStringPath("value", value);

        // Expiry text is converted to milliseconds by TimeInterval and kept next to the value.
        if(!TextUtils.isEmpty(expiry)) {
            timeInterval = new TimeInterval(expiry);
            data.putLong("expiry", timeInterval.getMillis());
        }

        switch (storeName)
        {
            // The session and install stores always keep the wrapper holding key, value and
            // optional expiry. They differ only in the internal store name and the mode: "no"
            // versus "persist".
            case "SessionData" :

                JsonData sessionData = DataStore.getInstance().getData("Internal_SessionData");
                // A missing or empty store starts as a fresh object, so the first write creates
                // it.
                if (sessionData == null || sessionData.isEmpty())
                    sessionData = new JsonData();

                sessionData.putObject(jsonPath, data);
                DataStore.getInstance().put("Internal_SessionData", sessionData, "no");
                break;

            case "InstallData" :

                JsonData storeData = DataStore.getInstance().getData("Internal_InstallData");
                if (storeData == null || storeData.isEmpty())
                    storeData = new JsonData();

                storeData.putObject(jsonPath, data);
                DataStore.getInstance().put("Internal_InstallData", storeData, "persist");
                break;
            default:

                String access = "";
                if(this.actionData.hasKey("type"))
                    access = this.actionData.getStringOrEmpty("type");

                JsonData repoData = DataStore.getInstance().getData(storeName);
                if (repoData == null || repoData.isEmpty())
                    repoData = new JsonData();

                // Generic stores keep the wrapper only when an expiry was given; otherwise the
                // bare value is written at the path.
                if(data.hasKey("expiry"))
                    repoData.putObject(jsonPath, data);
                else
                if(value.startsWith("{"))
                    repoData.putObject(jsonPath, new JsonData(value));
                else
                    repoData.putStringPath(jsonPath, value);

                // An explicit "type" sets the store mode; without one, the store's existing mode
                // is used.
                if(access != null && !access.isEmpty())
                    DataStore.getInstance().put(storeName, repoData, access);
                else
                    DataStore.getInstance().putWithStoredMode(storeName, repoData);
                break;
        }

        reportStatus("success");
        retval.putString("status", "success");
        return retval;
    }

    /**
     * Passes the current action data to the activity's back handling.
     */
    private void dispatchResult()
    {
        activity.handleBack(actionData);
    }

    /**
     * Resets formData on every call. With no page it passes; otherwise the page tree is validated
     * and the required-field error is shown on failure.
     */
    private boolean validateForm(View v)
    {
        formData = new JsonData();

        if(page == null)
            return true;

        boolean isValid = validateComponent(page.root);
        if (!isValid) {
            activity.showRequiredFieldError();
        }

        return  isValid;
    }

}
