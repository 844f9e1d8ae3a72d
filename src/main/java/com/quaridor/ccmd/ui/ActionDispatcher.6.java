package com.quaridor.ccmd.ui;

import action.ChildActionRunner;
import app.action.ChildActions;
import android.text.TextUtils;
import android.view.View;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.event.EventTask;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import net.AppResponse;
import app.network.okhttp.TaskRunner;
import app.ui2.CryptoUtils;
import app.ui2.DebugLog;

public class ActionDispatcher {
    private static final String TAG = CcmdActivity.class.getSimpleName();

    private UiComponent page;
    private UiComponent targetPage;
    private String commandName;
    private String label;
    private ActionDispatcher parent;
    private String name = "";
    private String viewId = "";
    private JsonData actionData;
    private CcmdActivity activity;
    private View view;
    private JsonData formData;
    private JsonData callbackData;
    // Commands that have already been requested once, by command name
    private Map completedActions = new HashMap<>();
    private JsonData requestData = new JsonData();
    private int currentIndex = -1;
    private Stack actionStack = new Stack<>();

    private void applyResultStatus(JsonData response) {
        // The status follows whether the session popup was shown.
        if (activity.showSessionPopup(actionData)) {
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
    }

    private JsonData fetchRetailerRules(JsonData params, JsonData response) {
        // Only true is ever stored in completedActions, so once a command has been requested,
        // later calls skip the load and still report success.
        if (completedActions.containsKey("GETRETAILERRULES") && (boolean) completedActions.get("GETRETAILERRULES")) {
            response.putString("status", "success");
            return response;
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETRETAILERRULES", requestData);
        boolean success = true;
        completedActions.put("GETRETAILERRULES", success);
        response.putString("status", "success");
        return response;
    }

    private JsonData fetchRewardsInProgress(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETREWARDSINPROGRESS") && (boolean) completedActions.get("GETREWARDSINPROGRESS")) {
            response.putString("status", "success");
            return response;
        }
        // Uses its own request object, not requestData; actionData is nested under "actionsData"
        // only when it is not null.
        JsonData data = new JsonData();
        if (actionData!=null){
            data.putObject("actionsData", actionData);
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETREWARDSINPROGRESS", data);
        completedActions.put("GETREWARDSINPROGRESS", true);
        response.putString("status", "success");
        return response;
    }

    private JsonData markSuccess(JsonData params, JsonData response) {
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData fetchRetailerCards(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETRETAILERCARDS") && (boolean) completedActions.get("GETRETAILERCARDS")) {
            response.putString("status", "success");
            return response;
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETRETAILERCARDS", requestData);
        boolean success = true;
        completedActions.put("GETRETAILERCARDS", success);
        response.putString("status", "success");
        return response;
    }

    private JsonData fetchPersonalPrice(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETPERSONALPRICE") && (boolean) completedActions.get("GETPERSONALPRICE")) {
            response.putString("status", "success");
            return response;
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETPERSONALPRICE", requestData);
        boolean success = true;
        completedActions.put("GETPERSONALPRICE", success);
        response.putString("status", "success");
        return response;
    }

    private JsonData fetchRetailerDetails(JsonData params, JsonData response) {
        // Not tracked in completedActions, so every call requests the details again.
        DataLoader2.Companion.getInstance().loadData(activity, "GETRETAILERDETAILS", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData submitCheckin(JsonData response) {
        // Not tracked in completedActions, so every call submits again.
        DataLoader2.Companion.getInstance().loadData(activity, "SUBMITCHECKIN", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData submitPaymentCard(JsonData params, JsonData response) {
        DebugLog.logDebug("frictionDebugging*** ", "Submit PaymentCard ");
        DataStore dataStore = DataStore.getInstance();
        JsonData tokenOb = dataStore.getData("TxnTokenData");
        JsonData token = tokenOb!=null? tokenOb.getObject("token") : null;
        // Fails without a request unless the form validates and a stored transaction token with a
        // non-empty "txnToken" exists.
        if (!validateForm(view) || formData == null || token==null || TextUtils.isEmpty(token.getStringOrEmpty("txnToken"))) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        String tokenKey = token.getStringOrEmpty("txnToken");
        JsonData secureFormData = new JsonData();
        // Card number and expiry are encrypted with the transaction token and masked in the form data
        Iterator fieldsIt = formData.keys();
        while(fieldsIt.hasNext()){
            String name = (String)fieldsIt.next();
            // Field names match case-insensitively; only these three are encrypted with the token
            // and masked, and all other fields are copied as plain text.
            if(name.equalsIgnoreCase("CardNumberInput") || name.equalsIgnoreCase("ExpirationMonthInput") || name.equalsIgnoreCase("ExpirationYearInput")){
                secureFormData.putString(name,CryptoUtils.encryptAes(tokenKey, formData.getStringOrEmpty(name)));
                formData.putString(name,"XXXXXXXXXX");
            } else {
                secureFormData.putString(name, formData.getStringOrEmpty(name));
            }
        }
        // The form data is replaced with an empty object and the stored token is cleared, so
        // another submit fails the token check until new TxnTokenData is stored.
        formData = new JsonData("{}");
        DataStore.getInstance().put("TxnTokenData", null, "secure");
        requestData.putObject("secureFormData",secureFormData);
        DataLoader2.Companion.getInstance().loadData(activity, "SUBMITPAYMENTCARD", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData submitSignup(JsonData params, JsonData response) {
        if (!validateForm(view) || formData == null) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        requestData.putObject("formData", formData);
        DataLoader2.Companion.getInstance().loadData(activity, "SUBMITSIGNUP", requestData);
        // Queues the biometric command on the action stack, then runs the logout on the task
        // runner rather than on the calling thread.
        JsonData cmd = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
        actionStack.push(cmd); // add the command to the stack
        TaskRunner.execute(()-> dispatchEmptyResult());
        response.putString("status", "success");
        return response;
    }

    private JsonData fetchSecurityQuestions(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETSECURITYQUESTIONS") && (boolean) completedActions.get("GETSECURITYQUESTIONS")) {
            response.putString("status", "success");
            return response;
        }
        // The flag is set before validation, so after a failed validation later calls still return
        // success without loading.
        completedActions.put("GETSECURITYQUESTIONS", true);
        if (!validateForm(view) || formData == null) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        requestData.putObject("formData", formData);
        DataLoader2.Companion.getInstance().loadData(activity, "GETSECURITYQUESTIONS", requestData);
        response.putString("status", "success");
        return response;
    }

    private AppResponse dispatchEmptyResult() {
        activity.logout(new JsonData());
        return null;
    }

    private JsonData submitSweepstake(JsonData response) {
        if (!validateForm(view) || formData == null) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        requestData.putObject("formData", formData);
        DataLoader2.Companion.getInstance().loadData(activity, "SUBMITSWEEPSTAKE", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData showSelectedView(JsonData params, JsonData response) {
        // Shows the target page on the UI thread when one resolves; otherwise shows the view
        // tagged with viewId, and fails only if neither exists.
        UiComponent ctrl = resolveTargetPage();
        boolean success = true;
        if (ctrl != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActionDispatcher.this.resolveTargetPage().show();
                }
            });
        }
        else {
            View view = activity.findViewByTag(viewId);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            else {
                success=false;
            }
        }
        if (success) {
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData postTargetResolution(JsonData params, JsonData response) {
        // Resolution and the popup run later on the UI thread, so the response is returned with no
        // status set.
        activity.runOnUiThread(() -> resolveTarget());
        return response;
    }

    private void resolveTarget() {
        String target = actionData.getStringOrEmpty("target");
        //We are dealing with an internal target resolution
        if (target.startsWith("|~")) {
            String finalTarget = ContentUtils.resolveWithData(target, page.getBaseParams());
            actionData.putString("target", finalTarget);
        }
        activity.showCustomPopup(actionData);
    }

    private JsonData fetchRetailers(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETRETAILERS") && (boolean) completedActions.get("GETRETAILERS")) {
            response.putString("status", "success");
            return response;
        }
        completedActions.put("GETRETAILERS", true);
        // Clear the stored loyalty card range and its selection
        DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
        VariableStore.getInstance().removeCounter("MatchingLoyaltyCardRangeData.retailers[selected]");
        JsonData details = DataStore.getInstance().getData("RetailerDetailsData");
        // Retailers are loaded only when no retailer details are stored or the stored details are
        // empty.
        if (details == null || details.size() <= 0) {
            DataLoader2.Companion.getInstance().loadData(activity, "GETRETAILERS", requestData);
        }

        response.putString("status", "success");
        return response;
    }

    /**
     * Static accessors that read the given dispatcher's fields.
     */
    static JsonData getActionsData(ActionDispatcher ref) {
        return ref.actionData;
    }

    static CcmdActivity getActivity(ActionDispatcher ref) {
        return ref.activity;
    }

    static JsonData getResponseData(ActionDispatcher ref) {
        return ref.callbackData;
    }

    static UiComponent getPageController(ActionDispatcher ref) {
        return ref.page;
    }

    class SubmitPaymentCardTask implements EventTask {
        private final ActionDispatcher dispatcher;

        SubmitPaymentCardTask(ActionDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onEvent() {
            // The result data is merged into an empty payload, and "cmd" is set afterwards so it
            // replaces any "cmd" taken from the result.
            JsonData payload = new JsonData();
            ChildActions.Merger merger = ChildActions.instance;
            JsonData result = dispatcher.getResultData();
            payload = merger.mergeParams(payload, result);
            payload.putString("cmd", "SUBMITPAYMENTCARD");
            ChildActionRunner.createChildAction(dispatcher, payload);
        }
    }
}
