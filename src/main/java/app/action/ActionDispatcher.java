/*
 * Builds and runs UI actions described as JSON. dispatch, dispatchAction and handleEvent turn
 * action JSON into com.quaridor.ccmd.ui.ActionDispatcher objects (via wrapActions, createActions
 * or buildActions) and pass them to applyData, which calls execute on each in list order.
 * queueSignupRequests and updateActionStatus look up already-registered actions through
 * ActionRegistry's shared id map. buildActions splits a multi-key action object into one
 * dispatcher per key, or one per list item for group names, using two static name sets filled by
 * initActionSets.
 */
package app.action;

import android.view.View;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PageComponent;

import app.action2.ApiResponse;
import app.action2.JsonData;
import app.ui2.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class ActionDispatcher {

    /**
     * For a SUBMITSIGNUP response, parentId must name a registered action.
     */
    public static void queueSignupRequests(String action, ApiResponse response, int parentId) {
        com.quaridor.ccmd.ui.ActionDispatcher parentAction = ActionRegistry.getInstance().getAction(parentId);
        if (response != null && action.equalsIgnoreCase("SUBMITSIGNUP")) {
            JsonData actionData = parentAction.getActionData();
            // A "login" next step skips all the follow-up requests.
            if (!(response.hasKey("nextStep") && response.getStringOrEmpty("nextStep").equalsIgnoreCase("login"))) {
                if (response.hasKey("accountNumber")) {
                    JsonData profileRequest = new JsonData("{\"cmd\":\"GetMemberProfile\"}");
                    JsonData cardsRequest = new JsonData("{\"cmd\":\"GetLoyaltyCards\"}");
                    JsonData preferencesRequest = new JsonData("{\"cmd\":\"GetUserPreferences\"}");
                    JsonData clearRequest = new JsonData("{\"cmd\":\"ClearPageStack\"}");

                    // suppressError is copied to the three data requests only, not to
                    // ClearPageStack.
                    if (actionData.hasKey("suppressError") && actionData.getStringOrEmpty("suppressError").equalsIgnoreCase("true")) {
                        profileRequest.putString("suppressError", "true");
                        cardsRequest.putString("suppressError", "true");
                        preferencesRequest.putString("suppressError", "true");
                    }

                    // Pushed in this order, so ClearPageStack comes after the three fetches.
                    parentAction.pushData(profileRequest);
                    parentAction.pushData(cardsRequest);
                    parentAction.pushData(preferencesRequest);
                    parentAction.pushData(clearRequest);
                }
            }
        }
    }

    /**
     * The single action is executed with null data, unlike handleEvent, which passes the page's
     * params.
     */
    public static void dispatch(PageComponent page, JsonData actionData, CcmdActivity activity) {
        List wrappers = new ArrayList();
        wrappers.add(actionData);
        applyData(wrapActions(page, wrappers, activity, null), null);
    }

    public static void dispatchAction(JsonData actionData) {
        List wrappers = new ArrayList();
        wrappers.add(actionData);
        applyData(wrapActions(null, wrappers, null, null), null);
    }

    /**
     * A CLICK or MAP event with a view first triggers the activity's cursor tap, then every action
     * for the event runs with page.toParams() as data.
     */
    public static void handleEvent(PageComponent page, String event, CcmdActivity activity, View view) {
        if ("CLICK".equalsIgnoreCase(event) || "MAP".equalsIgnoreCase(event)) {
            if (view != null) {
                activity.handleCursorTap(page, view);
            }
        }
        applyData(createActions(page, event, activity, view), page.toParams());
    }

    /**
     * The child reuses the parent's page, activity and view, and its parent link is set before
     * execute runs; its data comes from the parent's page params.
     */
    public static void createChildAction(com.quaridor.ccmd.ui.ActionDispatcher parentAction, JsonData childParams) {
        com.quaridor.ccmd.ui.ActionDispatcher childWrapper = new com.quaridor.ccmd.ui.ActionDispatcher(parentAction.getPage(), childParams, parentAction.getActivity(), parentAction.getView());
            childWrapper.setParent(parentAction);
        childWrapper.execute(parentAction.getPage().toParams());
    }

    /**
     * A missing actionId gives -1, which the registry never assigns (ids start at 0), so the call
     * does nothing. Status is not forwarded while the action is "waiting".
     */
    public static void updateActionStatus(JsonData data, String status) {
        int actionId = data.getInt("actionId", -1);
        com.quaridor.ccmd.ui.ActionDispatcher action = ActionRegistry.getInstance().getAction(actionId);
        if (action != null) {
            if (!"waiting".equals(action.getStatus())) {
                action.reportStatus(status);
            }
        }
    }

    /**
     * Every action gets the same data object, which may be null.
     */
    public static void applyData(List actions, JsonData data) {
        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            com.quaridor.ccmd.ui.ActionDispatcher action = (com.quaridor.ccmd.ui.ActionDispatcher) iter.next();
            action.execute(data);
        }
    }

    public static void applyDataUnlessPopupBlocked(List actions, JsonData data, PageComponent page) {
        Iterator iterator = actions.iterator();
        while (iterator.hasNext()) {
            com.quaridor.ccmd.ui.ActionDispatcher actionDispatcher = (com.quaridor.ccmd.ui.ActionDispatcher) iterator.next();
            // Throws NullPointerException when no activity instance exists.
            Objects.requireNonNull(CcmdActivity.instance);
        // While the deep-link page is shown, custom popups from other pages are dropped
        if (CcmdActivity.instance.deepLinkUri != null && CcmdActivity.instance.getCurrentPageName().equals(CcmdActivity.instance.deepLinkUri.toString())
                    && !CcmdActivity.instance.getCurrentPageName().equals(page.getName())
                    && actionDispatcher.getActionData().toString().toUpperCase().contains("SHOWCUSTOMPOPUP")) {
                DebugLog.logDebug(ActionDispatcher.class.getName(), "SHOWCUSTOMPOPUP was blocked because it is not originated from " + CcmdActivity.instance.deepLinkUri.toString() + " page");
        } else {
                actionDispatcher.execute(data);
            }
        }
    }

    /**
     * A single object under actionName wins and is split by buildActions; otherwise each list
     * entry becomes one dispatcher. If neither exists, an empty list is returned.
     */
    public static List createActions(PageComponent page, String actionName, CcmdActivity activity, View view) {
        List result = new ArrayList();
        JsonData actionData = page.getAction(actionName);
        if (actionData != null) {
            return buildActions(page, actionData, activity, view);
        } else {
            List actions = page.getActionList(actionName);
            if (actions != null && actions.size() > 0) {
                Iterator iter = actions.iterator();
                while (iter.hasNext()) {
                    JsonData data = (JsonData) iter.next();
                    com.quaridor.ccmd.ui.ActionDispatcher val = new com.quaridor.ccmd.ui.ActionDispatcher(page, data, activity, view);
                    result.add(val);
                }
            }
        }
        return result;
    }

    /**
     * One dispatcher per JsonData entry, in order; a null or empty list gives an empty result.
     */
    public static List wrapActions(PageComponent page, List actions, CcmdActivity activity, View view) {
        List result = new ArrayList();
        if (actions != null && actions.size() > 0) {
            Iterator iter = actions.iterator();
            while (iter.hasNext()) {
                JsonData data = (JsonData) iter.next();
                com.quaridor.ccmd.ui.ActionDispatcher val = new com.quaridor.ccmd.ui.ActionDispatcher(page, data, activity, view);
                result.add(val);
            }
        }
        return result;
    }

    /**
     * Each key becomes its own dispatcher whose data is {key: value}. Example:
     * {"SHOW":[a,b],"navigate":{...}} yields {"SHOW":a}, {"SHOW":b} and {"navigate":{...}}. Key
     * order follows actionData.keys().
     */
    public static List buildActions(PageComponent page, JsonData actionData, CcmdActivity activity, View view) {
        com.quaridor.ccmd.ui.ActionDispatcher val;
        String type;
        JsonData wrapper;
        // Called on every build; HashSet ignores duplicates, so the sets stay the same.
        initActionSets();
        List actions = new ArrayList();

        if (actionData == null) {
            return actions;
        }

        Iterator actionIterator = actionData.keys();

        while (actionIterator.hasNext()) {
            String actionName = (String)actionIterator.next();
            type = "Standalone";

            // Names are compared uppercased, so "show" and "SHOW" are both groups.
            if (groupActionNames.contains(actionName.toUpperCase())) {
                type = "Group";
            }
            if (conditionActionNames.contains(actionName.toUpperCase())) {
                type = "Condition";
            }

            switch (type) {
                case "Condition":
                    // A condition's list is nested twice. Example: {"switch":[c1,c2]} becomes
                    // {"switch":{"switch":[c1,c2]}} in one dispatcher.
                    JsonData listWrapper = new JsonData("{}");
                    listWrapper.putList(actionName, actionData.getList(actionName));
                    wrapper = new JsonData("{}");
                    wrapper.putObject(actionName, listWrapper);
                    val = new com.quaridor.ccmd.ui.ActionDispatcher(page, wrapper, activity, view);
                    actions.add(val);
                    break;
                case "Standalone":
                    JsonData action = actionData.getObject(actionName);
                    // A key whose value getObject does not return as an object adds nothing.
                    if (action != null) {
                        JsonData jsonData = new JsonData("{}");
                        jsonData.putObject(actionName, action);
                        val = new com.quaridor.ccmd.ui.ActionDispatcher(page, jsonData, activity, view);
                        actions.add(val);
                    }
                    break;
                case "Group":
                    // Each child of a group gets its own dispatcher under the same key.
                    List children = actionData.getList(actionName);
                    Iterator childActionIterator = children.iterator();
                    while (childActionIterator.hasNext()) {
                        JsonData cur = (JsonData)childActionIterator.next();
                        wrapper = new JsonData("{}");
                        wrapper.putObject(actionName, cur);
                        com.quaridor.ccmd.ui.ActionDispatcher child = new com.quaridor.ccmd.ui.ActionDispatcher(page, wrapper, activity, view);
                        actions.add(child);
                    }
            }
        }
        return actions;
    }

    /**
     * Hold uppercased names only; filled lazily by initActionSets.
     */
    private static HashSet groupActionNames = new HashSet();
    private static HashSet conditionActionNames = new HashSet();

    private static void initActionSets() {
        groupActionNames.add("SET");
        groupActionNames.add("ENABLE");
        groupActionNames.add("DISABLE");
        groupActionNames.add("SHOW");
        groupActionNames.add("HIDE");
        groupActionNames.add("COLLAPSE");
        groupActionNames.add("SELECT");
        groupActionNames.add("DESELECT");

        conditionActionNames.add("SWITCH");
    }

}
