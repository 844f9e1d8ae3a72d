package com.quaridor.ccmd.ui;

import app.account.DeleteAccountHelper;
import action.ActionExecutor;
import app.action.ActionHandler;
import app.action.ChildActions;
import app.action.ViewHelper;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import app.action2.ActionEventTask;
import app.action2.ContentCache;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import app.ui2.DebugLog;

public class ActionDispatcher {

    private static final String TAG = CcmdActivity.class.getSimpleName();

    private UiComponent page;
    private View view;

    private String name = "";
    private String viewId = "";
    private CcmdActivity activity;
    private HashMap cache;
    private String status;
    /**
     * Command names mapped to true once a one-shot command has run.
     */
    private Map completedActions = new HashMap();

    /**
     * Shared request payload. Commands add or overwrite keys here, and nothing shown clears it
     * between calls.
     */
    private JsonData requestData = new JsonData();
    private JsonData formData;
    private JsonData callbackData;
    private JsonData actionData;

    private int currentIndex = -1;
    private Stack actionStack = new Stack<>();

    /**
     * Reschedules itself on the handler. Each run applies the response data it was given. While
     * the action's "repeat" flag is true, it posts a new task after `delay` ms. The flag is read
     * on every run, so clearing it ends the chain after the next run. A null action ends it at
     * once.
     */
    private class RepeatingTask implements Runnable {

        int delay;
        JsonData action;
        JsonData responseData;
        Handler handler;

        public RepeatingTask(int delay, JsonData action, JsonData responseData, Handler handler) {
            this.delay = delay;
            this.action = action;
            this.responseData = responseData;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (action != null) {
                setActionData(responseData);
                if (action.getBoolean("repeat")) {
                    // The dispatcher's response data is read now, at scheduling time, and applied
                    // only when the next task runs.
                    handler.postDelayed(new RepeatingTask(delay, action, ActionDispatcher.getResponseData(ActionDispatcher.this), handler), delay);
                }
            }
        }
    }

    /**
     * Event callback that starts a SUBMITPAYMENTCARD child action built from the owner's result
     * data.
     */
    class SubmitPaymentCardTask implements EventTask {
        private final ActionDispatcher owner;

        SubmitPaymentCardTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            JsonData mergedParams = ChildActions.Companion.mergeParams(new JsonData(), owner.getResultData());
            // Set after the merge so it replaces any "cmd" the result data carried.
            mergedParams.putString("cmd", "SUBMITPAYMENTCARD");
            ActionExecutor.createChildAction(owner, mergedParams);
        }
    }

    /**
     * Sends only when the view validates and form data exists. "success" means the request was
     * handed to the loader; the outcome is not awaited. The same pattern applies to the other
     * form-submitting commands.
     */
    private JsonData submitMemberIdStatus(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().loadData(activity, "SUBMITMEMBERIDSTATUS", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    private JsonData verifyMode(JsonData data, JsonData response) {

        activity.applyActionMode(actionData, "verifyMode");
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData optPaymentCard(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().loadData(activity, "OPTPAYMENTCARD", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    private JsonData togglePasswordVisibility(JsonData data, JsonData response) {

        if (resolveTargetPage() != null) {
            String targetViewId = actionData.getStringOrEmpty("target");
            EditText editText = null;
            // Looks up the field in whichever container is on screen. The primary container wins
            // when it is shown.
            if (activity.binding.primaryContainer.isShown()) {
                editText = (EditText) activity.binding.primaryContainer.findViewWithTag(targetViewId);
            }
            else {
                editText = (EditText) activity.binding.secondaryContainer.findViewWithTag(targetViewId);
            }
            // A null transformation means the text is visible, so masking is turned on; otherwise
            // masking is removed.
            if (editText.getTransformationMethod() == null) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }
            else {
                editText.setTransformationMethod(null);
            }
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData verifyActivityState(JsonData data, JsonData response) {

        if (activity.clearPageHistory()) {
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData linkRetailerCardForFr(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().loadData(activity, "LINKRETAILERCARDFORFR", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    private JsonData dismissDialog(JsonData data, JsonData response) {

        if (resolveTargetPage() != null) {
            resolveTargetPage().toggleSelected();
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData dispatchTarget(ActionDispatcher actionDispatcher, JsonData data, JsonData response) {

        String target = actionDispatcher.getActionData().getStringOrEmpty("target");
        ActionHandler.Companion.getInstance().handleAction(target);
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData linkRetailerCard(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().loadData(activity, "LINKRETAILERCARD", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    private JsonData succeedAction(JsonData data, JsonData response) {
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData resolveTargetAndCheck(JsonData data, JsonData response) {

        String target = actionData.getStringOrEmpty("target");
        // Targets starting with "|~" are templates resolved against the page's parameters
        if (target.startsWith("|~")) {
            String data1 = ContentUtils.resolveWithData(target, page.getBaseParams());
            // The resolved value is written back so handleDeepLinkEvent sees the concrete target,
            // not the template.
            actionData.putString("target", data1);
        }
        if (activity.handleDeepLinkEvent(actionData)) {
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData loadApiErrorSuppression(JsonData data, JsonData response) {

        // An empty result means the suppression content is not available yet. Loading is then
        // deferred to the "AppSuppressAPIError" event. Otherwise the data is stored with session
        // scope.
        JsonData json = ViewHelper.parsePageItems("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
        if (json.isEmpty()) {
            JsonData actionData = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            // The event task needs an activity, so the shared instance is used when none was set.
            if (activity == null) {
                activity = CcmdActivity.instance;
            }
            EventManager.addEventTask("AppSuppressAPIError" + ContentCache.eventSuffix, new ActionEventTask(actionData, activity));
        }
        else {
            DataStore.getInstance().put("AppApiErrorSuppressionData", json, "session");
        }
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData unlinkRetailerCardForFr(JsonData data, JsonData response) {

        DataLoader2.Companion.getInstance().loadData(activity, "UNLINKRETAILERCARDFORFR", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData hideViewOrDialog(JsonData data, JsonData response) {

        // "visible" really tracks whether any target was found. It is false only when there is no
        // page and no view tagged with viewId.
        boolean visible = true;
        if (resolveTargetPage() != null) {
            // The collapse is posted to the UI thread, so this method may report "success" before
            // the page has collapsed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resolveTargetPage().collapse();
                }
            });
        }
        else {
            // Fallback when no target page resolves: the view tagged with viewId is hidden
            // instead.
            View v = activity.findViewByTag(viewId);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            else {
                visible = false;
            }
        }
        if (visible) {
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    /**
     * The status is written into the incoming data itself; there is no separate response object.
     */
    private JsonData locationClick(JsonData data) {

        DataLoader2.Companion.getInstance().loadData(activity, "LOCATIONCLICK", requestData);
        data.putString("status", "success");
        return data;
    }

    private JsonData unlinkPaymentCard(JsonData data, JsonData response) {

        if (actionData == null) {
            actionData = new JsonData();
        }
        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        // Both values come from the currently selected payment card. Existing postParams entries
        // are kept, and only these two keys are overwritten.
        String cardNumber = ContentUtils.resolveWithData("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
        String retailerId = ContentUtils.resolveWithData("|~RetailerCardsData.paymentCards[selected].retailerId~|", null);
        postParams.putString("virtualCardNumber", cardNumber);
        postParams.putString("retailerId", retailerId);
        actionData.putObject("postParams", postParams);
        // requestData is shared, so keys added by earlier commands are sent along as well.
        requestData.putObject("actionsData", actionData);
        DataLoader2.Companion.getInstance().loadData(activity, "UNLINKPAYMENTCARD", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData deleteAccount(JsonData data, JsonData response) {

        // The deletion request is only sent once
        if (completedActions.containsKey("DELETEACCOUNT") && (Boolean) completedActions.get("DELETEACCOUNT")) {
            response.putString("status", "success");
            return response;
        }
        // The flag is set before the request is made. Any later call returns "success" even if
        // this request fails.
        completedActions.put("DELETEACCOUNT", true);
        response = DeleteAccountHelper.requestAccountDeletion(this, response);
        return response;
    }

    private JsonData logCommand(JsonData data, JsonData response) {

        String message = actionData.getStringOrEmpty("message");
        String evaluatedMessage = ContentUtils.resolve(message);
        // Both the raw template and its resolved value are logged so content placeholders can be
        // checked.
        DebugLog.logDebug(TAG, "Log command :: message = " + message + ", evaluatedMessage = " + evaluatedMessage + ", ");
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData unlinkRetailerCard(JsonData data, JsonData response) {

        DataLoader2.Companion.getInstance().loadData(activity, "UNLINKRETAILERCARD", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData resetSelection(JsonData data, JsonData response) {

        // Same outcome rule as hideViewOrDialog: "failed" only when neither a page nor a tagged
        // view is found.
        boolean visible = true;
        if (resolveTargetPage() != null) {
            resolveTargetPage().deselect();
        }
        else {
            View v = activity.findViewByTag(viewId);
            if (v != null) {
                v.setSelected(false);
            }
            else {
                visible = false;
            }
        }
        if (visible) {
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
        return response;
    }
}
