package com.quaridor.ccmd.ui;

import action.ActionRunner;
import app.action.ChildActions;
import android.text.TextUtils;
import android.view.View;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import app.ui2.DebugLog;
import app.ui2.FieldDefinition;

public class ActionDispatcher {
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private String actionKey;

    private UiComponent page;
    private JsonData actionData;
    private CcmdActivity activity;

    private View view;
    private String label;
    private JsonData formData;
    private JsonData callbackData;
    private ActionDispatcher parent;
    private HashMap cache;
    private String name = "";
    private boolean cmdInherited;
    private Map completedActions = new HashMap();
    private JsonData requestData = new JsonData();
    private int currentIndex = -1;
    private Stack actionStack = new Stack();

    /**
     * Returns true only when every visible, bound field below this component passes. Null,
     * invisible or unbound components count as valid. As a side effect it copies each visible
     * field's value into formData.
     */
    private boolean validateComponent(UiComponent component) {
        boolean isOK = true;
        if (component == null)
            return true;

        if (!component.isVisible() || component.getViewHolder() == null) {
            return true;
        }

        if (component.isContainer()) {
            for (Object kid : ((ContainerElement) component).getChildren()) {
                // &= evaluates the call even after a failure, so later siblings are still checked
                // and still written to formData.
                isOK &= validateComponent((UiComponent) kid);
            }
        } else if (component instanceof TextFieldComponent) {
            TextFieldComponent wgt = (TextFieldComponent) component;
            String text = wgt.getTextValue();
            FieldDefinition format = wgt.format;
            // The format is applied before the required check, so both the check and formData use
            // the formatted text.
            if (format != null) {
                text = format.applyFormat(text);
            }
            if (TextUtils.isEmpty(text) && wgt.isRequired()) {
                isOK = false;
            }

            if (component.isVisible()) {
                formData.putString(component.name, text);
            }

            return isOK;
        } else if (component instanceof DateInputElement) {

            DateInputElement wgt = (DateInputElement) component;
            String text = wgt.getTextValue();

            if (TextUtils.isEmpty(text) && wgt.isRequired()) {
                isOK = false;
            }

            if (component.isVisible())
                formData.putString(component.name, text);

            return isOK;
        } else if (component instanceof ImageElement) {

            if (component.isVisible())
                formData.putBoolean(component.name, ((ImageElement) component).selected);

            // An image fails only when its selected flag demands a selection and it is not
            // selected. Its value is still stored first, and it falls through to the final return.
            if (!((ImageElement) component).isSelected() && ((ImageElement) component).isSelectedFlag())
                isOK = false;

        } else if (component instanceof SwitchWidget) {

            if (component.isVisible())
                formData.putBoolean(component.name, ((SwitchWidget) component).selected);

            return isOK;
        }

        return isOK;
    }

    private JsonData linkPaymentCard(JsonData data, JsonData result) {

        DebugLog.logDebug("frictionDebugging*** ", "TXN Token");

        // The task is registered before the load starts. SUBMITPAYMENTCARD then runs later as a
        // child action when TxnTokenDataAvailable fires, so this call reports "waiting" rather
        // than success.
        EventManager.addEventTask("TxnTokenDataAvailable", new SubmitPaymentCardTask(this));
        reportStatus("waiting");
        DataLoader2.Companion.getInstance().loadData(activity, "LINKPAYMENTCARD", requestData);
        result.putString("status", "waiting");
        return result;
    }

    class SubmitPaymentCardTask implements EventTask {
        private final ActionDispatcher owner;

        SubmitPaymentCardTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {

            // The child action's parameters come from the owner's result data, with cmd
            // overwritten.
            JsonData data = ChildActions.instance.mergeParams(new JsonData(), owner.getResultData());
            data.putString("cmd", "SUBMITPAYMENTCARD");
            ActionRunner.createChildAction(owner, data);
        }
    }

    private JsonData runConditionalActions(JsonData data, JsonData result) {
        boolean matched = false;
        List cases;
        String value;
        String condition;

        // With a cmd key, the cases come from "cases" and each case carries a list of actions.
        // Without it, they come from the list under actionKey and each case holds a single actions
        // object.
        if (actionData.hasKey("cmd")) {
            cases = actionData.getList("cases");
            for (Iterator i = cases.iterator(); i.hasNext(); ) {
                JsonData case_ = (JsonData) i.next();
                condition = case_.getStringOrEmpty("condition");
                List actions = case_.getList("actions");
                // A condition holding a "|~" binding is resolved as a template against data. Any
                // other condition is evaluated as an expression. Only the text "true", in any
                // case, counts as a match.
                if (condition.contains("|~"))
                    value = ContentUtils.resolveWithData(condition, data);
                else
                    value = new ExpressionEvaluator(ContentUtils.resolveWithData(condition, null)).evaluateWith(data);

                if ("true".equalsIgnoreCase(value)) {
                    matched = true;
                    if (cases.size() > 0) {
                        if (cache == null)
                            cache = new HashMap();

                        Iterator a = actions.iterator();
                        while (a.hasNext()) {
                            JsonData actionData = (JsonData) a.next();
                            // Child dispatchers are cached by the action's JSON text, so a
                            // repeated match reuses the same dispatcher and its state instead of
                            // building a new one.
                            if (cache.containsKey(actionData.toString())) {
                                ((ActionDispatcher) cache.get(actionData.toString())).execute(data);
                            } else {
                                ActionDispatcher child = new ActionDispatcher(resolveTargetPage(), actionData, activity, view);
                                cache.put(actionData.toString(), child);
                                child.execute(data);
                            }
                        }

                    } else {
                        result.putString("status", "failed");
                        return result;
                    }
                    // Only the first matching case runs. If none match, the status is "failed".
                    break;
                }
            }
        } else {
            List actions = actionData.getList(actionKey);
            for (Iterator i = actions.iterator(); i.hasNext(); ) {
                JsonData case_ = (JsonData) i.next();
                condition = case_.getStringOrEmpty("condition");
                JsonData actionData = case_.getObject("actions");
                if (condition.contains("|~"))
                    value = ContentUtils.resolveWithData(condition, null);
                else
                    value = new ExpressionEvaluator(ContentUtils.resolveWithData(condition, null)).evaluateWith(data);

                if ("true".equalsIgnoreCase(value)) {
                    matched = true;
                    UiComponent target = resolveTargetPage();
                    List generated = ActionRunner.buildActions(target, actionData, activity, view);
                    if (resolveTargetPage() != null)
                        ActionRunner.applyData(generated, data);
                    else
                        ActionRunner.applyData(generated, data);

                    break;
                }
            }
        }

        if (matched) {
            reportStatus("success");
            result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    private JsonData dismissActivity(JsonData data, JsonData result) {
        activity.showFingerprintDialog();
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }

    private JsonData fetchTransactionDetail(JsonData data, JsonData result) {
        // The load happens at most once per dispatcher. Later calls report success without
        // reloading, even if the first load has not finished.
        if (completedActions.containsKey("GETTRANSACTIONDETAIL")
                && ((Boolean) completedActions.get("GETTRANSACTIONDETAIL"))) {

            result.putString("status", "success");
            return result;
        }


        // The flag is set before the load starts, so a re-entrant call during loading is also
        // skipped.
        completedActions.put("GETTRANSACTIONDETAIL", true);
        DataLoader2.Companion.getInstance().loadData(activity, "GETTRANSACTIONDETAIL", requestData);
        result.putString("status", "success");
        return result;
    }

    private JsonData runSyncActions(JsonData callback, JsonData result) {
        this.callbackData = callback;
        boolean matched = false;
        List cases;

        // Without a cmd key nothing is queued and no status is put into result, though "failed" is
        // still reported.
        if (actionData.hasKey("cmd")) {
            cases = actionData.getList("syncActions");

            // Pushed in reverse so the first sync action ends up on top of the stack
            for (int i = cases.size() - 1; i >= 0; i--) {
                JsonData action = (JsonData) cases.get(i);

                actionStack.push(action);
            }

            // dispatchNext pops from the top of the stack, so sync actions run in their listed
            // order.
            dispatchNext(callback);
            matched = true;
        }

        if (matched) {
            result.putString("status", "success");
        } else {
            reportStatus("failed");
        }

        return result;
    }

    private JsonData activateOffer(JsonData data, JsonData result) {
        DebugLog.logDebug("frictionDebugging*** ", "cmdActivateOffer");
        JsonData internalData = new JsonData();
        String pageName = "";
        String data1 = "";
        internalData.putObject("activateOfferActionData", actionData);
        String offerId = actionData.getObject("pathParams").getStringOrEmpty("offerId");
        if (!TextUtils.isEmpty(offerId)) {
            // Strips the binding markers to get the data path. For example, "|~offers.current.id
            // ~|" gives data1 "offers.current", and its first segment, "offers", becomes
            // currentDataManagerKey.
            if (offerId.contains(".id ~|")) {
                data1 = offerId.replace(".id ~|", "").replace("|~", "");
            }

            if (offerId.contains(".id~|")) {
                data1 = offerId.replace(".id~|", "").replace("|~", "");
            }
            internalData.putString("currentBinding", data1);
            String[] lValueSet = data1.split("\\.");
            String currentOfferData = lValueSet[0];

            internalData.putString("currentDataManagerKey", currentOfferData);
            // Stored now so the binding is available even when no requirement is picked. It is
            // stored again below once a requirement is chosen.
            DataStore.getInstance().put("Internal_FrictionData", internalData, "no");

            // Check if the requirements are met or not
            String requirStatus = ContentUtils.resolve("|~ " + data1 + ".derivedData.allRequirementsMet ~|");
            // Only "No", in any case, leads to the requirement flow. Any other value, including an
            // unresolved one, goes to the opt-in.
            if (requirStatus.equalsIgnoreCase("No")) {
                // Fetch the first requirement which is not met
                JsonData settingsData =
                        DataStore.getInstance().getData("SettingsData");
                ArrayList<String> keyList = null;
                // Order from SettingsData if available
                if (settingsData != null &&
                        settingsData.hasKey("frictionOfferRequirementOrder")) {
                    keyList = DataStore.getInstance().getData("SettingsData").
                            getStringList("frictionOfferRequirementOrder");
                } else {
                    // Otherwise the order comes from StaticContent
                    String keyToOrder =
                            ContentUtils.resolve("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|");
                    // The static order is one pipe-separated string. For example, "email|phone"
                    // gives the order [email, phone].
                    String[] keyListArray = keyToOrder.split("\\|");
                    keyList = new ArrayList<>(Arrays.asList(keyListArray));
                }

                // Picks the first unmet requirement in the configured order, then stops. If
                // satisfyRequirement is set, every other requirement is passed over.
                for (String currentKey : keyList) {
                    String keyStatus = ContentUtils.resolve("|~ " + data1 + ".requirements." + currentKey + " ~|");
                    if (keyStatus.equalsIgnoreCase("NO")) {
                        // An action that names a requirement to satisfy only handles that requirement
                        boolean ignoreRequirement = false;
                        if (actionData.hasKey("satisfyRequirement")) {
                            String flowRequirement =
                                    actionData.getStringOrEmpty("satisfyRequirement");
                            if (!flowRequirement.equalsIgnoreCase(currentKey)) {
                                ignoreRequirement = true;
                            }
                        }

                        if (!ignoreRequirement) {
                            //check in settings
                            if (settingsData != null &&
                                    settingsData.hasKey("frictionOfferRequirementPageMapping")) {
                                pageName =
                                        ContentUtils.resolve("|~ SettingsData.frictionOfferRequirementPageMapping" + "." + currentKey
                                                + " ~|");
                            } else {
                                pageName =
                                        ContentUtils.resolve("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping" + "." + currentKey
                                                + ".value ~|");
                            }

                            internalData.putString("currentRequirement", currentKey);
                            internalData.putString("currentRequirementPopUp", pageName);
                            DataStore.getInstance().put("Internal_FrictionData", internalData, "no");
                            break;
                        }
                    }
                }

                // If no page was mapped or no requirement was picked, no popup is shown and the
                // call still reports success.
                if (!TextUtils.isEmpty(pageName)) {
                    // Show the popup mapped to the unmet requirement
       StringBuilder customAction = new StringBuilder();
            customAction.append("{").append("\"cmd\":" + "\"ShowCustomPopup\"")
            .append(",\"target\":" + "\"").append(pageName).
            append("\"").append(",\"targetEffect\":" + "\"FadeIn\"").
            append("}");

      String action = customAction.toString();
                    ActionDispatcher dispatcher = new ActionDispatcher(page,
                            new JsonData(action), activity, view);
                    // The popup action runs on this page with no input data.
                    dispatcher.execute(null);
                }

            } else {

                // All requirements are met: go on with the offer opt-in
                requestOfferOptIn(null, result);
            }
        }

        // Success is reported in every branch, including when offerId is empty.
        result.putString("status", "success");
        return result;
    }

    private JsonData fetchTransactionHistory(JsonData data, JsonData result) {
        if (completedActions.containsKey("GETTRANSACTIONSHISTORY")
                && ((Boolean) completedActions.get("GETTRANSACTIONSHISTORY"))) {

            result.putString("status", "success");
            return result;
        }

        // The flag is set only after the load call, unlike fetchTransactionDetail.
        DataLoader2.Companion.getInstance().loadData(activity, "GETTRANSACTIONSHISTORY", requestData);
        completedActions.put("GETTRANSACTIONSHISTORY", true);
        result.putString("status", "success");
        return result;
    }

    private JsonData checkPermission(JsonData data, JsonData result) {
        // The status follows whether the system popup was shown.
        if (activity.showSystemPopup(actionData)) {
            reportStatus("success");
            result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

}
