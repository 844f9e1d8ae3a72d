package com.quaridor.ccmd.ui;

import action.ActionExecutor;
import app.action.ActionRegistry;
import app.action.ChildActions;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.rocketrewards.R;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.event.EventTask;
import app.action2.DataList;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import app.ui2.TransitionTable;

/**
 * Runs the actions of a page. An instance can be queued with {@link app.action.ActionRegistry}
 * as a pending step.
 */
public class ActionDispatcher {
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private UiComponent page;
    private UiComponent childPage;
    private CcmdActivity activity;
    private View view;
    private JsonData requestData;
    private JsonData actionData;
    private JsonData formData;
    private JsonData callbackData;
    private String status;
    private String actionKey;
    private String targetName;
    private String name;
    private String label;
    private String viewId;
    private boolean cmdInherited;
    private String commandName;
    private ActionDispatcher parent;
    private Map completedActions;
    private ExpressionEvaluator dataConverter;
    private Stack actionStack;

    private int currentIndex;
    private HashMap cache;

    public ActionDispatcher(UiComponent component, JsonData data, CcmdActivity activity, View view) {
        this.actionStack = new Stack();
        this.name = "";
        this.viewId = "";
        this.completedActions = new HashMap();
        this.requestData = new JsonData();
        this.currentIndex = -1;
        this.initialize(null, component, data, activity, view);
    }

    public ActionDispatcher(ActionDispatcher parent, JsonData actionData) {
        this.actionStack = new Stack();
        this.name = "";
        this.viewId = "";
        this.completedActions = new HashMap();
        this.requestData = new JsonData();
        this.currentIndex = -1;
        // A child dispatcher reuses the parent's page but has no activity or view of its own.
        this.initialize(parent, parent.page, actionData, null, null);
    }

    private JsonData applyMapBounds(JsonData action, JsonData output) {
        String target = this.actionData.getStringOrEmpty("target");
        if (TextUtils.isEmpty(target)) {
            // With no target, the name of the page's getParent2 is used, and the matching child is
            // kept in childPage. Only an empty name reaches the view-parent branch.
            target = this.page.getParent2().getName();
            this.childPage = this.page.findComponent(target, (String) null);
        }

        View v = null;
        if (!TextUtils.isEmpty(target)) {
            v = this.activity.findViewByTag(target);
        } else {
            v = (View) this.view.getParent();
        }

        if (v != null && v.getTag(R.id.maplatlongBounds) != null) {
            JsonData refreshData = new JsonData();
            refreshData.putString("latlongBoundForVisibleRegion", AppBootstrap.helper.boundsToString((LatLngBounds) v.getTag(R.id.maplatlongBounds)));
            String targetBinding = "";
            if (!TextUtils.isEmpty(target)) {
                targetBinding = this.resolveTargetPage().getBinding();
            } else {
                // With no target, the triggering view is hidden and the binding comes from
                // page.parent.
                this.view.setVisibility(View.GONE);
                targetBinding = this.page.parent.getBinding();
            }

            if (!TextUtils.isEmpty(targetBinding)) {
                String[] parts = targetBinding.split("\\.");
                // Only dotted bindings reload. For "stores.list", the counter
                // "stores.list[selected]" is cleared and data manager "stores" is reloaded.
                if (parts.length > 1) {
                    VariableStore.getInstance().removeCounter(targetBinding + "[selected]");
                    DataLoader2.companion.getInstance().reloadDataManager(this.activity, parts[0], refreshData);
                }
            }
        }

        // Success is returned even when no bounds were found and nothing was reloaded.
        output.putString("status", "success");
        return output;
    }

    private JsonData loadPaymentCardConfig(JsonData action, JsonData output) {
        JsonData cachedConfig = DataStore.getInstance().getData("PaymentCardConfigData");
        // A fetch is queued only when nothing is cached and no GETPAYMENTCARDCONFIG transition
        // exists or the last one equals "failed" in any case. Any other transition state falls
        // through with a null cachedConfig.
        if (cachedConfig == null && (TransitionTable.companion.getTable().getTransition("GETPAYMENTCARDCONFIG") == null || TransitionTable.companion.getTable().getTransition("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed"))) {
            JsonData fetchConfig = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
            ActionDispatcher fetcher = new ActionDispatcher(this.page, fetchConfig, this.activity, this.view);
            // The fetcher is registered under this dispatcher's currentIndex, which is -1 unless
            // set after construction. The method returns "waiting" without calling reportStatus.
            ActionRegistry.getInstance().setPending(this.currentIndex, fetcher);
            output.putString("status", "waiting");
            return output;
        }

        // In any status other than running or continue, output comes back with no status set and
        // nothing is reported.
        if (this.getStatus().equalsIgnoreCase("running") || this.getStatus().equalsIgnoreCase("continue")) {
            boolean matchFound = false;
            // The instanceof test must come first because it guards the TextView cast. Empty text
            // skips validateForm entirely and counts as no match.
            if (this.page instanceof TextFieldComponent && ((TextView) this.page.getViewHolder().getView()).getText().toString().length() > 0 && this.validateForm(this.view) && this.formData != null) {
                String cardValue = this.formData.getStringOrEmpty(this.page.getName());
                matchFound = this.dispatchPaymentCardMatch(cardValue, cachedConfig);
            }

            if (matchFound) {
                this.reportStatus("success");
                output.putString("status", "success");
            } else {
                this.reportStatus("failed");
                output.putString("status", "failed");
            }
        }

        return output;
    }

    private JsonData validateEmail(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            // requestData belongs to the instance, and each call replaces its formData entry.
            // "success" here means the request was issued, not that the input passed.
            this.requestData.putObject("formData", this.formData);
            DataLoader2.companion.getInstance().loadData(this.activity, "VALIDATEEMAIL", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    private JsonData saveDataValue(JsonData action, JsonData output) {
        try {
            String keyField = this.actionData.getStringOrEmpty("key");
            String valueField = ContentUtils.resolve(this.actionData.getStringOrEmpty("value"));
            String dataContainer = this.actionData.getStringOrEmpty("dataContainer");
            String listName = this.actionData.getStringOrEmpty("target");
            // This strips the delimiters, so "|~stores~|" becomes "stores".
            listName = listName.replace("|~", "");
            listName = listName.replace("~|", "");
            listName = listName.trim();
            DataList dataList = new DataList(DataStore.getInstance().getList(listName));
            JsonData dataValue = dataList.findBy(keyField, valueField);
            // For a dataContainer of "a.b.c", the key is "a" and the value is wrapped in the path
            // [b, c]. A plain "a" stores it unwrapped under "a".
            List<String> containerParts = new ArrayList<>(Arrays.asList(dataContainer.split("\\.")));
            String key;
            if (containerParts.size() > 1) {
                key = containerParts.remove(0);
                dataValue.wrapInPath(containerParts);
                DataStore.getInstance().putWithStoredMode(key, dataValue);
            } else {
                key = containerParts.get(0);
                DataStore.getInstance().putWithStoredMode(key, dataValue);
            }

            this.reportStatus("success");
        } catch (Exception ex) {
            this.reportStatus("failed");
        }

        return output;
    }

    private JsonData checkPrimaryStatus(JsonData action, JsonData output) {
        if (AccountState.getInstance().isPrimaryActive()) {
            this.reportStatus("success");
            output.putString("status", "success");
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    private JsonData validatePhone(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.companion.getInstance().loadData(this.activity, "VALIDATEPHONE", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    private JsonData generateAchCard(JsonData action, JsonData output) {
        // The once-only guard lives in completedActions, which each constructor creates fresh. A
        // repeat call on the same instance reports success without a second load. The flag is set
        // as soon as the load is issued, whatever its outcome.
        if (this.completedActions.containsKey("GENERATEACHCARD") && (Boolean) this.completedActions.get("GENERATEACHCARD")) {
            output.putString("status", "success");
            return output;
        } else {
            DataLoader2.companion.getInstance().loadData(this.activity, "GENERATEACHCARD", this.requestData);
            this.completedActions.put("GENERATEACHCARD", true);
            output.putString("status", "success");
            return output;
        }
    }

    private JsonData runOnUi(JsonData input, JsonData output) {
        // Called off the UI thread, this returns output before applyResultStatus has run on it.
        this.activity.runOnUiThread(() -> {
            applyResultStatus(output);
        });
        return output;
    }

    private JsonData validateRewardCode(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            // formData is changed in place, so later readers see the URL-encoded value.
            this.formData.putString("RewardCodeInput", ContentUtils.urlEncode(this.formData.getStringOrEmpty("RewardCodeInput")));
            this.requestData.putObject("formData", this.formData);
            DataLoader2.companion.getInstance().loadData(this.activity, "VALIDATEREWARDCODE", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    private JsonData generateSecurityCodeEmail(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.companion.getInstance().loadData(this.activity, "GENERATESECURITYCODEEMAIL", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    private JsonData checkSecondaryStatus(JsonData action, JsonData output) {
        if (AccountState.getInstance().isSecondaryActive()) {
            this.reportStatus("success");
            output.putString("status", "success");
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    private JsonData validateSecurityAnswers(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.companion.getInstance().loadData(this.activity, "VALIDATESECURITYANSWERS", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    private JsonData generateSecurityCodeSms(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.companion.getInstance().loadData(this.activity, "GENERATESECURITYCODESMS", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    class SubmitPaymentCardTask implements EventTask {
        private final ActionDispatcher owner;

        SubmitPaymentCardTask(ActionDispatcher dispatcher) {
            this.owner = dispatcher;
        }

        @Override
        public void onEvent() {
            // cmd is set after the merge, so a cmd carried in the owner's result data cannot take
            // its place.
            JsonData requestData = ChildActions.instance.mergeParams(new JsonData(), this.owner.getResultData());
            requestData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionExecutor.createChildAction(this.owner, requestData);
        }
    }
}
