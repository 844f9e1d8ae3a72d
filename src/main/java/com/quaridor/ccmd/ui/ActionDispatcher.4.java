package com.quaridor.ccmd.ui;

import action.ActionLauncher;
import app.action.ChildActions;
import app.action.ViewHelper;
import android.os.Handler;
import android.view.View;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.melvero.common.event.EventTask;
import app.action2.ContentCache;
import app.action2.DataLoader2;
import app.action2.JsonData;
import app.action2.VariableStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.member.tasks.RedeemPointsLoader;

/**
 * Runs the commands of one action and keeps per-instance state, so the once-only guards below
 * reset with each new dispatcher.
 */
public class ActionDispatcher {
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private ActionDispatcher parent;
    private CcmdActivity activity;

    //Action Data
    private String name = "";
    private String viewId = "";
    private JsonData formData;
    private JsonData actionData;
    /**
     * Maps a command name to Boolean true once its load has been started; entries are only ever
     * set to true, never cleared.
     */
    private Map completedActions = new HashMap();
    private JsonData requestData = new JsonData();
    private ExpressionEvaluator dataConverter;
    private boolean cmdInherited;
    private int currentIndex = -1;
    private View view;
    private HashMap valueMap;

    private UiComponent childPage;

    private JsonData getLoyaltyCards(JsonData data, JsonData result) {
        // each load command runs only once per dispatcher
        boolean isCompleted = (completedActions.containsKey("GETLOYALTYCARDS") &&
                (Boolean) completedActions.get("GETLOYALTYCARDS"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        // The flag is set before the load here, so if loadData throws, later calls still return
        // success without retrying.
        completedActions.put("GETLOYALTYCARDS", true);
        DataLoader2.Companion.getInstance().loadData(activity, "GETLOYALTYCARDS", requestData);
        result.putString("status", "success");
        return result;
    }

    private JsonData reportPermissions(JsonData data) {
        // Has no once-only guard: every call starts a new load and writes the status into the
        // passed object.
        DataLoader2.Companion.getInstance().loadData(activity, "REPORTPERMISSIONS", requestData);
        data.putString("status", "success");
        return data;
    }

    private JsonData getMemberProfile(JsonData data, JsonData result) {
        boolean isCompleted = (completedActions.containsKey("GETMEMBERPROFILE") &&
                (Boolean) completedActions.get("GETMEMBERPROFILE"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        // The flag is set after the load, so if loadData throws, the entry stays unset and the
        // next call tries again.
        DataLoader2.Companion.getInstance().loadData(activity, "GETMEMBERPROFILE", requestData);
        completedActions.put("GETMEMBERPROFILE", true);
        result.putString("status", "success");
        return result;
    }

    private JsonData getUserPreferences(JsonData data, JsonData result) {
        boolean isCompleted = (completedActions.containsKey("GETUSERPREFERENCES") &&
                (Boolean) completedActions.get("GETUSERPREFERENCES"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        DataLoader2.Companion.getInstance().loadData(activity, "GETUSERPREFERENCES", requestData);
        completedActions.put("GETUSERPREFERENCES", true);
        result.putString("status", "success");
        return result;
    }

    private JsonData getMemberBalance(JsonData data, JsonData result) {
        boolean isCompleted = (completedActions.containsKey("GETMEMBERBALANCE") &&
                (Boolean) completedActions.get("GETMEMBERBALANCE"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        // Sends its own payload instead of requestData, carrying the current action under
        // "actionsData" only when one is set.
        JsonData json = new JsonData();
        JsonData actionObject = actionData;
        if (actionObject != null) {
            json.putObject("actionsData", actionObject);
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETMEMBERBALANCE", json);
        completedActions.put("GETMEMBERBALANCE", true);
        result.putString("status", "success");
        return result;
    }

    private JsonData getMemberAttributes(JsonData data, JsonData result) {
        boolean isCompleted = (completedActions.containsKey("GETMEMBERATTRIBUTES") &&
                (Boolean) completedActions.get("GETMEMBERATTRIBUTES"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        JsonData json = new JsonData();
        JsonData actionObject = actionData;
        if (actionObject != null) {
            json.putObject("actionsData", actionObject);
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETMEMBERATTRIBUTES", json);
        completedActions.put("GETMEMBERATTRIBUTES", true);
        result.putString("status", "success");
        return result;
    }

    private JsonData redeemPoints(JsonData data) {
        boolean isCompleted = (completedActions.containsKey("REDEEMPOINTS") &&
                (Boolean) completedActions.get("REDEEMPOINTS"));
        if (isCompleted) {
            data.putString("status", "success");
            return data;
        }

        JsonData json = new JsonData();
        JsonData actionObject = actionData;
        if (actionObject != null) {
            json.putObject("actionsData", actionObject);
        }
        // Reports "waiting" and leaves "status" unset in data; the final status is left to the
        // loader given this dispatcher.
        reportStatus("waiting");
        (new RedeemPointsLoader()).loadRedeemPoints(this);
        completedActions.put("REDEEMPOINTS", true);
        return data;
    }

    /**
     * Builds a SUBMITPAYMENTCARD child action from the result data of the dispatcher passed in.
     */
    class SubmitPaymentCardTask
            implements EventTask
    {
        SubmitPaymentCardTask(ActionDispatcher startParent) {
            // Assigns the task's own final field, which hides the outer dispatcher's parent.
            parent = startParent;
        }

        @Override
        public void onEvent() {
            ChildActions.Merger merger = ChildActions.instance;
            JsonData json = new JsonData();
            JsonData source = parent.getResultData();
            // merges an empty json object with the parent's result data
            JsonData mergedJson = merger.mergeParams(json, source);
            mergedJson.putString("cmd", "SUBMITPAYMENTCARD");
            ActionLauncher.createChildAction(parent, mergedJson);
        }

        private final ActionDispatcher parent;
    }

    private String evaluateExpression(String expression, JsonData data) {
        // The expression argument is replaced by the action's "expression" value; a missing or
        // empty key yields "".
        if (actionData.hasKey("expression")){
            expression = actionData.getStringOrEmpty("expression");
        }else{
            return "";
        }
        if(expression.length() == 0) return "";
        expression = ContentUtils.resolveWithData(expression, null);
        return new ExpressionEvaluator(expression).evaluateWith(data);
    }


    private String getActionValue(String key) {
        return actionData.getStringOrEmpty(key);
    }

    private JsonData selectTab(JsonData data, JsonData result) {
        boolean success = true;
        // Prefers the bound page component and falls back to the view tagged with viewId; fails
        // only when neither exists.
        if (this.getPage() != null){
            this.getPage().select();
        }else {
            View tabView = this.activity.findViewByTag(this.viewId);
            if (tabView != null)
                tabView.setSelected(true);
            else
                success = false;
        }


        if (success) {
            reportStatus("success");
            result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    private JsonData selectTabByName(JsonData data, JsonData result) {
        boolean success = true;

        // With no bound page, looks up the component named viewId in the cached current page and
        // keeps it as childPage.
        if (this.getPage() == null) {
            String currentPage = activity.getCurrentPageName();
            childPage = ContentCache.getInstance().getPage(currentPage, actionData, activity).findComponent(viewId, null);
        }

        // Only a TabsWidget can select by name; any other component, or none, counts as a failure.
        if (this.getPage() != null && this.getPage() instanceof TabsWidget) {
            TabsWidget tabsWidget = (TabsWidget) this.getPage();
            String tabName = actionData.getStringOrEmpty("tabName");
            tabsWidget.selectTab(tabName);
        } else {
            success = false;
        }

        if (success) {
            reportStatus("success");
            result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    private JsonData refreshMainView(JsonData data, JsonData result) {
        // Success is reported as soon as the scanner is started, not when it returns a result.
        activity.startBarcodeScanner();
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }

    private JsonData refreshDetailView(JsonData data, JsonData result) {
        activity.startCardScanner();
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }

    private JsonData getMemberBalanceDetails(JsonData data, JsonData result){

        boolean isCompleted = (completedActions.containsKey("GETMEMBERBALANCEDETAILS") &&
                (Boolean) completedActions.get("GETMEMBERBALANCEDETAILS"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        DataLoader2.Companion.getInstance().loadData(activity, "GETMEMBERBALANCEDETAILS", requestData);
        completedActions.put("GETMEMBERBALANCEDETAILS", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * True if any character is outside letters, digits, underscore and space. For example, "a_b 1"
     * gives false, "a-b" gives true, and "" gives false.
     */
    private boolean hasInvalidCharacters(String input) {
        Pattern p = Pattern.compile("[^A-Za-z0-9_ ]");
        Matcher m = p.matcher(input);
        return m.find();
    }

    private JsonData sendMessage(JsonData data, JsonData result) {
        String subject = actionData.getStringOrEmpty("subjectLine");
        String message = actionData.getStringOrEmpty("bodyHeader");
        boolean success = IntentHelper.getInstance().sendSupportEmail(this.viewId, subject, message);
        if (success) {
            reportStatus("success");
            result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    private JsonData setUserValue(JsonData data) {
        String target = actionData.getStringOrEmpty("target");
        String value = actionData.getStringOrEmpty("value");
        // The value is resolved before it reaches the variable store, so the store receives the
        // resolved text.
        value = ContentUtils.resolve(value);
        String type = actionData.getStringOrEmpty("type");
        VariableStore variableStore = VariableStore.getInstance();
        boolean success = variableStore.applyCommand(type, value, target);
        if (success) {
            reportStatus("success");
            data.putString("status", "success");
        } else {
            reportStatus("failed");
            data.putString("status", "failed");
        }
        return data;
    }

    private JsonData fetchRemoteData(JsonData data, JsonData result) {
        UiComponent page = this.getPage();
        if (page == null)
            resolveTargetPage();
        if (page == null) {
            reportStatus("failed");
            result.putString("status", "failed");
            return result;
        }

        String binding = page.getBinding();
        // The root name taken from the page's binding selects which data set loads more rows.
        String childDataName = ViewHelper.getRootName(binding);
        DataLoader2 dataLoader = DataLoader2.Companion.getInstance();
        dataLoader.loadMoreDataManager(activity, childDataName, new JsonData());
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }



    /**
     * Applies its response and, while the action's "repeat" flag is true, posts a fresh copy of
     * itself after delay milliseconds.
     */
    private class RepeatingTask implements Runnable{

        int delay;
        JsonData action;
        JsonData responseData;
        Handler handler;

        public RepeatingTask(int delay,JsonData action,JsonData response,Handler handler)
        {
            this.delay = delay;
            this.action = action;
            responseData = response;
            this.handler = handler;
        }

        @Override
        public void run() {
            if(action !=null) {
                applyResponse(responseData);
                if (action.getBoolean("repeat") == true) {
                    // Each repeat takes a new response snapshot from the dispatcher. It stops once
                    // "repeat" reads false or the action is null.
                    handler.postDelayed(new RepeatingTask(delay, action, getResponseData(ActionDispatcher.this),handler), delay);
                }
            }
        }
    }
}
