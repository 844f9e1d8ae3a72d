package com.quaridor.ccmd.ui;

import app.account2.BiometricLoginHelper;
import actions.ActionLauncher;
import app.action.ChildActions;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import callbacks.Callback;
import com.quaridor.ccmd.data.tools.CardRangeMatcher;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.event.EventTask;
import app.action2.DataList;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import app.location.LocationManager2;
import app.ui2.DebugLog;
import app.network.okhttp.TaskRunner;

public class ActionDispatcher {

    private static final String TAG = CcmdActivity.class.getSimpleName();
    private UiComponent page;
    private String commandName;
    private String actionKey;
    private JsonData actionData;
    private String label;
    private String name;
    private ActionDispatcher parent;
    private CcmdActivity activity;
    private View view;
    private JsonData formData;
    private String resultStatus;
    private String status = "";
    private String viewId = "";
    private Map completedActions = new HashMap<>();
    private JsonData requestData = new JsonData();
    private int currentIndex = -1;
    private Stack actionStack = new Stack<>();

    /**
     * Event task that starts a SUBMITPAYMENTCARD child action from the owning dispatcher's result
     * data.
     */
    class SubmitPaymentCardTask implements EventTask {
        private final ActionDispatcher owner;

        SubmitPaymentCardTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            JsonData action = new JsonData();
            JsonData data = owner.getResultData();
            action = ChildActions.instance.mergeParams(action, data);
            // Set after the merge so that any "cmd" carried in the result data is replaced by
            // SUBMITPAYMENTCARD.
            action.putString("cmd", "SUBMITPAYMENTCARD");
            ActionLauncher.createChildAction(owner, action);
        }
    }

    /**
     * Sends SUBMITLOGIN with the form data and the action data. The fingerprint path skips
     * validation; otherwise a failed validation or a null formData reports failed.
     */
    private JsonData submitLogin(JsonData event, JsonData response) {
        JsonData loginData = new JsonData();
        final ActionDispatcher dispatcher = this;
        Callback resetCallback = () -> dispatcher.resetResponse();
        // Fingerprint login submits the event data directly without validating the form
        if (event != null && actionData.getBoolean("isFingerprintLogin")) {
            loginData.putObject("formData", event);
            loginData.putObject("actionsData", actionData);
            DataLoader2.Companion.getAppContext().loadData(activity, "SUBMITLOGIN", loginData);
            TaskRunner.run(resetCallback);
            response.putString("status", "success");
            return response;
        }
        if (validateForm(view)) {
            JsonData form = this.formData;
            if (form != null) {
                loginData.putObject("formData", form);
                loginData.putObject("actionsData", actionData);
                DataLoader2.Companion.getAppContext().loadData(activity, "SUBMITLOGIN", loginData);
                // The biometric prompt is queued only on the password path, never after a
                // fingerprint login.
                if (BiometricLoginHelper.isSupported()) {
                    JsonData biometricAction = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
                    actionStack.push(biometricAction);
                }
                TaskRunner.run(resetCallback);
                response.putString("status", "success");
                return response;
            }
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    /**
     * Starts a location fetch only when none is stored, and reports success without waiting for
     * it.
     */
    private JsonData checkCurrentLocation(JsonData event, JsonData response) {
        if (DataStore.getInstance().getData("CurrentLocation") == null) {
            LocationManager2.fetchCurrentLocation();
        }
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData makePhoneCall(JsonData event, JsonData response) {
        boolean success = false;
        JsonData data = new JsonData("{}");
        // The permission request carries this action keyed by actionKey, so the same action can be
        // handled again once access is granted.
        data.putObject(actionKey, actionData);
        String permission = "android.permission.CALL_PHONE";
        // If the request returns false, no call is placed and the action reports failed.
        if (activity.requestPermission(permission, page, data)) {
            String target = actionData.getPathString("target");
            target = ContentUtils.resolveWithData(target, null);
            success = IntentHelper.getInstance().callPhone(target);
        }
        if (success) {
            reportStatus("success");
            response.putString("status", "success");
        } else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData updateMemberAttributes(JsonData event, JsonData response) {
        JsonData loginData = new JsonData();
        if (actionData != null) {
            loginData.putObject("actionsData", actionData);
        }
        DataLoader2.Companion.getAppContext().loadData(activity, "UPDATEMEMBERATTRIBUTES", loginData);
        response.putString("status", "success");
        return response;
    }

    /**
     * A resolved target page takes priority. Otherwise the view tagged viewId is disabled, and a
     * missing view still reports success.
     */
    private JsonData disableTarget(JsonData event, JsonData response) {
        if (resolveTargetPage() != null) {
            this.resolveTargetPage().disable();
        } else {
            View targetView = activity.findViewByTag(viewId);
            if (targetView != null) {
                targetView.setEnabled(false);
            }
        }

        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData storeValue(JsonData event, JsonData response) {
        try {
            String key = actionData.getStringOrEmpty("key");
            String data = actionData.getStringOrEmpty("dataContainer");
            String field = actionData.getStringOrEmpty("target");
            // Strips the |~ and ~| markers around the list name before the lookup.
            field = field.replace("|~", "").replace("~|", "").trim();

            DataList list = new DataList(DataStore.getInstance().getList(field));
            JsonData target = list.pickByKey(key);
            // A dotted container path such as "a.b.c" gives keys ["a","b","c"]. The picked item is
            // wrapped in that path and stored under the first key, "a".
            List<String> keys = new ArrayList<>(Arrays.asList(data.split("\\.")));

            target.wrapInPath(keys);

            DataStore.getInstance().putWithStoredMode(keys.get(0), target);
            reportStatus("success");
        } catch (Exception ex) {
            reportStatus("failed");
        }
        return response;
    }

    private JsonData updateOfferRequirementStatus(JsonData event, JsonData response) {
        DebugLog.logDebug("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
        JsonData data = DataStore.getInstance().getData("Internal_FrictionData");
        // The popup and activation actions are queued only while friction data names a current
        // requirement popup. The status update loads either way.
        if (data != null && data.hasKey("currentRequirementPopUp")) {
            JsonData activateOfferAction = data.getObject("activateOfferActionData");
            if (!activateOfferAction.hasKey("cmd")) {
                activateOfferAction.putString("cmd", "ACTIVATEOFFER");
            }

            // Stack is LIFO, so the CLOSECUSTOMPOPUP action pushed next sits above ACTIVATEOFFER.
            actionStack.push(activateOfferAction);
            StringBuilder closeCustomPopupActionString = new StringBuilder();
            closeCustomPopupActionString.append("{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"");
            closeCustomPopupActionString.append(data.getStringOrEmpty("currentRequirementPopUp"));
            closeCustomPopupActionString.append("\",\"targetEffect\":\"FadeOut\"}");
            String closeCustomPopupAction = closeCustomPopupActionString.toString();
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("closeCustomPopupAction = ");
            logMessage.append(closeCustomPopupAction);
            DebugLog.logDebug("frictionDebugging*** ", logMessage.toString());
            actionStack.push(new JsonData(closeCustomPopupAction));

        }
        DataLoader2.Companion.getAppContext().loadData(activity, "UPDATEOFFERREQUIREMENTSTATUS", requestData);
        completedActions.put("UPDATEOFFERREQUIREMENTSTATUS", true);
        response.putString("status", "success");
        return response;
    }

    private JsonData enableTarget(JsonData event, JsonData response) {
        if (resolveTargetPage() != null) {
            this.resolveTargetPage().enable();
        } else {
            View targetView = activity.findViewByTag(viewId);
            if (targetView != null) {
                targetView.setEnabled(true);
            }
        }

        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Works only for a text field page. It matches the entered card number against every
     * retailer's card ranges.
     */
    private JsonData matchRetailerCard(JsonData event, JsonData response) {

        if (!(page instanceof TextFieldComponent)) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }

        if (validateForm(view) && formData != null) {

            String pattern = formData.getStringOrEmpty(page.getName());
            // Fewer than 8 characters clears the stored matches and the selected-retailer counter.
            if (TextUtils.isEmpty(pattern) || pattern.length() < 8) {
                DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                VariableStore.getInstance().removeCounter("MatchingLoyaltyCardRangeData.retailers[selected]");
            } else {
                JsonData matchingRetailers = new JsonData("{}");
                JsonData retailerDetailsData = DataStore.getInstance().getData("RetailerDetailsData");
                if (retailerDetailsData == null) {
                    reportStatus("failed");
                    response.putString("status", "failed");
                    return response;
                }

                Iterator retailerKeys = retailerDetailsData.keys();

                while (retailerKeys.hasNext()) {
                    String retailerKey = (String) retailerKeys.next();
                    JsonData retailerData = retailerDetailsData.getObject(retailerKey);
                    if (CardRangeMatcher.matchesCard(pattern, retailerData)) {
                        matchingRetailers.addToList("retailers", retailerData);
                    }
                }

                DataStore.getInstance().put("MatchingLoyaltyCardRangeData", matchingRetailers, "no");
                List retailers = matchingRetailers.getList("retailers");
                // Exactly one match is selected at index 0. Zero matches fall through to failed.
                if (retailers.size() == 1) {
                    VariableStore.getInstance().parseCounter("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    reportStatus("success");
                    response.putString("status", "success");
                    return response;
                }

                // Several matches succeed only when the action has a "cmd". Its conflictActions
                // then run in list order after the keyboard is hidden. Without a "cmd", the result
                // is failed.
                if (retailers.size() > 1 && actionData.hasKey("cmd")) {
                    List conflictActions = this.actionData.getList("conflictActions");
                    if (conflictActions.size() > 0) {
                        InputMethodManager imm = (InputMethodManager) page.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        for (Object conflictAction1 : conflictActions) {
                            JsonData conflictAction = (JsonData) conflictAction1;
                            (new ActionDispatcher(this.resolveTargetPage(), conflictAction, activity, view)).run(event);
                        }
                    }

                    reportStatus("success");
                    response.putString("status", "success");
                    return response;
                }
            }
        }

        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    private JsonData updateRetailerRules(JsonData event, JsonData response) {
        // The raw map holds Boolean flags. UPDATERETAILERRULES loads at most once per dispatcher,
        // and later calls just report success.
        if (this.completedActions.containsKey("UPDATERETAILERRULES") && (Boolean) this.completedActions.get("UPDATERETAILERRULES")) {
            response.putString("status", "success");
            return response;
        } else {
            DataLoader2.Companion.getAppContext().loadData(this.activity, "UPDATERETAILERRULES", this.requestData);
            this.completedActions.put("UPDATERETAILERRULES", true);
            response.putString("status", "success");
            return response;
        }
    }

    public void run(JsonData event) {
        reportStatus("running");
        JsonData result = new JsonData();
        result = dispatch(event, result);
        result = new JsonData();
        result.putObject("action", result);
    }

    /**
     * Runs each entry of "actions" in list order, each in its own dispatcher on the resolved
     * target page with this dispatcher's view.
     */
    public void runActions(JsonData event) {
        for (Object action : actionData.getList("actions")) {
            JsonData childAction = (JsonData) action;
            new ActionDispatcher(resolveTargetPage(), childAction, activity, this.view).run(event);
        }
    }

}
