/*
 * Runs one JSON action for a page: initialize finds the command key (its "cmd", its single key, or
 * the parent's), copies the action body into actionData, registers with ActionRegistry and queues
 * any post-API follow-up actions on actionStack. execute sets the status to "running" and calls
 * executeAction, which handles UI, navigation, data-store and animation commands itself and passes
 * other keys to ActionDispatcher2 and then to dispatch, where the network commands are sent
 * through DataLoader2. Most handlers write "status" into their result and call reportStatus, which
 * records the status in TransitionTable, runs the next queued action on success, and passes a
 * final success or failure to the parent and to any registry action waiting on this one.
 * dispatchNext and SWITCH cache child dispatchers by their action text, so a repeated action
 * reuses the same child and keeps its once-only load guards.
 */
package com.quaridor.ccmd.ui;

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
import android.net.Uri;
import app.bridge.MapConverter;
import app.ralrero.ActionRouter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.exception.InvalidActionException;
import app.action2.ConfigManager;
import messages.MessageActions;
import app.account2.DeepLinkHandler;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import app.action.ViewHelper;
import android.os.Handler;
import app.action2.ContentCache;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.member.tasks.RedeemPointsFlow;
import androidx.appcompat.widget.SwitchCompat;
import com.melvero.common.event.EventManager;
import kotlin.Unit;
import app.action2.EligibilityTracker;
import app.ui2.DebugLog;
import app.ui2.Visibility;
import app.ui2.TimeInterval;
import java.util.Iterator;
import app.network.okhttp.TaskRunner;
import app.ui2.CryptoUtils;
import app.ui2.FieldDefinition;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.animation.Animation;
import android.widget.Toast;
import app.ui.AnimationUtil;
import app.account.DeleteAccountHelper;
import app.action.ActionHandler;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import app.action2.ActionEventTask;
import app.account2.BiometricLoginHelper;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import kotlin.jvm.functions.Function0;
import com.quaridor.ccmd.data.tools.CardRangeMatcher;
import app.location.LocationManager2;
import cards.ParticipantsBuilder;
import app.action2.ActionProcessor;

/**
 * Runs the actions of a page. An instance can be queued with {@link app.action.ActionRegistry}
 * as a pending step.
 * Handles individual actions: building and running the requests for offers, locations, cards,
 * passwords and preferences, and writing each result's status onto the result data.
 * Runs the commands of one action and keeps per-instance state, so the once-only guards below
 * reset with each new dispatcher.
 * Runs single UI actions for a page. Each handler takes two JsonData arguments and writes "status"
 * into the second, which it returns. Integer.parseInt("0") is always 0, so every test on it takes
 * the same branch each time. The step and flag locals only decide which fixed path runs.
 */
public class ActionDispatcher {

    /**
     * Tag for the DebugLog calls in this class; it takes CcmdActivity's simple name, so these
     * messages are logged under the activity's tag.
     */
    private static final String TAG = CcmdActivity.class.getSimpleName();
    /**
     * Component the action belongs to. initialize sets it only when an action body could be found,
     * and it is the root for form validation and the starting point for target lookup.
     */
    private PageComponent page;
    /**
     * Cached target component returned by resolveTargetPage. applyMapBounds and selectTabByName
     * set it directly, so resolveTargetPage then returns their choice without a lookup.
     */
    private PageComponent childPage;
    private CcmdActivity activity;
    /**
     * View that triggered the action; null for child dispatchers built from a parent. Handlers
     * read tags and checked state from it, and use its window token to hide the keyboard.
     */
    private View view;
    /**
     * Payload for DataLoader2 loads. initialize stores actionData under "actionsData", handlers
     * add "formData" or "secureFormData" before loading, and dispatch may replace the whole object
     * with the routed result.
     */
    private JsonData requestData;
    /**
     * Copy of the action body: the whole action when it has "cmd", otherwise the object under its
     * single key, or a stub holding only "cmd" when neither exists.
     */
    private JsonData actionData;
    /**
     * Rebuilt by each validateForm call from the visible input components under the page root,
     * keyed by component name.
     */
    private JsonData formData;
    /**
     * Data given to execute, completeWith or runSyncActions. It is passed to queued follow-up
     * actions and to the registry action waiting on this one, and RepeatingTask reads it for later
     * timer ticks.
     */
    private JsonData callbackData;
    /**
     * Last status stored by reportStatus. A "success" reported while actions are still queued is
     * not stored, so the status stays at its previous value until the queue is empty.
     */
    private String status;
    /**
     * Command name that picks the handler; executeAction and dispatch compare it in upper case, so
     * "goto" and "GOTO" pick the same handler.
     */
    private String actionKey;
    private String targetName;
    private String name;
    private String targetEffect;
    private String sourceEffect;
    /**
     * The action's "target" string. resolveTargetPage searches for a component with this name, and
     * several handlers fall back to the view tagged with it when no component is found.
     */
    private String viewId;
    /**
     * True when the action had no command of its own and took the parent's command.
     */
    private boolean cmdInherited;
    /**
     * The action's "scope". "page" makes scheduleTimedAction post on the activity's main handler
     * and lets clearStackForPage drop the queued follow-ups.
     */
    private String scope;
    /**
     * Dispatcher that receives this one's final success or failure through reportStatus; set for
     * children built with the parent constructor or by dispatchNext.
     */
    private ActionDispatcher parent;
    /**
     * Command name mapped to true once that command's load has been sent by this dispatcher. The
     * once-only handlers check it first, so a second run returns without loading. initialize
     * clears it.
     */
    private Map completedActions;
    /**
     * Built in initialize from the resolved "expression" field when that field is non-empty.
     */
    private ExpressionEvaluator expressionEvaluator;
    /**
     * Follow-up actions. dispatchNext pops the top, so the item pushed last runs first;
     * reportStatus("success") pops one action each time it is called while the stack is not empty.
     */
    private Stack actionStack;

    /**
     * Id from ActionRegistry.addAction, also written into actionData as "actionId"; it stays -1
     * until initialize registers this dispatcher.
     */
    private int currentIndex;
    // Child dispatchers, keyed by the text of their action
    private HashMap cache;

    /**
     * Creates a top-level dispatcher with no parent. The collections and requestData must exist
     * before initialize runs, because initialize clears completedActions and actionStack and
     * writes actionsData into requestData.
     */
    public ActionDispatcher(PageComponent component, JsonData data, CcmdActivity activity, View view) {
        this.actionStack = new Stack();
        this.name = "";
        this.viewId = "";
        this.completedActions = new HashMap();
        this.requestData = new JsonData();
        this.currentIndex = -1;
        this.initialize(null, component, data, activity, view);
    }

    /**
     * Builds a child dispatcher whose final success or failure is passed to parent by
     * reportStatus; parent.page may be null, in which case so is this one's page.
     */
    public ActionDispatcher(ActionDispatcher parent, JsonData actionData) {
        this.actionStack = new Stack();
        this.name = "";
        this.viewId = "";
        this.completedActions = new HashMap();
        this.requestData = new JsonData();
        this.currentIndex = -1;
        // A child dispatcher reuses the parent's page and activity but has no view of its own.
        this.initialize(parent, parent.page, actionData, parent.activity, null);
    }

    /**
     * Sends the map's visible region as a refresh request to the data manager bound to the target.
     * Without a "target", the name of the page's parent is used as the target and childPage is
     * looked up under that name, so the tag lookup below normally uses that name too; only an
     * empty parent name falls back to this view's parent.
     */
    private JsonData applyMapBounds(JsonData action, JsonData output) {
        String target = this.actionData.getStringOrEmpty("target");
        if (TextUtils.isEmpty(target)) {
            target = this.page.getParent2().getName();
            this.childPage = this.page.findComponent(target, null);
        }

        View v = null;
        if (!TextUtils.isEmpty(target)) {
            v = this.activity.findViewByTag(target);
        } else {
            v = (View) this.view.getParent();
        }

        // The map view keeps its LatLngBounds as a tag. Without that tag nothing is loaded, but
        // the result is still success.
        if (v != null && v.getTag(R.id.maplatlongBounds) != null) {
            JsonData refreshData = new JsonData();
            refreshData.putString("latlongBoundForVisibleRegion", AppBootstrap.BootstrapUtils.formatLatLngBounds((LatLngBounds) v.getTag(R.id.maplatlongBounds)));
            String targetBinding = "";
            // With a target, the binding comes from resolveTargetPage, which returns the childPage
            // set above if any. Without one, this view is hidden and the binding of the page's
            // parent is used.
            if (!TextUtils.isEmpty(target)) {
                targetBinding = this.resolveTargetPage().getBinding();
            } else {
                this.view.setVisibility(View.GONE);
                targetBinding = this.page.parent.getBinding();
            }

            if (!TextUtils.isEmpty(targetBinding)) {
                // Only a dotted binding loads: for "Stores.items" the selection counter for
                // "Stores.items[selected]" is removed and parts[0], "Stores", names the data
                // manager reloaded with the bounds. A binding without a dot sends nothing.
                String[] parts = targetBinding.split("\\.");
                if (parts.length > 1) {
                    VariableStore.getInstance().removeCounter(targetBinding + "[selected]");
                    DataLoader2.getInstance().loadDataManager(this.activity, parts[0], refreshData);
                }
            }
        }

        // No reportStatus call here, so follow-ups queued on this dispatcher are not popped by
        // this handler.
        output.putString("status", "success");
        return output;
    }

    /**
     * MATCHPAYMENTCARDSRANGE: matches the card number typed into this text field against the
     * cached payment card config, fetching the config first when it is missing. The fetch is a
     * separate GETPAYMENTCARDCONFIG dispatcher handed to ActionRegistry.setPending under this
     * dispatcher's id, and this one returns "waiting" until completeWith resumes it with status
     * "continue".
     */
    private JsonData loadPaymentCardConfig(JsonData action, JsonData output) {
        JsonData cachedConfig = DataStore.getInstance().getData("PaymentCardConfigData");
        // A fetch is queued only when nothing is cached, this is not the resumed run after a fetch
        // ("continue"), and no GETPAYMENTCARDCONFIG transition exists or the last one equals
        // "failed" in any case. Any other case falls through with a null cachedConfig.
        if (cachedConfig == null && !this.getStatus().equalsIgnoreCase("continue") && (TransitionTable.companion.getTable().getTransition("GETPAYMENTCARDCONFIG") == null || TransitionTable.companion.getTable().getTransition("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed"))) {
            JsonData fetchConfig = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
            ActionDispatcher fetcher = new ActionDispatcher(this.page, fetchConfig, this.activity, this.view);
            ActionRegistry.getInstance().setPending(this.currentIndex, fetcher);
            output.putString("status", "waiting");
            return output;
        }

        // Matching runs only while the status is "running" or "continue"; with any other status
        // the output is returned with no "status" key.
        if (this.getStatus().equalsIgnoreCase("running") || this.getStatus().equalsIgnoreCase("continue")) {
            boolean matchFound = false;
            // Needs a TextFieldComponent page with non-empty text and a valid form. The card
            // number is read from formData under the page's name, which validateForm has just
            // filled. A null cachedConfig makes dispatchPaymentCardMatch return false, so the
            // result is failed.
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

    /**
     * Sends VALIDATEEMAIL with the validated form. "success" here only means the request was sent;
     * reportStatus is not called on that path, so the status stays "running". Only a failed
     * validation is reported.
     */
    private JsonData validateEmail(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.getInstance().load(this.activity, "VALIDATEEMAIL", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    /**
     * FILTERFIRSTMATCH: finds the item in a stored list whose keyField equals the resolved value
     * and stores it under dataContainer. The list name comes from the target template with its
     * markers stripped and trimmed, e.g. "|~ Offers ~|" becomes "Offers".
     */
    private JsonData saveDataValue(JsonData action, JsonData output) {
        try {
            String keyField = this.actionData.getStringOrEmpty("key");
            String valueField = ContentUtils.resolve(this.actionData.getStringOrEmpty("value"));
            String dataContainer = this.actionData.getStringOrEmpty("dataContainer");
            String listName = this.actionData.getStringOrEmpty("target");
            listName = listName.replace("|~", "");
            listName = listName.replace("~|", "");
            listName = listName.trim();
            DataList dataList = new DataList(DataStore.getInstance().getList(listName));
            JsonData dataValue = dataList.findBy(keyField, valueField);
            // For dataContainer "Sel.item.current" the store key is "Sel" and the item is wrapped
            // under the path [item, current]; a plain "Sel" stores the item as it is.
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

    /**
     * The result follows whether IntentHelper could open the app's store page.
     */
    private JsonData openAppInStore(JsonData action, JsonData output) {
        if (IntentHelper.getInstance().openAppInStore()) {
            this.reportStatus("success");
            output.putString("status", "success");
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    /**
     * Sends VALIDATEPHONE with the validated form; as with VALIDATEEMAIL, only a failed validation
     * is reported and success leaves the status "running".
     */
    private JsonData validatePhone(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.getInstance().load(this.activity, "VALIDATEPHONE", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    /**
     * Sends GENERATEACHCARD once per dispatcher with the shared requestData; any later run on the
     * same dispatcher returns success without loading. No status is reported in either path.
     */
    private JsonData generateAchCard(JsonData action, JsonData output) {
        if (this.completedActions.containsKey("GENERATEACHCARD") && (Boolean) this.completedActions.get("GENERATEACHCARD")) {
            output.putString("status", "success");
            return output;
        } else {
            DataLoader2.getInstance().load(this.activity, "GENERATEACHCARD", this.requestData);
            this.completedActions.put("GENERATEACHCARD", true);
            output.putString("status", "success");
            return output;
        }
    }

    /**
     * OPENAPPREVIEW: the session popup is shown on the UI thread and applyResultStatus then writes
     * "status". When called on the UI thread, Activity.runOnUiThread runs the lambda at once and
     * output carries the status on return; from another thread it is posted and output is returned
     * first, without a status.
     */
    private JsonData runOnUi(JsonData input, JsonData output) {
        this.activity.runOnUiThread(() -> {
            applyResultStatus(output);
        });
        return output;
    }

    /**
     * The reward code is URL-encoded in place in formData before it is sent, so formData holds the
     * encoded text after this call.
     */
    private JsonData validateRewardCode(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.formData.putString("RewardCodeInput", ContentUtils.urlEncode(this.formData.getStringOrEmpty("RewardCodeInput")));
            this.requestData.putObject("formData", this.formData);
            DataLoader2.getInstance().load(this.activity, "VALIDATEREWARDCODE", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    /**
     * Sends GENERATESECURITYCODEEMAIL with the validated form; only a validation failure is
     * reported, success leaves the status "running".
     */
    private JsonData generateSecurityCodeEmail(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.getInstance().load(this.activity, "GENERATESECURITYCODEEMAIL", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    /**
     * The result follows whether IntentHelper could open the app's system settings page.
     */
    private JsonData openOsSettings(JsonData action, JsonData output) {
        if (IntentHelper.getInstance().openAppSettings()) {
            this.reportStatus("success");
            output.putString("status", "success");
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
        }

        return output;
    }

    /**
     * Sends VALIDATESECURITYANSWERS with the validated form; only a validation failure is
     * reported.
     */
    private JsonData validateSecurityAnswers(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.getInstance().load(this.activity, "VALIDATESECURITYANSWERS", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    /**
     * Sends GENERATESECURITYCODESMS with the validated form; only a validation failure is
     * reported.
     */
    private JsonData generateSecurityCodeSms(JsonData action, JsonData output) {
        if (this.validateForm(this.view) && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            DataLoader2.getInstance().load(this.activity, "GENERATESECURITYCODESMS", this.requestData);
            output.putString("status", "success");
            return output;
        } else {
            this.reportStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    /**
     * OPENDEEPLINK: the target is resolved against stored data and parsed as a Uri. The result is
     * success whether or not the link was opened, and no status is reported.
     */
    private JsonData openDeepLink(JsonData params, JsonData currentResult) {

        String strDeepLink = actionData.getStringOrEmpty("target");

        strDeepLink = ContentUtils.resolveWithData(strDeepLink, null);

        Uri uriDeepLink = Uri.parse(strDeepLink);
        String scheme = uriDeepLink.getScheme();


        // Only links using the configured app scheme are opened
        if (scheme == null || scheme.equalsIgnoreCase(ConfigManager.getConfigValue("ccmdScheme"))) {
            // A target with no scheme, e.g. "home/page", passes the scheme check above but is not
            // opened; an InvalidActionException built from the action data is recorded to
            // Crashlytics instead.
            if (uriDeepLink.getScheme() != null) {
                DeepLinkHandler.getInstance().handleDeepLink(activity, "", uriDeepLink, null);
            } else {
                InvalidActionException anException = new InvalidActionException(MapConverter.toMap(actionData));
                FirebaseCrashlytics.getInstance().recordException(anException);
            }
        }


        currentResult.putString("status", "success");
        return currentResult;
    }

    /**
     * Loads GETCATEGORIES the first time; a second run on the same dispatcher, such as a cached
     * child that dispatchNext runs again, returns success without loading.
     */
    private JsonData getCategories(JsonData params, JsonData currentResult) {
        if (completedActions.containsKey("GETCATEGORIES") && ((Boolean) completedActions.get("GETCATEGORIES")).booleanValue()) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        DataLoader2.Companion.getInstance().load(activity, "GETCATEGORIES", requestData);
        completedActions.put("GETCATEGORIES", true);
        currentResult.putString("status", "success");
        return currentResult;

    }

    /**
     * OPENSETUPPAGE: nothing is opened; the action reports success so that queued follow-ups and
     * the parent carry on.
     */
    private JsonData reportSuccess(JsonData params, JsonData currentResult) {
        reportStatus("success");
        currentResult.putString("status", "success");
        return currentResult;
    }

    /**
     * Loads GETEARNEDREWARDS once per dispatcher with the shared requestData.
     */
    private JsonData getEarnedRewards(JsonData params, JsonData currentResult) {
        if (completedActions.containsKey("GETEARNEDREWARDS") && ((Boolean)completedActions.get("GETEARNEDREWARDS")).booleanValue()) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        DataLoader2.Companion.getInstance().load(activity, "GETEARNEDREWARDS", requestData);
        completedActions.put("GETEARNEDREWARDS", true);
        currentResult.putString("status", "success");
        return currentResult;
    }

    /**
     * A repeat returns currentResult with no "status", unlike the other once-only loads. The guard
     * is set even when validation fails, so after a failed first attempt later runs on this
     * dispatcher return at once without validating or loading.
     */
    private JsonData verifyEligibility(JsonData params, JsonData currentResult) {
        if (completedActions.containsKey("VERIFYELIGIBILITY") && ((Boolean)completedActions.get("VERIFYELIGIBILITY")).booleanValue()) {
            return currentResult;
        }
        if (validateForm(view) && formData != null) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().load(activity, "VERIFYELIGIBILITY", requestData);
            currentResult.putString("status", "success");
        } else {
            currentResult.putString("status", "failed");
        }
        completedActions.put("VERIFYELIGIBILITY", true);
        return currentResult;
    }

    /**
     * Loads GETAPISETTINGS once per dispatcher; later runs return success straight away.
     */
    private JsonData getApiSettings(JsonData params, JsonData result) {
        if (completedActions.containsKey("GETAPISETTINGS") && ((Boolean)completedActions.get("GETAPISETTINGS")).booleanValue()) {
            result.putString("status", "success");
            return result;
        }
        DataLoader2.Companion.getInstance().load(activity, "GETAPISETTINGS", requestData);
        completedActions.put("GETAPISETTINGS", true);
        result.putString("status", "success");
        return result;
    }

    private JsonData openDeviceLocationSettings(JsonData params, JsonData result){
        // The result depends only on whether location settings could be opened.
        if(IntentHelper.getInstance().openLocationSettings()){
            reportStatus("success");
            result.putString("status", "success");
        }else {
            reportStatus("failed");
            result.putString("status", "failed");
        }

        return result;

    }

    /**
     * Sends a fresh request holding only actionsData, so formData and any other fields added to
     * requestData are not part of the GETCATALOG load.
     */
    private JsonData getCatalog(JsonData currentResult) {
        if (completedActions.containsKey("GETCATALOG") && (Boolean) completedActions.get("GETCATALOG")) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        JsonData requestDataFromCatalog = new JsonData();
        if (actionData != null)
            requestDataFromCatalog.putObject("actionsData", actionData);
        DataLoader2.Companion.getInstance().load(activity, "GETCATALOG", requestDataFromCatalog);
        completedActions.put("GETCATALOG", true);
        currentResult.putString("status", "success");
        return currentResult;
    }

    /**
     * OPENDIRECTIONS: the target is read by path and resolved; an empty target, before or after
     * resolving, fails without calling IntentHelper.
     */
    private JsonData openDirections(JsonData params, JsonData currentResult){
        String strTarget = actionData.getPathString("target");

        if (TextUtils.isEmpty(strTarget)) {
            reportStatus("failed");
            currentResult.putString("status", "failed");
            return currentResult;
        } else {

            String strTargetNew = ContentUtils.resolveWithData(strTarget, null);

            if (TextUtils.isEmpty(strTargetNew)) {
                reportStatus("failed");
                currentResult.putString("status", "failed");
                return currentResult;
            }

            if (IntentHelper.getInstance().openNavigation(strTargetNew)) {
                reportStatus("success");
                currentResult.putString("status","success");
            } else {
                reportStatus("failed");
                currentResult.putString("status","failed");
            }

        }

        return currentResult;

    }

    // Routes the current action key to its handler; unknown keys go through the fallback handler
    private JsonData dispatch(JsonData params, JsonData currentResult) {

        // An explicit isFirstTimePageLoad of false fails the action before any routing; input
        // without that key goes on.
        if (params != null && params.hasKey("isFirstTimePageLoad") && !params.getBoolean("isFirstTimePageLoad")) {
            currentResult.putString("status", "failed");
            return currentResult;
        }


        // A target made only of letters, digits, underscores and spaces, such as "Home Page", is
        // treated as a page name and a GOTO to it, with any effects, is added at index 0.
        // Stack.pop takes the last element, so that GOTO runs after every action already queued.
        if (actionData.hasKey("target") && !hasInvalidCharacters(actionData.getStringOrEmpty("target"))) {
            JsonData jsonData = new JsonData();
            jsonData.putString("cmd", "GOTO");
            jsonData.putString("target", actionData.getStringOrEmpty("target"));
            if (actionData.hasKey("sourceEffect")) {
                jsonData.putString("sourceEffect", actionData.getStringOrEmpty("sourceEffect"));
            }
            if (actionData.hasKey("targetEffect")) {
                jsonData.putString("targetEffect", actionData.getStringOrEmpty("targetEffect"));
            }
            actionStack.add(0, jsonData);
        }

        // These API commands are reached only through executeAction's default branch, after
        // ActionDispatcher2.dispatchCommand returned an empty result. SUBMITMEMBERIDSTATUS and
        // TOGGLEMEMBERIDSTATUS share a handler.
        switch (actionKey.toUpperCase()) {
            case "LINKPAYMENTCARD":
                return linkPaymentCard(params, currentResult);
            case "UNLINKPAYMENTCARD":
                return unlinkPaymentCard(params, currentResult);
            case "SUBMITPAYMENTCARD":
                return submitPaymentCard(params, currentResult);
            case "GETLOCATIONS":
                return loadLocations(params, currentResult);
            case "LOCATIONCLICK":
                return locationClick(currentResult);
            case "REPORTPERMISSIONS":
                return reportPermissions(currentResult);
            case "GETTRANSACTIONSHISTORY":
                return fetchTransactionHistory(params, currentResult);
            case "GETLOCATIONSFOREARNEDOFFER":
                return loadEarnedOfferLocations(params, currentResult);
            case "GETLOCATIONSFORINPROGRESSOFFER":
                return loadInProgressOfferLocations(params, currentResult);
            case "GETLOCATIONOFFERS":
                return loadLocationOffers(params, currentResult);
            case "GETEARNEDREWARDS":
                return getEarnedRewards(params, currentResult);
            case "GETREWARDSINPROGRESS":
                return fetchRewardsInProgress(params, currentResult);
            case "GETOFFERSBYCATEGORY":
                return fetchOffersByCategory(params, currentResult);
            case "GETOFFERSBYRETAILER":
                return fetchOffersByRetailer(params, currentResult);
            case "LINKRETAILERCARD":
                return linkRetailerCard(params, currentResult);
            case "UNLINKRETAILERCARD":
                return unlinkRetailerCard(params, currentResult);
            case "LINKRETAILERCARDFORFR":
                return linkRetailerCardForFr(params, currentResult);
            case "UNLINKRETAILERCARDFORFR":
                return unlinkRetailerCardForFr(params, currentResult);
            case "GETMEMBERPROFILE":
                return getMemberProfile(params, currentResult);
            case "GETOFFERDETAILS":
                return fetchOfferDetails(params, currentResult);
            case "UPDATEOFFERREQUIREMENTSTATUS":
                return updateOfferRequirementStatus(params, currentResult);
            case "SUBMITPROFILEUPDATE":
                return submitProfileUpdate(params, currentResult);
            case "GETCATEGORIES":
                return getCategories(params, currentResult);
            case "GETRETAILERCARDS":
                return fetchRetailerCards(params, currentResult);
            case "GETLOYALTYCARDS":
                return getLoyaltyCards(params, currentResult);
            case "GETUSERPREFERENCES":
                return getUserPreferences(params, currentResult);
            case "SETUSERPREFERENCES":
                return updateUserPreference(params, currentResult);
            case "SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION":
                return saveUserPreference(params, currentResult);
            case "SUBMITPASSWORDCHANGE":
                return submitPasswordChange(params, currentResult);
            case "GENERATESECURITYCODEEMAIL":
                return generateSecurityCodeEmail(params, currentResult);
            case "GENERATESECURITYCODESMS":
                return generateSecurityCodeSms(params, currentResult);
            case "SUBMITLOGIN":
                return submitLogin(params, currentResult);
            case "SUBMITSIGNUP":
                return submitSignup(params, currentResult);
            case "GETMEMBERATTRIBUTES":
                return getMemberAttributes(params, currentResult);
            case "UPDATEMEMBERATTRIBUTES":
                return updateMemberAttributes(params, currentResult);
            case "GETMEMBERBALANCE":
                return getMemberBalance(params, currentResult);
            case "GETMEMBERBALANCEDETAILS":
                return getMemberBalanceDetails(params, currentResult);
            case "GETCATALOG":
                return getCatalog(currentResult);
            case "GETCATALOGREWARDS":
                return getCatalogRewards(currentResult);
            case "REDEEMPOINTS":
                return redeemPoints(currentResult);
            case "SELECTBINDINGINDEX":
                return setUserValue(currentResult);
            case "GETTRANSACTIONDETAIL":
                return fetchTransactionDetail(params, currentResult);
            case "SUBMITMEMBERIDSTATUS":
            case "TOGGLEMEMBERIDSTATUS":
                return submitMemberIdStatus(params, currentResult);
            case "SUBMITREWARDCODEACTIVATION":
                return submitRewardCode(params, currentResult);
            case "ORDERFRCARD":
                return submitCardOrder(params, currentResult);
            case "GETPAYMENTTERMS":
                return fetchPaymentTerms(params, currentResult);
            case "GETRETAILERS":
                return fetchRetailers(params, currentResult);
            case "GETRETAILERDETAILS":
                return fetchRetailerDetails(params, currentResult);
            case "GETPERSONALPRICE":
                return fetchPersonalPrice(params, currentResult);
            case "VALIDATEREWARDCODE":
                return validateRewardCode(params, currentResult);
            case "GETAPISETTINGS":
                return getApiSettings(params, currentResult);
            case "VALIDATEEMAIL":
                return validateEmail(params, currentResult);
            case "VALIDATEPHONE":
                return validatePhone(params, currentResult);
            case "GETSECURITYQUESTIONS":
                return fetchSecurityQuestions(params, currentResult);
            case "VALIDATESECURITYANSWERS":
                return validateSecurityAnswers(params, currentResult);
            case "GETFROFFERS":
                return loadFrequentOffers(params, currentResult);
            case "OPENNOTIFICATIONSETTINGS":
                return checkFlag(params, currentResult);
            case "VERIFYELIGIBILITY":
                return verifyEligibility(params, currentResult);
            case "GETJSONFROMURL":
                return loadJsonFromUrl(params, currentResult);
            case "GENERATEACHCARD":
                return generateAchCard(params, currentResult);
            case "SUBMITSWEEPSTAKE":
                return submitSweepstake(currentResult);
            case "SUBMITCHECKIN":
                return submitCheckin(currentResult);
            case "OPTPAYMENTCARD":
                return optPaymentCard(params, currentResult);
            case "UPDATERETAILERRULES":
                return updateRetailerRules(params, currentResult);
            case "GETRETAILERRULES":
                return fetchRetailerRules(params, currentResult);
            case "GETMOREDATA":
                return fetchRemoteData(params, currentResult);
            case "DELETEACCOUNT":
                return deleteAccount(params, currentResult);
            default:
                // ActionDispatcher2.dispatchApiAction gets the first chance at an unknown key; any
                // non-empty result ends dispatch here.
                currentResult = ActionDispatcher2.Companion.dispatchApiAction(this, currentResult);
                if (!currentResult.isEmpty()) return currentResult;

            // formData is written into the current requestData before that object is replaced with
            // the one ActionRouter returns for this dispatcher.
            if (validateForm(view) && formData != null) {
                requestData.putObject("formData", formData);
                requestData = ActionRouter.INSTANCE.routeAction(this);
            }
            // MessageActions replaces requestData only while the status is still "running", i.e.
            // no earlier step has reported success or failure.
            if (getStatus().equalsIgnoreCase("running"))
                requestData = MessageActions.dispatch(this);
            // Still running and no load sent (a load names its action in requestData): no handler
            // took the command, so it is unknown.
            if (getStatus().equalsIgnoreCase("running") && !requestData.hasKey("actionName")) reportStatus("failed");
            // The request data, not currentResult, is returned from this branch, so the caller
            // sees the routed payload.
            return requestData;
        }
    }

    /**
     * OPENNOTIFICATIONSETTINGS: the status follows whether IntentHelper could open the
     * notification settings.
     */
    private JsonData checkFlag(JsonData params, JsonData result){
        if(IntentHelper.getInstance().openNotificationSettings()){
          reportStatus("success");
          result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    /**
     * Like getCatalog: loads GETCATALOGREWARDS once per dispatcher with a fresh request that
     * carries only actionsData.
     */
    private JsonData getCatalogRewards(JsonData currentResult) {
        if (completedActions.containsKey("GETCATALOGREWARDS") && (Boolean) completedActions.get("GETCATALOGREWARDS")) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        JsonData requestDataFromCatalog = new JsonData();
        if (actionData != null)
            requestDataFromCatalog.putObject("actionsData", actionData);
        DataLoader2.Companion.getInstance().load(activity, "GETCATALOGREWARDS", requestDataFromCatalog);
        completedActions.put("GETCATALOGREWARDS", true);
        currentResult.putString("status", "success");
        return currentResult;
    }

	/**
	 * SHARE: subject and message are read by path and resolved before sharing; the status follows
	 * shareText's boolean result.
	 */
	private JsonData sendFeedbackMessage(JsonData data, JsonData result) {
		String subject = actionData.getPathString("subject");
		String message = actionData.getPathString("message");

		subject = ContentUtils.resolve(subject);
		message = ContentUtils.resolve(message);
		
		boolean success = IntentHelper.getInstance().shareText(subject,message);	
		
		if (success)
		{
			reportStatus("success");
			result.putString("status", "success");
		}
		else
		{
			reportStatus("failed");
			result.putString("status", "failed");
		}
		
		
		return result;
	}
	
	/**
	 * Runs the next action from the actionStack 
	 */
	private boolean dispatchNext(JsonData data) {
		
		// The cache is created lazily and is shared with runConditionalActions, so the same action
		// text maps to one child in both.
		if (cache == null) {
			cache = new HashMap();
		}
		
		if (!actionStack.empty()) {

			JsonData action = (JsonData)actionStack.pop();
			
			ActionDispatcher dispatcher = null;
			
			// Children are keyed by the action's JSON text, so two identical actions share one
			// dispatcher and its completedActions; a reused child runs again with its once-only
			// loads already marked and returns success without loading.
			if (cache.containsKey(action.toString())) {
				dispatcher = (ActionDispatcher)cache.get(action.toString());
				dispatcher.execute(data);
			} else {
				// A new child takes this page, activity and view and reports to this dispatcher,
				// so its final success pops the next queued action here and its failure is passed
				// up through this one.
				dispatcher = new ActionDispatcher(this.page, action, this.activity, view);
				dispatcher.setParent(this);
				cache.put(action.toString(), dispatcher);
				dispatcher.execute(data);
			}			
			
		}
				
		// Returns true whether or not an action was run.
		return true;
	}
	
	
	/**
	 * Loads GETFROFFERS once per dispatcher; the stored flag is checked before the load is sent.
	 */
	private JsonData loadFrequentOffers(JsonData data, JsonData result) 
	{
		if (completedActions.containsKey("GETFROFFERS"))
		{
			Boolean ok = (Boolean)completedActions.get("GETFROFFERS");
			if (ok)
			{
				result.putString("status", "success");
				return result;			
			}
		}
				
		DataLoader2.Companion.getInstance().load(activity, "GETFROFFERS", requestData);
		completedActions.put("GETFROFFERS", true);

		result.putString("status", "success");
		return result;
	}
	
	/**
	 * OPENURL: the target is resolved against stored data before IntentHelper opens it; the status
	 * follows the boolean result.
	 */
	private JsonData openUrl(JsonData data, JsonData result)
	{
		String target = actionData.getStringOrEmpty("target");		
		target = ContentUtils.resolveWithData(target, null);
		
		boolean success = IntentHelper.getInstance().openUrl(target);
		if (success)
		{
			reportStatus("success");
			result.putString("status", "success");
		}
		else
		{
			reportStatus("failed");
			result.putString("status", "failed");
		}		
		
		return result;
	}	
	
	/**
	 * GETFOCUS: the component is only checked for existence. Focus goes to the view tagged with
	 * the raw target, searched in the popup container when it is shown, otherwise in the page
	 * container. A missing view still reports success.
	 */
	private JsonData focusTargetView(JsonData data, JsonData result) {
		PageComponent page = resolveTargetPage();
		
		if (page == null) {
			reportStatus("failed");
			result.putString("status", "failed");
			return result;
		}
		
		String id = actionData.getStringOrEmpty("target");
		View v = null;
		if (activity.binding.popupContainer.isShown()) {
			v = activity.binding.popupContainer.findViewWithTag(id);
		} else {
			v = activity.binding.pageContainer.findViewWithTag(id);
		}
		
		if (v != null) {
			v.requestFocus();
		}
		
		reportStatus("success");
		result.putString("status", "success");
		return result;
	}		
	
	/**
	 * OPTCARDFORSINGLESWIPE: builds one card update for the selected payment card and sends it.
	 * The card number, orgRetailerId and current SingleSwipe status are all read from
	 * RetailerCardsData at its selected index.
	 */
	private JsonData updateSingleSwipeOptIn(JsonData data, JsonData result)
	{
		if (actionData == null)
		{
			actionData = new JsonData();
		}
		
		JsonData postParams = actionData.getObject("postParams");
		if (postParams == null) {
			postParams = new JsonData("{}");
		}
		
		String id = ContentUtils.resolveWithData("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
		
		String source = "|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|";
		String orgRetailerId = ContentUtils.resolveWithData(source, null);
	
		source = "|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|";
		String singleSwipeValue = ContentUtils.resolveWithData(source, null);
		
		// A card whose enrollment is still in progress is left alone; the result is failed but no
		// status is reported.
		if (singleSwipeValue.equalsIgnoreCase("INPROGRESS"))
		{
			result.putString("status", "failed");
			return result;
		}
		
		// Toggle: a card that is opted in gets opted out, any other state gets opted in
		JsonData optIn = new JsonData("{\"singleSwipe\":\"OptIn\"}");
		if ("OptIn".equalsIgnoreCase(singleSwipeValue))
		{
			optIn.putString("singleSwipe", "OptOut");
		}
		
		JsonData card = new JsonData();
		card.putString("virtualCardNumber", id);
		card.putString("retailerId", orgRetailerId);
		card.putObject("enrollmentStatus", optIn);
		
		// The card goes into the "cards" list of postParams, and the whole actionData, with
		// postParams, is sent under "actionsData". No status is reported after the load.
		postParams.addToList("cards", card);
		actionData.putObject("postParams", postParams);
		this.requestData.putObject("actionsData", actionData);
		
		DataLoader2.Companion.getInstance().load(activity, "OPTCARDFORSINGLESWIPE", this.requestData);
		
		result.putString("status", "success");
		return result;

	}
		
	/**
	 * GETJSONFROMURL: tells the loader which data manager to fill by putting "dataContainer" into
	 * requestData as "dataManagerKey". Runs once per dispatcher; a repeat returns with no
	 * "status".
	 */
	private JsonData loadJsonFromUrl(JsonData data, JsonData result) {
		
		
		if (completedActions.containsKey("GETJSONFROMURL"))
		{
			Boolean ok = (Boolean)completedActions.get("GETJSONFROMURL");
			if (ok)
			{
				return result;			
			}
		}	
		
		String dataKey = actionData.getStringOrEmpty("dataContainer");
		
		
		requestData.putString("dataManagerKey", dataKey);
			
		DataLoader2.Companion.getInstance().load(activity, "GETJSONFROMURL", this.requestData);
		
		completedActions.put("GETJSONFROMURL", true);

		result.putString("status", "success");
		return result;		
		
	}
	/**
	 * Sends OFFEROPTIN on every call, with no once-only guard; activateOffer also calls it when
	 * all offer requirements are met.
	 */
	private JsonData requestOfferOptIn(JsonData data, JsonData result) {
		DataLoader2.Companion.getInstance().load(activity, "OFFEROPTIN", requestData);
		
		result.putString("status", "success");
		return result;
	}
	
	
	/**
	 * Here the guard is set before the load is sent, the reverse of loadLocations; either way a
	 * second run on this dispatcher returns success without loading.
	 */
	private JsonData loadLocationOffers(JsonData data, JsonData result) {
		if (completedActions.containsKey("GETLOCATIONOFFERS"))
		{
			Boolean ok = (Boolean)completedActions.get("GETLOCATIONOFFERS");
			if (ok)
			{
				result.putString("status", "success");
				return result;			
			}
		}
					
		completedActions.put("GETLOCATIONOFFERS", true);
		DataLoader2.Companion.getInstance().load(activity, "GETLOCATIONOFFERS", requestData);
				
		result.putString("status", "success");
		return result;
	}	

	
	/**
	 * ORDERFRCARD: both a valid form and a non-null formData are needed; either failing reports
	 * failed.
	 */
	private JsonData submitCardOrder(JsonData data, JsonData result) {
	
		
		boolean ok = validateForm(view);
		if (ok) {
			if (formData != null) {
				requestData.putObject("formData", formData);
				DataLoader2.Companion.getInstance().load(activity, "ORDERFRCARD", requestData);
				
				result.putString("status", "success");
				return result;				
			}
		}		
			
		reportStatus("failed");
		result.putString("status", "failed");
		return result;
	}	
	
	/**
	 * Loads GETLOCATIONSFORINPROGRESSOFFER once per dispatcher.
	 */
	private JsonData loadInProgressOfferLocations(JsonData data, JsonData result) {
		if (completedActions.containsKey("GETLOCATIONSFORINPROGRESSOFFER"))
		{
			Boolean ok = (Boolean)completedActions.get("GETLOCATIONSFORINPROGRESSOFFER");
			if (ok)
			{
				result.putString("status", "success");
				return result;			
			}
		}
		
				
		completedActions.put("GETLOCATIONSFORINPROGRESSOFFER", true);
		DataLoader2.Companion.getInstance().load(activity, "GETLOCATIONSFORINPROGRESSOFFER", requestData);
			
		result.putString("status", "success");
		return result;
	}	
	
	
	/**
	 * SUBMITPASSWORDCHANGE: sends the validated form; only a failed validation is reported.
	 */
	private JsonData submitPasswordChange(JsonData data, JsonData result) {
	
		boolean ok = validateForm(view);
		if (ok) {
			if (formData != null) {
				requestData.putObject("formData", formData);
				DataLoader2.Companion.getInstance().load(activity, "SUBMITPASSWORDCHANGE", requestData);
				
				result.putString("status", "success");
				return result;				
			}
		}		
			
		reportStatus("failed");
		result.putString("status", "failed");
		return result;		
	}
	
	
	/**
	 * Loads GETLOCATIONS once per dispatcher with the shared requestData.
	 */
	private JsonData loadLocations(JsonData data, JsonData result) {
		if (completedActions.containsKey("GETLOCATIONS"))
		{
			Boolean ok = (Boolean)completedActions.get("GETLOCATIONS");
			if (ok)
			{
				result.putString("status", "success");
				return result;			
			}
		}
		
		DataLoader2.Companion.getInstance().load(activity, "GETLOCATIONS", requestData);
		completedActions.put("GETLOCATIONS", true);
		
		result.putString("status", "success");
		return result;
	}	
	
	/**
	 * RELOADCONTENT: shows the loading indicator, then queues a remote content fetch with an empty
	 * parameter object. No status is written or reported, so the result is returned as it was
	 * given.
	 */
	private JsonData refreshContentRepo(JsonData data, JsonData result) {
	
		activity.scheduleLoadingIndicator();
		
		ContentRepoServiceKotlin.Companion.enqueueFetch(
				activity,
				"RepoTypeRemote",
				"",
				new JsonData("{}"));

		return result;
	}
	
	//GETLOCATIONSFOREARNEDOFFER
	private JsonData loadEarnedOfferLocations(JsonData data, JsonData result) {
		// Loads GETLOCATIONSFOREARNEDOFFER once per dispatcher; the guard is set before the load.
		if (completedActions.containsKey("GETLOCATIONSFOREARNEDOFFER"))
		{
			Boolean ok = (Boolean)completedActions.get("GETLOCATIONSFOREARNEDOFFER");
			if (ok)
			{
				result.putString("status", "success");
				return result;			
			}
		}
				
		completedActions.put("GETLOCATIONSFOREARNEDOFFER", true);
		DataLoader2.Companion.getInstance().load(activity, "GETLOCATIONSFOREARNEDOFFER", requestData);
			
		result.putString("status", "success");
		return result;
	}	

    private JsonData getLoyaltyCards(JsonData data, JsonData result) {
        // each load command runs only once per dispatcher
        boolean isCompleted = (completedActions.containsKey("GETLOYALTYCARDS") &&
                (Boolean) completedActions.get("GETLOYALTYCARDS"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        completedActions.put("GETLOYALTYCARDS", true);
        DataLoader2.Companion.getInstance().load(activity, "GETLOYALTYCARDS", requestData);
        result.putString("status", "success");
        return result;
    }

    /**
     * Sends REPORTPERMISSIONS on every call; the single argument is the result that receives the
     * status.
     */
    private JsonData reportPermissions(JsonData data) {
        DataLoader2.Companion.getInstance().load(activity, "REPORTPERMISSIONS", requestData);
        data.putString("status", "success");
        return data;
    }

    /**
     * Loads GETMEMBERPROFILE once per dispatcher with the shared requestData.
     */
    private JsonData getMemberProfile(JsonData data, JsonData result) {
        boolean isCompleted = (completedActions.containsKey("GETMEMBERPROFILE") &&
                (Boolean) completedActions.get("GETMEMBERPROFILE"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        DataLoader2.Companion.getInstance().load(activity, "GETMEMBERPROFILE", requestData);
        completedActions.put("GETMEMBERPROFILE", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * Loads GETUSERPREFERENCES once per dispatcher; updateUserPreference dispatches this command
     * again after a preference update event.
     */
    private JsonData getUserPreferences(JsonData data, JsonData result) {
        boolean isCompleted = (completedActions.containsKey("GETUSERPREFERENCES") &&
                (Boolean) completedActions.get("GETUSERPREFERENCES"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        DataLoader2.Companion.getInstance().load(activity, "GETUSERPREFERENCES", requestData);
        completedActions.put("GETUSERPREFERENCES", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * Sends a fresh request holding only actionsData, so formData in requestData is not included;
     * runs once per dispatcher.
     */
    private JsonData getMemberBalance(JsonData data, JsonData result) {
        boolean isCompleted = (completedActions.containsKey("GETMEMBERBALANCE") &&
                (Boolean) completedActions.get("GETMEMBERBALANCE"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        JsonData json = new JsonData();
        JsonData actionObject = actionData;
        if (actionObject != null) {
            json.putObject("actionsData", actionObject);
        }
        DataLoader2.Companion.getInstance().load(activity, "GETMEMBERBALANCE", json);
        completedActions.put("GETMEMBERBALANCE", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * Same pattern as getMemberBalance: a fresh request with only actionsData, sent once per
     * dispatcher.
     */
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
        DataLoader2.Companion.getInstance().load(activity, "GETMEMBERATTRIBUTES", json);
        completedActions.put("GETMEMBERATTRIBUTES", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * REDEEMPOINTS: reports "waiting" and hands this dispatcher to RedeemPointsFlow. The returned
     * data gets no "status", so the outcome is whatever status is later reported on this
     * dispatcher. Runs once per dispatcher.
     */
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
        reportStatus("waiting");
        (new RedeemPointsFlow()).loadRedeemPoints(this);
        completedActions.put("REDEEMPOINTS", true);
        return data;
    }

    /**
     * The expression argument is overwritten by the action's "expression"; without that key, or
     * with an empty one, the result is "". Otherwise the expression is resolved against stored
     * data and evaluated with data.
     */
    private String evaluateExpression(String expression, JsonData data) {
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
        // Prefers the target component and falls back to the view tagged with viewId; fails
        // only when neither exists.
        if (this.resolveTargetPage() != null){
            this.resolveTargetPage().select();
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

    /**
     * SELECTTAB: without a page, the target is looked up by viewId in the cached page for the
     * current page name and stored in childPage, so resolveTargetPage returns it. Only a
     * TabsWidget target can select; the tab is chosen by the action's "tabName".
     */
    private JsonData selectTabByName(JsonData data, JsonData result) {
        boolean success = true;

        if (this.getPage() == null) {
            String currentPage = activity.getCurrentPageName();
            childPage = ContentCache.getInstance().getPage(currentPage, actionData, activity).findComponent(viewId, null);
        }

        if (this.resolveTargetPage() != null && this.resolveTargetPage() instanceof TabsWidget) {
            TabsWidget tabsWidget = (TabsWidget) this.resolveTargetPage();
            String tabName = actionData.getStringOrEmpty("tabName");
            tabsWidget.setSelectedTab(tabName);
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

    /**
     * Success is reported as soon as the barcode scanner starts, not when a code is read.
     */
    private JsonData scanLoyaltyCard(JsonData data, JsonData result) {
        activity.startBarcodeScanner();
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Success is reported as soon as the card scanner starts, not when a card is read.
     */
    private JsonData scanPaymentCard(JsonData data, JsonData result) {
        activity.startCardScanner();
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Loads GETMEMBERBALANCEDETAILS once per dispatcher with the shared requestData.
     */
    private JsonData getMemberBalanceDetails(JsonData data, JsonData result){

        boolean isCompleted = (completedActions.containsKey("GETMEMBERBALANCEDETAILS") &&
                (Boolean) completedActions.get("GETMEMBERBALANCEDETAILS"));
        if (isCompleted) {
            result.putString("status", "success");
            return result;
        }

        DataLoader2.Companion.getInstance().load(activity, "GETMEMBERBALANCEDETAILS", requestData);
        completedActions.put("GETMEMBERBALANCEDETAILS", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * True when input has any character other than a letter, digit, underscore or space: "Home_1"
     * gives false, while "a.b" or "|~x~|" gives true. An empty string gives false.
     */
    private boolean hasInvalidCharacters(String input) {
        Pattern p = Pattern.compile("[^A-Za-z0-9_ ]");
        Matcher m = p.matcher(input);
        return m.find();
    }

    /**
     * SENDSUPPORTEMAIL: viewId, the action's target, is the first argument to sendSupportEmail,
     * with "subjectLine" and "bodyHeader" as subject and message; neither text is resolved.
     */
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

    /**
     * SELECTBINDINGINDEX: VariableStore applies the command named by "type" with the resolved
     * value to the target binding; the status follows its boolean result.
     */
    private JsonData setUserValue(JsonData data) {
        String target = actionData.getStringOrEmpty("target");
        String value = actionData.getStringOrEmpty("value");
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

    /**
     * GETMOREDATA: uses the page, else the target component, and asks DataLoader2 to load more for
     * the root name ViewHelper derives from its binding. Success is reported as soon as the
     * request is made.
     */
    private JsonData fetchRemoteData(JsonData data, JsonData result) {
        PageComponent page = this.getPage();
        if (page == null)
            page = resolveTargetPage();
        if (page == null) {
            reportStatus("failed");
            result.putString("status", "failed");
            return result;
        }

        String binding = page.getBinding();
        String childDataName = ViewHelper.getRootName(binding);
        DataLoader2 dataLoader = DataLoader2.Companion.getInstance();
        dataLoader.loadMoreDataManager(activity, childDataName, new JsonData());
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Logs the user out with empty data. It returns null typed as Unit so that it fits the
     * Function0<Unit> callback in submitLogin and the TaskRunner call in submitSignup.
     */
    private Unit resetResponse() {
        activity.logout(new JsonData());
        return null;
    }

    /**
     * GETPAYMENTCARDCONFIG handler, also the command of the fetcher that loadPaymentCardConfig
     * creates; loads once per dispatcher.
     */
    private JsonData fetchPaymentCardConfig(JsonData actionData, JsonData retval) {

        String cmdCode = "GETPAYMENTCARDCONFIG";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().load(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    /**
     * The actionData parameter hides the field; the load sends requestData, which holds the
     * field's copy under actionsData. Runs once per dispatcher.
     */
    private JsonData fetchOffersByCategory(JsonData actionData, JsonData retval) {

        String cmdCode = "GETOFFERSBYCATEGORY";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().load(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    /**
     * Loads GETOFFERSBYRETAILER once per dispatcher with the shared requestData.
     */
    private JsonData fetchOffersByRetailer(JsonData actionData, JsonData retval) {

        String cmdCode = "GETOFFERSBYRETAILER";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().load(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    /**
     * Loads GETOFFERDETAILS once per dispatcher with the shared requestData.
     */
    private JsonData fetchOfferDetails(JsonData actionData, JsonData retval) {

        String cmdCode = "GETOFFERDETAILS";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().load(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    /**
     * Loads GETPAYMENTTERMS once per dispatcher with the shared requestData.
     */
    private JsonData fetchPaymentTerms(JsonData actionData, JsonData retval) {

        String cmdCode = "GETPAYMENTTERMS";
        if (completedActions.containsKey(cmdCode) && (boolean) completedActions.get(cmdCode)) {
            retval.putString("status", "success");
            return retval;
        }

        DataLoader2.Companion.getInstance().load(activity, cmdCode, requestData);
        completedActions.put(cmdCode, true);

        retval.putString("status", "success");
        return retval;
    }

    /**
     * SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION: unless the action already names a
     * preferenceId, it is filled from the view's action_param_tag and optInstatus from a
     * SwitchCompat's checked state or else the page's selected state. SETUSERPREFERENCES is then
     * sent without any eligibility check and success is reported.
     */
    private JsonData saveUserPreference(JsonData actionData, JsonData retval) {

        JsonData data = requestData.getObject("actionsData");

        if(!data.hasKey("preferenceId")) {
            if(view != null) {
                if(view.getTag(R.id.action_param_tag) != null)
                    data.putString("preferenceId", view.getTag(R.id.action_param_tag).toString());

                if (view instanceof SwitchCompat)
                    data.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                else
                    data.putBoolean("optInstatus", page.isSelected());
            }
        }

        DataLoader2.Companion.getInstance().load( activity,"SETUSERPREFERENCES", requestData );

        reportStatus("success");

        retval.putString("status", "success");
        return retval;
    }

    /**
     * Fills preferenceId and optInstatus as saveUserPreference does, but keeps the preference for
     * the eligibility check; when the action already carries a preferenceId, that value is used
     * and the view is not read.
     */
    private JsonData updateUserPreference(JsonData actionData, JsonData retval) {

        JsonData data = requestData.getObject("actionsData");

        String preference = "";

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
        // dispatcher is handed to registerVerificationEvents.
        boolean save = !data.getBoolean("optInstatus");
        if(data.getBoolean("optInstatus") && EligibilityTracker.Companion.verifyPreference(this.getActionId(),preference))
        {
            save = true;
        }

        if(save)
        {
            // When the "UserPreferenceUpdated" event fires, a GETUSERPREFERENCES action is
            // dispatched to reload the preferences; the task is registered before the update is
            // sent.
            EventManager.addEventTask("UserPreferenceUpdated", new EventTask() {
                @Override
                public void onEvent() {
                    JsonData data = new JsonData();
                    data.putString("cmd", "GETUSERPREFERENCES");
                    app.action.ActionDispatcher.dispatchAction(data);
                }
            });

            DataLoader2.Companion.getInstance().load(activity,"SETUSERPREFERENCES", requestData);
        }
        else
        {
            EligibilityTracker.Companion.registerVerificationEvents(this);
        }

        // Success is reported in both paths, including when the save is handed to eligibility
        // verification instead of being sent.
        reportStatus("success");

        retval.putString("status", "success");
        return retval;
    }

    /**
     * SUBMITPROFILEUPDATE: sends the validated form; only a failed validation is reported.
     */
    private JsonData submitProfileUpdate(JsonData actionData, JsonData retval) {

        if (validateForm(view) && formData != null) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().load(activity, "SUBMITPROFILEUPDATE", requestData );

            retval.putString("status",  "success");
            return retval;
        }

        reportStatus("failed");

        retval.putString("status",  "failed");
        return retval;
    }

    /**
     * SET: sets one property on the target component. The value is resolved against stored data;
     * when the raw value has no "|~" template, "visibility" and "value" may be replaced by the
     * evaluated expression. actionData here is the method's parameter, the execute input, so the
     * expression is evaluated against that input.
     */
    private JsonData handleSetProperty(JsonData actionData, JsonData retval)
    {
        // A one-element array lets the Runnable below write the outcome from inside the anonymous
        // class.
        final boolean[] success = {false};
        PageComponent targetPage = resolveTargetPage();

        if(targetPage == null) {
            reportStatus("failed");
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
                    // Visibility and replaces the resolved value.
                    String visible = evaluateExpression("value", actionData);
                    if (!TextUtils.isEmpty(visible)) {
                        Visibility visibility = new Visibility(visible);
                        value = visibility.toString();
                    }
                    break;
                case "value":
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

        // The status is reported from the Runnable, after the property has been set on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                success[0] = resolveTargetPage().updateParams(keys, vals);

                if(success[0]) {
                    reportStatus("success");
                    retval.putString("status",  "success");
                } else {
                    reportStatus("failed");
                    retval.putString("status",  "failed");
                }
            }
        });

        // When called off the UI thread, retval is returned before the Runnable has run, so it may
        // not hold "status" yet.
        return retval;
    }

    /**
     * SETDATA: writes a value into the store named by the first segment of "key", at the path
     * after the first dot. For "SessionData.user.name" the store is "SessionData" and the path
     * "user.name"; a key with no dot uses the whole key for both, since indexOf gives -1 and
     * substring(0) is the key.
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

        String[] keyArgs = key.split("\\.");
        String storeName = keyArgs[0];
        String jsonPath = key.substring(key.indexOf(".") + 1);

        JsonData data = new JsonData();
        data.putString("key", key);
        TimeInterval timeInterval = null;

        // The resolved value is parsed as an object when it starts with "{", otherwise it is
        // stored as a string at the path.
        String value = ContentUtils.resolveWithData(vals, null);

        if(value.startsWith("{"))
            data.putObject("value", new JsonData(value));
        else
            data.putStringPath("value", value);

        // An expiry string is turned into milliseconds by TimeInterval and kept beside the value
        // in the wrapper.
        if(!TextUtils.isEmpty(expiry)) {
            timeInterval = new TimeInterval(expiry);
            data.putLong("expiry", timeInterval.getMillis());
        }

        // SessionData and InstallData receive the wrapper holding key, value and any expiry,
        // stored inside internal stores: session data with mode "no", install data with "persist".
        switch (storeName)
        {
            case "SessionData" :

                JsonData sessionData = DataStore.getInstance().getData("Internal_SessionData");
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

                // Other stores get the bare value unless an expiry exists, in which case the
                // wrapper is stored. The action's "type", when given, is the storage mode;
                // otherwise putWithStoredMode is used.
                String access = "";
                if(this.actionData.hasKey("type"))
                    access = this.actionData.getStringOrEmpty("type");

                JsonData repoData = DataStore.getInstance().getData(storeName);
                if (repoData == null || repoData.isEmpty())
                    repoData = new JsonData();

                if(data.hasKey("expiry"))
                    repoData.putObject(jsonPath, data);
                else
                if(value.startsWith("{"))
                    repoData.putObject(jsonPath, new JsonData(value));
                else
                    repoData.putStringPath(jsonPath, value);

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
     * BACK: asks the activity to go back with the action data; refreshOnUiThread runs this on the
     * UI thread.
     */
    private void dispatchResult()
    {
        activity.handleBack(actionData);
    }

    /**
     * Resets formData, then walks the components under page.root collecting input values. With no
     * page the result is true and formData stays empty. A failed check makes the activity show its
     * required field error.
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

    /**
     * The status follows whether the activity showed the session popup for this action.
     */
    private void applyResultStatus(JsonData response) {
        if (activity.showSessionPopup(actionData)) {
            reportStatus("success");
            response.putString("status", "success");
        }
        else {
            reportStatus("failed");
            response.putString("status", "failed");
        }
    }

    /**
     * Loads GETRETAILERRULES once per dispatcher with the shared requestData.
     */
    private JsonData fetchRetailerRules(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETRETAILERRULES") && (boolean) completedActions.get("GETRETAILERRULES")) {
            response.putString("status", "success");
            return response;
        }
        DataLoader2.Companion.getInstance().load(activity, "GETRETAILERRULES", requestData);
        boolean success = true;
        completedActions.put("GETRETAILERRULES", success);
        response.putString("status", "success");
        return response;
    }

    /**
     * Sends a fresh request holding only actionsData; runs once per dispatcher.
     */
    private JsonData fetchRewardsInProgress(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETREWARDSINPROGRESS") && (boolean) completedActions.get("GETREWARDSINPROGRESS")) {
            response.putString("status", "success");
            return response;
        }
        JsonData data = new JsonData();
        if (actionData!=null){
            data.putObject("actionsData", actionData);
        }
        DataLoader2.Companion.getInstance().load(activity, "GETREWARDSINPROGRESS", data);
        completedActions.put("GETREWARDSINPROGRESS", true);
        response.putString("status", "success");
        return response;
    }

    /**
     * SHOWAPPTRACKINGPERMISSIONPOPUP: no popup is shown here; the action just reports success.
     */
    private JsonData markSuccess(JsonData params, JsonData response) {
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Loads GETRETAILERCARDS once per dispatcher with the shared requestData.
     */
    private JsonData fetchRetailerCards(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETRETAILERCARDS") && (boolean) completedActions.get("GETRETAILERCARDS")) {
            response.putString("status", "success");
            return response;
        }
        DataLoader2.Companion.getInstance().load(activity, "GETRETAILERCARDS", requestData);
        boolean success = true;
        completedActions.put("GETRETAILERCARDS", success);
        response.putString("status", "success");
        return response;
    }

    /**
     * Loads GETPERSONALPRICE once per dispatcher with the shared requestData.
     */
    private JsonData fetchPersonalPrice(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETPERSONALPRICE") && (boolean) completedActions.get("GETPERSONALPRICE")) {
            response.putString("status", "success");
            return response;
        }
        DataLoader2.Companion.getInstance().load(activity, "GETPERSONALPRICE", requestData);
        boolean success = true;
        completedActions.put("GETPERSONALPRICE", success);
        response.putString("status", "success");
        return response;
    }

    /**
     * No once-only guard: every run sends GETRETAILERDETAILS again.
     */
    private JsonData fetchRetailerDetails(JsonData params, JsonData response) {
        DataLoader2.Companion.getInstance().load(activity, "GETRETAILERDETAILS", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * Sends requestData as it is, without validating a form, unlike submitSweepstake.
     */
    private JsonData submitCheckin(JsonData response) {
        DataLoader2.Companion.getInstance().load(activity, "SUBMITCHECKIN", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * SUBMITPAYMENTCARD: needs a valid form and a non-empty txnToken inside the stored
     * TxnTokenData; otherwise it fails before anything is sent.
     */
    private JsonData submitPaymentCard(JsonData params, JsonData response) {
        DebugLog.logDebug("frictionDebugging*** ", "Submit PaymentCard ");
        DataStore dataStore = DataStore.getInstance();
        JsonData tokenOb = dataStore.getData("TxnTokenData");
        JsonData token = tokenOb!=null? tokenOb.getObject("token") : null;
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
            if(name.equalsIgnoreCase("CardNumberInput") || name.equalsIgnoreCase("ExpirationMonthInput") || name.equalsIgnoreCase("ExpirationYearInput")){
                // The card number and expiry fields go into secureFormData encrypted with the
                // token as key, while formData keeps a mask; other fields are copied as plain
                // text.
                secureFormData.putString(name,CryptoUtils.encryptAes(tokenKey, formData.getStringOrEmpty(name)));
                formData.putString(name,"XXXXXXXXXX");
            } else {
                secureFormData.putString(name, formData.getStringOrEmpty(name));
            }
        }
        // formData is replaced and the stored token cleared with mode "secure", so the token
        // serves one submission: a second submit fails the token check until new TxnTokenData is
        // stored.
        formData = new JsonData("{}");
        DataStore.getInstance().put("TxnTokenData", null, "secure");
        requestData.putObject("secureFormData",secureFormData);
        DataLoader2.Companion.getInstance().load(activity, "SUBMITPAYMENTCARD", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * After SUBMITSIGNUP is sent, an {"AcquireBiometricAuthentication": {}} action is pushed;
     * initialize takes its single key as the command, so it runs acquireBiometricAuthentication.
     * This method reports no status, so that action runs only on a later success report.
     * resetResponse, which logs out, is given to TaskRunner.
     */
    private JsonData submitSignup(JsonData params, JsonData response) {
        if (!validateForm(view) || formData == null) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        requestData.putObject("formData", formData);
        DataLoader2.Companion.getInstance().load(activity, "SUBMITSIGNUP", requestData);
        JsonData cmd = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
        actionStack.push(cmd); // add the command to the stack
        TaskRunner.execute(()-> resetResponse());
        response.putString("status", "success");
        return response;
    }

    /**
     * The guard is set before validation, so after a failed first validation later runs on this
     * dispatcher return success without validating or loading.
     */
    private JsonData fetchSecurityQuestions(JsonData params, JsonData response) {
        if (completedActions.containsKey("GETSECURITYQUESTIONS") && (boolean) completedActions.get("GETSECURITYQUESTIONS")) {
            response.putString("status", "success");
            return response;
        }
        completedActions.put("GETSECURITYQUESTIONS", true);
        if (!validateForm(view) || formData == null) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        requestData.putObject("formData", formData);
        DataLoader2.Companion.getInstance().load(activity, "GETSECURITYQUESTIONS", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * SUBMITSWEEPSTAKE: sends the validated form; only a failed validation is reported.
     */
    private JsonData submitSweepstake(JsonData response) {
        if (!validateForm(view) || formData == null) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        requestData.putObject("formData", formData);
        DataLoader2.Companion.getInstance().load(activity, "SUBMITSWEEPSTAKE", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * SHOW: with a target component, showing is posted to the UI thread and success is reported
     * without waiting; otherwise the view tagged viewId is made visible directly, and a missing
     * view fails.
     */
    private JsonData showSelectedView(JsonData params, JsonData response) {
        PageComponent ctrl = resolveTargetPage();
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

    /**
     * SHOWCUSTOMPOPUP: target resolution and the popup run on the UI thread; no status is written
     * or reported here.
     */
    private JsonData showCustomPopup(JsonData params, JsonData response) {
        activity.runOnUiThread(() -> resolveTarget());
        return response;
    }

    /**
     * A "|~" target is resolved against the page's base parameters and written back into
     * actionData before the activity shows the popup.
     */
    private void resolveTarget() {
        String target = actionData.getStringOrEmpty("target");
        //We are dealing with an internal target resolution
        if (target.startsWith("|~")) {
            String finalTarget = ContentUtils.resolveWithData(target, page.getBaseParams());
            actionData.putString("target", finalTarget);
        }
        activity.showCustomPopup(actionData);
    }

    /**
     * On its first run, clears the loyalty card range match and its selection, and loads
     * GETRETAILERS only when RetailerDetailsData is missing or empty.
     */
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
        if (details == null || details.size() <= 0) {
            DataLoader2.Companion.getInstance().load(activity, "GETRETAILERS", requestData);
        }

        response.putString("status", "success");
        return response;
    }

    /**
     * Static accessors give same-package code access to a dispatcher's private fields.
     */
    static JsonData getActionsData(ActionDispatcher ref) {
        return ref.actionData;
    }

    static CcmdActivity getActivity(ActionDispatcher ref) {
        return ref.activity;
    }

    /**
     * Returns callbackData; RepeatingTask reads it so later timer ticks use the latest callback
     * data.
     */
    static JsonData getResponseData(ActionDispatcher ref) {
        return ref.callbackData;
    }

    static PageComponent getPageController(ActionDispatcher ref) {
        return ref.page;
    }

    /**
     * Checks visible components that have a view holder; hidden or unbound ones count as valid and
     * add nothing. Containers combine their children with &=, so every child is still visited and
     * collects its value after one has failed.
     */
    private boolean validateComponent(PageComponent component) {
        boolean isOK = true;
        if (component == null)
            return true;

        if (!component.isVisible() || component.getViewHolder() == null) {
            return true;
        }

        if (component.isContainer()) {
            for (Object kid : ((ContainerElement) component).getChildren()) {
                isOK &= validateComponent((PageComponent) kid);
            }
        } else if (component instanceof TextFieldComponent) {
            TextFieldComponent wgt = (TextFieldComponent) component;
            String text = wgt.getTextValue();
            FieldDefinition format = wgt.format;
            // With a FieldDefinition, the formatted text is what is stored and what the required
            // check tests.
            if (format != null) {
                text = format.formatValue(text);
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

            if (!((ImageElement) component).isSelected() && ((ImageElement) component).isSelectedFlag())
                isOK = false;

        } else if (component instanceof SwitchWidget) {

            if (component.isVisible())
                formData.putBoolean(component.name, ((SwitchWidget) component).selected);

            return isOK;
        }

        return isOK;
    }

    /**
     * LINKPAYMENTCARD: registers a SubmitPaymentCardTask for the "TxnTokenDataAvailable" event,
     * reports "waiting" and sends the link request. When that event fires, the task builds a
     * SUBMITPAYMENTCARD action from this dispatcher's request data.
     */
    private JsonData linkPaymentCard(JsonData data, JsonData result) {

        DebugLog.logDebug("frictionDebugging*** ", "TXN Token");

        EventManager.addEventTask("TxnTokenDataAvailable", new SubmitPaymentCardTask(this));
        reportStatus("waiting");
        DataLoader2.Companion.getInstance().load(activity, "LINKPAYMENTCARD", requestData);
        result.putString("status", "waiting");
        return result;
    }

    /**
     * SWITCH, in two formats. With "cmd", "cases" is a list of {condition, actions}; the first
     * case whose condition gives "true" runs its actions through cached child dispatchers and
     * later cases are skipped. Without "cmd", the list under the action key holds cases whose
     * "actions" object is expanded by app.action.ActionDispatcher.buildActions and applied with
     * the input data.
     */
    private JsonData runConditionalActions(JsonData data, JsonData result) {
        boolean matched = false;
        List cases;
        String value;
        String condition;

        if (actionData.hasKey("cmd")) {
            cases = actionData.getList("cases");
            for (Iterator i = cases.iterator(); i.hasNext(); ) {
                JsonData case_ = (JsonData) i.next();
                condition = case_.getStringOrEmpty("condition");
                List actions = case_.getList("actions");
                // A condition containing "|~" is resolved as a template and must itself produce
                // "true"; any other condition is resolved and then evaluated as an expression with
                // the input data.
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
                            // Children here get no parent, so their outcomes do not come back to
                            // this dispatcher; they use the target component as their page.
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
                    PageComponent target = resolveTargetPage();
                    List generated = app.action.ActionDispatcher.buildActions(target, actionData, activity, view);
                    if (resolveTargetPage() != null)
                        app.action.ActionDispatcher.applyData(generated, data);
                    else
                        app.action.ActionDispatcher.applyData(generated, data);

                    break;
                }
            }
        }

        // Success is reported right after the matched actions start; with no case matching, the
        // action fails.
        if (matched) {
            reportStatus("success");
            result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    /**
     * Shows the fingerprint dialog and reports success at once; submitSignup and submitLogin queue
     * this command.
     */
    private JsonData acquireBiometricAuthentication(JsonData data, JsonData result) {
        activity.showFingerprintDialog();
        reportStatus("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Loads GETTRANSACTIONDETAIL once per dispatcher; the guard is set before the load.
     */
    private JsonData fetchTransactionDetail(JsonData data, JsonData result) {
        if (completedActions.containsKey("GETTRANSACTIONDETAIL")
                && ((Boolean) completedActions.get("GETTRANSACTIONDETAIL"))) {

            result.putString("status", "success");
            return result;
        }


        completedActions.put("GETTRANSACTIONDETAIL", true);
        DataLoader2.Companion.getInstance().load(activity, "GETTRANSACTIONDETAIL", requestData);
        result.putString("status", "success");
        return result;
    }

    /**
     * SYNC: queues "syncActions" and starts the first. Each child reports its success to this
     * dispatcher, whose reportStatus then pops the next, so the list runs in order, each action
     * waiting for the previous one's success. A child's failure is passed up and the remaining
     * actions stay queued.
     */
    private JsonData runSyncActions(JsonData callback, JsonData result) {
        this.callbackData = callback;
        boolean matched = false;
        List cases;

        if (actionData.hasKey("cmd")) {
            cases = actionData.getList("syncActions");

            // Pushed in reverse so the first sync action ends up on top of the stack
            for (int i = cases.size() - 1; i >= 0; i--) {
                JsonData action = (JsonData) cases.get(i);

                actionStack.push(action);
            }

            dispatchNext(callback);
            matched = true;
        }

        // An empty "syncActions" list starts nothing and still gives success. Without "cmd" the
        // action reports failed and result gets no "status".
        if (matched) {
            result.putString("status", "success");
        } else {
            reportStatus("failed");
        }

        return result;
    }

    /**
     * ACTIVATEOFFER: checks the offer's requirements before opting in. The binding comes from
     * pathParams.offerId: "|~Offers.items[selected].id~|" becomes "Offers.items[selected]", and
     * its first segment, "Offers", is saved as the data manager key in Internal_FrictionData.
     */
    private JsonData activateOffer(JsonData data, JsonData result) {
        DebugLog.logDebug("frictionDebugging*** ", "cmdActivateOffer");
        JsonData internalData = new JsonData();
        String pageName = "";
        String data1 = "";
        internalData.putObject("activateOfferActionData", actionData);
        String offerId = actionData.getObject("pathParams").getStringOrEmpty("offerId");
        if (!TextUtils.isEmpty(offerId)) {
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
            DataStore.getInstance().put("Internal_FrictionData", internalData, "no");

            // Check if the requirements are met or not
            String requirStatus = ContentUtils.resolve("|~ " + data1 + ".derivedData.allRequirementsMet ~|");
            // When derivedData.allRequirementsMet is "No", the first requirement in the configured
            // order whose status is "NO" picks a popup page; any other value, including an empty
            // one, takes the opt-in path.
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
                    // StaticContent gives the order as one "|"-separated string, e.g.
                    // "email|phone" becomes [email, phone].
                    String[] keyListArray = keyToOrder.split("\\|");
                    keyList = new ArrayList<>(Arrays.asList(keyListArray));
                }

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
                            // The chosen requirement and its popup are saved so
                            // updateOfferRequirementStatus can later close that popup and run
                            // ACTIVATEOFFER again.
                            DataStore.getInstance().put("Internal_FrictionData", internalData, "no");
                            break;
                        }
                    }
                }

                // Nothing is shown when no unmet requirement was chosen or the mapping resolved to
                // an empty page name; the result is still success.
                if (!TextUtils.isEmpty(pageName)) {
                    // Show the popup mapped to the unmet requirement
       StringBuilder customAction = new StringBuilder();
            customAction.append("{").append("\"cmd\":" + "\"ShowCustomPopup\"")
            .append(",\"target\":" + "\"").append(pageName).
            append("\"").append(",\"targetEffect\":" + "\"FadeIn\"").
            append("}");

      String action = customAction.toString();
                    // The popup action runs in a new top-level dispatcher with null input, so its
                    // outcome does not reach this one.
                    ActionDispatcher dispatcher = new ActionDispatcher(page,
                            new JsonData(action), activity, view);
                    dispatcher.execute(null);
                }

            } else {

                // All requirements are met: go on with the offer opt-in
                requestOfferOptIn(null, result);
            }
        }

        // Success is written in every path, including an empty offerId, and no status is reported.
        result.putString("status", "success");
        return result;
    }

    /**
     * Loads GETTRANSACTIONSHISTORY once per dispatcher with the shared requestData.
     */
    private JsonData fetchTransactionHistory(JsonData data, JsonData result) {
        if (completedActions.containsKey("GETTRANSACTIONSHISTORY")
                && ((Boolean) completedActions.get("GETTRANSACTIONSHISTORY"))) {

            result.putString("status", "success");
            return result;
        }

        DataLoader2.Companion.getInstance().load(activity, "GETTRANSACTIONSHISTORY", requestData);
        completedActions.put("GETTRANSACTIONSHISTORY", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * SHOWSYSTEMPOPUP: the status follows whether the activity showed the system popup for this
     * action.
     */
    private JsonData checkPermission(JsonData data, JsonData result) {
        if (activity.showSystemPopup(actionData)) {
            reportStatus("success");
            result.putString("status", "success");
        } else {
            reportStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * SUBMITREWARDCODEACTIVATION: with the fixed locals, step is 12, so target is formData,
     * current is "0" and step2 starts at 0.
     */
    private JsonData submitRewardCode(JsonData jsonData, JsonData jsonData1) {
        if (validateForm(this.view)) {
            JsonData formData = this.formData;
            if (formData != null) {
                String flag = "0";
                int parseInt = Integer.parseInt("0");
                String altFlag = "31";
                JsonData noRequest = null;
                int step;
                String current;
                String encoded;
                if (parseInt != 0) {
                    step = 15;
                    current = "0";
                    encoded = null;
                } else {
                    encoded = ContentUtils.urlEncode(formData.getStringOrEmpty("RewardCodeInput"));
                    current = "31";
                    step = 12;
                }
                // The branches below always take one path. The encoded code replaces
                // "RewardCodeInput" in formData, formData is stored under "formData" in
                // requestData, and SUBMITREWARDCODEACTIVATION is loaded with requestData.
                int step3 = 0;
                JsonData target;
                int step2;
                if (step != 0) {
                    target = this.formData;
                    current = "0";
                    step2 = 0;
                } else {
                    step2 = step + 12;
                    target = null;
                    encoded = null;
                }
                if (Integer.parseInt(current) != 0) {
                    step2 += 6;
                } else {
                    // This writes into formData itself, not a copy. Running the method again on
                    // the same form encodes the stored value a second time.
                    target.putString("RewardCodeInput", encoded);
                    step2 += 12;
                    current = "31";
                }
                JsonData request;
                String key;
                if (step2 != 0) {
                    request = this.requestData;
                    current = "0";
                    key = "formData";
                    step2 = 0;
                } else {
                    step2 += 4;
                    request = null;
                    key = null;
                }
                JsonData form;
                if (Integer.parseInt(current) != 0) {
                    step2 += 12;
                    form = null;
                    altFlag = current;
                } else {
                    form = this.formData;
                    step2 += 2;
                }
                DataLoader2 loader;
                // step2 is 2 at this point (set to 12, reset to 0, then plus 2), so formData is
                // stored in requestData under "formData".
                if (step2 != 0) {
                    request.putObject(key, form);
                    loader = DataLoader2.getInstance();
                } else {
                    step3 = step2 + 9;
                    flag = altFlag;
                    loader = null;
                }
                CcmdActivity activity;
                String command;
                if (Integer.parseInt(flag) != 0) {
                    step3 += 9;
                    activity = null;
                    command = null;
                } else {
                    activity = this.activity;
                    step3 += 5;
                    command = "SUBMITREWARDCODEACTIVATION";
                }
                // step3 is 5 here (0 plus 5), so requestData, not noRequest, is sent.
                loader.load(activity, command, step3 != 0 ? this.requestData : noRequest);
                jsonData1.putString("status", "success");
                return jsonData1;
            }
        }
        // Reached when the form fails validation or formData is null.
        reportStatus("failed");
        jsonData1.putString("status", "failed");
        return jsonData1;
    }

    /**
     * GLOBALOPTCARDSFORSINGLESWIPE: sets each eligible payment card to the opposite of the global
     * SingleSwipe toggle, in one OPTCARDFORSINGLESWIPE request built from stored
     * RetailerCardsData.
     */
    private JsonData updateSingleSwipeCards(JsonData jsonData, JsonData jsonData1) {
        if (this.actionData == null) {
            this.actionData = new JsonData();
        }
        JsonData postParams = this.actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        DataStore store = DataStore.getInstance();
        String flag = "0";
        JsonData retailerCards;
        if (Integer.parseInt("0") != 0) {
            retailerCards = null;
        } else {
            retailerCards = store.getData("RetailerCardsData");
        }
        // The global toggle is flipped: currently off means every card gets opted in
        int optIn;
        if (!Boolean.parseBoolean(retailerCards.getPathString("derivedData.paymentCards.globalSingleSwipeToggleStatus"))) {
            optIn = 1;
        } else {
            optIn = 0;
        }
        List paymentCards = retailerCards.getList("paymentCards");
        List cards;
        if (Integer.parseInt("0") != 0) {
            paymentCards = null;
            cards = null;
        } else {
            cards = new ArrayList<>();
        }
        Iterator iterator = paymentCards.iterator();
        while (true) {
            boolean hasNext = iterator.hasNext();
            int step = 6;
            if (!hasNext) {
                break;
            }
            Object item = iterator.next();
            JsonData card;
            String swipeStatus;
            if (Integer.parseInt("0") != 0) {
                card = null;
                swipeStatus = null;
            } else {
                card = (JsonData) item;
                swipeStatus = card.getPathString("enrollmentStatus.SingleSwipe");
            }
            // A card is eligible when its enrollment is not in progress and
            // derivedData.singleSwipeToggleEnabled is "true"; other cards are left out of the
            // request.
            if (!swipeStatus.equalsIgnoreCase("INPROGRESS")
                    && card.getPathString("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                JsonData cardUpdate = new JsonData();
                if (Integer.parseInt("0") != 0) {
                    cardUpdate = null;
                } else {
                    cardUpdate.putString("virtualCardNumber", card.getStringOrEmpty("virtualCardNumber"));
                    step = 7;
                }
                if (step != 0) {
                    cardUpdate.putString("retailerId", card.getStringOrEmpty("orgRetailerId"));
                }
                JsonData enrollment = new JsonData("{}");
                // Only cards not already in the target state are sent. With the global toggle
                // "false" and cards in OPTIN and OPTOUT, one update is sent, OPTIN for the second
                // card; continue skips the opt-out test for a card just added.
                if (optIn != 0 && !card.getPathString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                    enrollment.putString("singleSwipe", "OPTIN");
                    if (Integer.parseInt("0") == 0) {
                        cardUpdate.putObject("enrollmentStatus", enrollment);
                    }
                    cards.add(cardUpdate);
                    continue;
                }
                if (optIn == 0 && !card.getPathString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                    enrollment.putString("singleSwipe", "OPTOUT");
                    if (Integer.parseInt("0") == 0) {
                        cardUpdate.putObject("enrollmentStatus", enrollment);
                    }
                    cards.add(cardUpdate);
                }
            }
        }
        // With no card to change nothing is sent, but the result is still success.
        if (cards.size() > 0) {
            postParams.putList("cards", cards);
            int parseInt = Integer.parseInt("0");
            String altFlag = "29";
            int step;
            String current;
            JsonData target;
            String key;
            if (parseInt != 0) {
                step = 9;
                current = "0";
                target = null;
                key = null;
            } else {
                // postParams is written back to actionData, so a freshly created "{}" is kept
                // there for later reads.
                target = this.actionData;
                current = "29";
                step = 10;
                key = "postParams";
            }
            if (step != 0) {
                target.putObject(key, postParams);
                current = "0";
                step = 0;
            } else {
                step += 14;
            }
            int step2;
            JsonData request;
            String key2;
            if (Integer.parseInt(current) != 0) {
                step2 = step + 10;
                altFlag = current;
                request = null;
                key2 = null;
            } else {
                // The whole actionData, including the new postParams, goes to
                // OPTCARDFORSINGLESWIPE under "actionsData".
                request = this.requestData;
                step2 = step + 9;
                key2 = "actionsData";
            }
            JsonData actionData;
            if (step2 != 0) {
                actionData = this.actionData;
                step2 = 0;
            } else {
                step2 += 8;
                flag = altFlag;
                actionData = null;
            }
            DataLoader2 loader;
            if (Integer.parseInt(flag) != 0) {
                step2 += 14;
                loader = null;
            } else {
                request.putObject(key2, actionData);
                loader = DataLoader2.getInstance();
                step2 += 6;
            }
            CcmdActivity activity;
            String command;
            if (step2 != 0) {
                activity = this.activity;
                command = "OPTCARDFORSINGLESWIPE";
            } else {
                command = null;
                activity = null;
            }
            // step2 is 6 here (9, reset to 0, then plus 6), so the activity and the
            // OPTCARDFORSINGLESWIPE command are set. No status is reported after the load.
            loader.load(activity, command, this.requestData);
        }
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    /**
     * TIMER: runs the action's "actions" after "timeInterval" milliseconds and again each interval
     * while "repeat" is true. With the fixed locals, step is 3, so interval comes from
     * ContentUtils.toInt with default 0, flag becomes "0" and mode is "page".
     */
    private JsonData scheduleTimedAction(JsonData jsonData, JsonData jsonData1) {
        JsonData actionData = this.actionData;
        int parseInt = Integer.parseInt("0");
        ActionDispatcher dispatcher = null;
        int step;
        String flag;
        String intervalText;
        if (parseInt != 0) {
            step = 5;
            flag = "0";
            intervalText = null;
        } else {
            intervalText = actionData.getStringOrEmpty("timeInterval");
            flag = "23";
            step = 3;
        }
        int interval;
        if (step != 0) {
            interval = ContentUtils.toInt(intervalText, 0);
            flag = "0";
        } else {
            interval = 1;
        }
        String mode;
        if (Integer.parseInt(flag) != 0) {
            mode = null;
            interval = 1;
        } else {
            mode = "page";
        }
        Handler handler;
        // Scope "page" posts on the activity's main handler; any other scope, including none,
        // posts on its UI handler.
        if (mode.equalsIgnoreCase(this.scope)) {
            handler = this.activity.getMainHandler();
        } else {
            handler = this.activity.getUiHandler();
        }
        // A missing or non-numeric timeInterval gives 0, so the first tick is posted with no
        // delay, and a repeating timer then reposts with no delay as well.
        handler.postDelayed(new RepeatingTask(interval, this.actionData, jsonData, handler), interval);
        String status;
        if (Integer.parseInt("0") != 0) {
            status = null;
        } else {
            dispatcher = this;
            status = "success";
        }
        // Success is reported right after scheduling, before the first tick has run.
        dispatcher.reportStatus(status);
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    /**
     * ANIMATE: starts the effect named by "targetEffect" on the target component, which needs a
     * view holder and a view. Unknown effect names do nothing and still succeed.
     */
    private JsonData playTargetEffect(JsonData jsonData, JsonData jsonData1) {
        if (resolveTargetPage() == null) {
            reportStatus("failed");
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        // These early exits write "failed" without reporting it, unlike the missing-target case
        // above.
        if (resolveTargetPage().getViewHolder() == null) {
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        if (resolveTargetPage().getViewHolder().getView() == null) {
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        String effect = getActionValue("targetEffect");
        if (TextUtils.isEmpty(effect)) {
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        String flag = "0";
        JsonData actionData;
        String key;
        if (Integer.parseInt("0") != 0) {
            actionData = null;
            key = null;
        } else {
            actionData = this.actionData;
            key = "duration";
        }
        // The duration comes from "duration": missing gives 500 ms, and a non-numeric value gives
        // toInt's default of 0.
        String durationText = actionData.getStringOrEmpty(key);
        int duration;
        if (!TextUtils.isEmpty(durationText)) {
            duration = ContentUtils.toInt(durationText, 0);
        } else {
            duration = 500;
        }
        // Effect names are compared in upper case, so "zoomIn" runs ZOOMIN.
        String effectName = effect.toUpperCase();
        int offset = 1;
        int stepA = 0;
        int stepB = 6;
        int stepC = 8;
        int stepD = 15;
        int stepE = 12;
        String altFlag = "39";
        float startValue = 0.0F;
        float endValue = 1.0F;
        switch (effectName) {
            case "ZOOMINOUT":
                {
                    // Skip while a previous zoom in/out is still running
                    if (!TextUtils.isEmpty(resolveTargetPage().getAnimationStatus())
                            && !resolveTargetPage().getAnimationStatus().equalsIgnoreCase("Completed")) {
                        break;
                    }
                    PageComponent page = resolveTargetPage();
                    String current;
                    CcmdActivity activity;
                    String animationName;
                    if (Integer.parseInt("0") != 0) {
                        current = "0";
                        activity = null;
                        animationName = null;
                    } else {
                        activity = page.getActivity();
                        animationName = "ZoomInOut";
                        stepC = 13;
                        current = "39";
                    }
                    Animation animation;
                    ActionDispatcher dispatcher;
                    if (stepC != 0) {
                        animation = AnimationUtil.loadAnimation(activity, animationName);
                        dispatcher = this;
                        current = "0";
                        stepC = 0;
                    } else {
                        stepC += 15;
                        animation = null;
                        dispatcher = null;
                    }
                    View view;
                    if (Integer.parseInt(current) != 0) {
                        stepC += 7;
                        altFlag = current;
                        view = null;
                    } else {
                        view = dispatcher.resolveTargetPage().getViewHolder().getView();
                        stepC += 14;
                    }
                    ActionDispatcher dispatcher2;
                    if (stepC != 0) {
                        view.startAnimation(animation);
                        dispatcher2 = this;
                    } else {
                        stepA = stepC + 6;
                        flag = altFlag;
                        dispatcher2 = null;
                    }
                    int stepF;
                    PageComponent page2;
                    String status;
                    if (Integer.parseInt(flag) != 0) {
                        stepF = stepA + 6;
                        page2 = null;
                        status = null;
                    } else {
                        page2 = dispatcher2.resolveTargetPage();
                        stepF = stepA + 5;
                        status = "Started";
                    }
                    // stepF is 5 here (0 plus 5), so the target is marked "Started" before the
                    // delayed reset below.
                    CcmdActivity activity2;
                    if (stepF != 0) {
                        page2.setAnimationStatus(status);
                        activity2 = this.activity;
                    } else {
                        activity2 = null;
                    }
                    // The status returns to "Completed" after twice the animation's duration: a
                    // 300 ms animation is done after 600 ms, and only then can another ZOOMINOUT
                    // start.
                    activity2.getUiHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActionDispatcher.this.resolveTargetPage().setAnimationStatus("Completed");
                        }
                    }, animation.getDuration() * 2L);
                    break;
                }
            // stepE becomes 11, so the ZoomIn animation loaded by AnimationUtil starts on the
            // target's view.
            case "ZOOMIN":
                {
                    PageComponent page = resolveTargetPage();
                    CcmdActivity activity;
                    String animationName;
                    if (Integer.parseInt("0") != 0) {
                        activity = null;
                        animationName = null;
                    } else {
                        activity = page.getActivity();
                        animationName = "ZoomIn";
                        stepE = 11;
                    }
                    Animation animation;
                    ActionDispatcher dispatcher;
                    if (stepE != 0) {
                        animation = AnimationUtil.loadAnimation(activity, animationName);
                        dispatcher = this;
                    } else {
                        animation = null;
                        dispatcher = null;
                    }
                    dispatcher.resolveTargetPage().getViewHolder().getView().startAnimation(animation);
                    break;
                }
            // stepB stays 6, so the ZoomOut animation loaded by AnimationUtil starts on the
            // target's view.
            case "ZOOMOUT":
                {
                    PageComponent page = resolveTargetPage();
                    CcmdActivity activity;
                    String animationName;
                    if (Integer.parseInt("0") != 0) {
                        stepB = 12;
                        activity = null;
                        animationName = null;
                    } else {
                        activity = page.getActivity();
                        animationName = "ZoomOut";
                    }
                    Animation animation;
                    ActionDispatcher dispatcher;
                    if (stepB != 0) {
                        animation = AnimationUtil.loadAnimation(activity, animationName);
                        dispatcher = this;
                    } else {
                        animation = null;
                        dispatcher = null;
                    }
                    dispatcher.resolveTargetPage().getViewHolder().getView().startAnimation(animation);
                    break;
                }
            case "PROGRESSFILL":
                {
                    // This uses page, not the target page, and only a ProgressBarElement with a
                    // progress view animates.
                    PageComponent page = this.page;
                    if (page instanceof ProgressBarElement) {
                        View view = ((ProgressBarElement) page).getProgressView();
                        if (view == null) {
                            break;
                        }
                        AnimatorSet set = new AnimatorSet();
                        ObjectAnimator animator;
                        if (Integer.parseInt("0") != 0) {
                            altFlag = "0";
                            stepB = 14;
                            animator = null;
                            set = null;
                        } else {
                            // The progress view's X scale animates from 0 to 1; stepB starts at 6,
                            // so the pivot is moved to the left edge.
                            animator = ObjectAnimator.ofFloat(view, View.SCALE_X, new float[]{0.0F, 1.0F});
                        }
                        // Grow from the left edge
                        if (stepB != 0) {
                            view.setPivotX(0.0F);
                            stepB = 0;
                        } else {
                            stepB += 15;
                            flag = altFlag;
                            animator = null;
                        }
                        int stepF;
                        if (Integer.parseInt(flag) != 0) {
                            stepF = stepB + 5;
                        } else {
                            view.setPivotY(0.0F);
                            stepF = stepB + 4;
                        }
                        // stepF is 4 here (stepB reset to 0, then plus 4), so the duration is
                        // applied and the pivot is at the top-left corner.
                        if (stepF != 0) {
                            animator.setDuration(duration);
                        }
                        set.playTogether(animator);
                        set.start();
                    }
                    break;
                }
            case "PROGRESSMOVE":
                // page supplies the progress fraction, while the target page is the view that
                // moves.
                if (this.page instanceof ProgressBarElement) {
                    // A width of -1 on the target or its parent makes the code below wait for the
                    // next layout instead of moving.
                    if (resolveTargetPage().getParent2().getWidth2() != -1 && resolveTargetPage().getWidth2() != -1) {
                        PageComponent page = resolveTargetPage();
                        ActionDispatcher dispatcher;
                        if (Integer.parseInt("0") != 0) {
                            altFlag = "0";
                            dispatcher = null;
                        } else {
                            offset = page.getParent2().getWidth2();
                            stepC = 10;
                            dispatcher = this;
                        }
                        if (stepC != 0) {
                            offset -= dispatcher.resolveTargetPage().getWidth2();
                        } else {
                            stepA = stepC + 6;
                            flag = altFlag;
                        }
                        PageComponent progressPage;
                        if (Integer.parseInt(flag) != 0) {
                            stepA += 5;
                            progressPage = null;
                        } else {
                            progressPage = this.page;
                            stepA += 12;
                            endValue = offset;
                        }
                        // The target moves by its free width times the progress fraction: parent
                        // width 300, target width 100 and fraction 0.5 give offset 200 and a
                        // translation of 100.
                        AnimationUtil.animateTranslationX(
                                stepA != 0 ? endValue * ((ProgressBarElement) progressPage).getProgressFraction() : endValue,
                                resolveTargetPage(), duration);
                        break;
                    }
                    // Sizes are not known yet: wait for the next layout pass
                    PageComponent page = resolveTargetPage();
                    (Integer.parseInt("0") != 0 ? null : page.getViewHolder().getView().getViewTreeObserver())
                            .addOnGlobalLayoutListener(new LayoutSizeListener(this, duration));
                }
                break;
            // Counts the target label down from the total to the remaining amount, with total and
            // progress read from page: total 10 and progress 4 animate from 10 to 6.
            case "PROGRESSCOUNTER":
                {
                    PageComponent page = this.page;
                    if (page instanceof ProgressBarElement) {
                        float total;
                        float progress;
                        if (page instanceof ProgressBarElement) {
                            if (Integer.parseInt("0") != 0) {
                                stepB = 7;
                                total = 1.0F;
                            } else {
                                total = ((ProgressBarElement) page).getTotalValue();
                            }
                            PageComponent progressPage;
                            if (stepB != 0) {
                                progressPage = this.page;
                            } else {
                                total = 1.0F;
                                progressPage = null;
                            }
                            progress = ((ProgressBarElement) progressPage).getProgressValue();
                        } else {
                            JsonData data = this.actionData;
                            if (Integer.parseInt("0") != 0) {
                                total = 1.0F;
                            } else {
                                total = data.getFloat("totalValue");
                                stepB = 9;
                            }
                            JsonData data2;
                            if (stepB != 0) {
                                data2 = this.actionData;
                            } else {
                                total = 1.0F;
                                data2 = null;
                            }
                            progress = data2.getFloat("progressValue");
                        }
                        AnimationUtil.animateLabel(total, Integer.parseInt("0") == 0 ? total - progress : endValue,
                                resolveTargetPage(), duration);
                    }
                    break;
                }
            // Counts from "start" (default 0) to "end". Without "end", the target's value is used
            // when it parses as a float, else 0: start "5" and value "20" animate from 5 to 20.
            case "COUNTER":
                {
                    ActionDispatcher dispatcher;
                    if (Integer.parseInt("0") != 0) {
                        dispatcher = null;
                    } else {
                        dispatcher = this;
                        endValue = 0.0F;
                        stepD = 7;
                    }
                    JsonData data;
                    String startKey;
                    if (stepD != 0) {
                        data = dispatcher.actionData;
                        startKey = "start";
                    } else {
                        data = null;
                        startKey = null;
                    }
                    String startText = data.getStringOrEmpty(startKey);
                    if (!TextUtils.isEmpty(startText)) {
                        startValue = Float.parseFloat(startText);
                    }
                    JsonData data2 = this.actionData;
                    String endText;
                    if (Integer.parseInt("0") != 0) {
                        endText = null;
                    } else {
                        endText = data2.getStringOrEmpty("end");
                    }
                    // Without an explicit end value, count up to the page's own numeric value
                    if (!TextUtils.isEmpty(endText)) {
                        endValue = Float.parseFloat(endText);
                    } else if (ContentUtils.isFloat(resolveTargetPage().getValue2())) {
                        endValue = Float.parseFloat(resolveTargetPage().getValue2());
                    }
                    AnimationUtil.animateLabel(startValue, endValue, resolveTargetPage(), duration);
                    break;
                }
            default:
                break;
        }
        // Success is reported even when a zoom was skipped, a progress effect did nothing or no
        // effect matched.
        reportStatus("success");
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    /**
     * GOTO: navigates to the page named by "target" unless it is already the current page or
     * another navigation is running.
     */
    private JsonData navigateToTarget(JsonData jsonData, JsonData jsonData1) {
        CcmdActivity activity = this.activity;
        int parseInt = Integer.parseInt("0");
        String none = null;
        String currentPage;
        JsonData actionData;
        if (parseInt != 0) {
            currentPage = null;
            actionData = null;
        } else {
            currentPage = activity.getCurrentPageName();
            actionData = this.actionData;
        }
        // Already on the target (compared ignoring case), the action is marked success through
        // app.action.ActionDispatcher.updateActionStatus rather than reportStatus.
        if (currentPage.equalsIgnoreCase(actionData.getStringOrEmpty("target"))) {
            app.action.ActionDispatcher.updateActionStatus(this.actionData, "success");
            return jsonData1;
        }
        // Do not start another navigation while one is still running
        TransitionTable.Companion companion = TransitionTable.companion;
        if (companion.getTable().getTransition("GOTOINPROGRESS") != null) {
            TransitionTable table = companion.getTable();
            if ((Integer.parseInt("0") == 0 ? table.getTransition("GOTOINPROGRESS") : none).equalsIgnoreCase("running")) {
                return jsonData1;
            }
        }
        CcmdActivity activity2 = this.activity;
        if (Integer.parseInt("0") == 0) {
            // Open popups are cleared before the navigation Runnable is posted.
            activity2.clearPopups();
            activity2 = this.activity;
        }
        // GoToInProgressRunnable performs the navigation on the UI thread; no status is written
        // into the result here.
        activity2.runOnUiThread(new GoToInProgressRunnable(this));
        return jsonData1;
    }

    /**
     * TOAST: with the fixed locals, step is 7, so the message is resolved and shown as a short
     * toast. A null activity only logs, and success is reported either way.
     */
    private JsonData showToast(JsonData jsonData, JsonData jsonData1) {
        JsonData actionData = this.actionData;
        int step;
        String message;
        if (Integer.parseInt("0") != 0) {
            step = 4;
            message = null;
        } else {
            message = actionData.getStringOrEmpty("message");
            step = 7;
        }
        if (step != 0) {
            message = ContentUtils.resolve(message);
        }
        CcmdActivity activity = this.activity;
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } else {
            DebugLog.logDebug(TAG, "Could not show toast as mCcmdActivity is null");
        }
        reportStatus("success");
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    /**
     * BACK: posts dispatchResult to the UI thread and, with step 5, reports success without
     * waiting for it.
     */
    private JsonData refreshOnUiThread(JsonData jsonData, JsonData jsonData1) {
        Activity activity = this.activity;
        int step;
        if (Integer.parseInt("0") != 0) {
            step = 8;
        } else {
            ActionDispatcher self = this;
            activity.runOnUiThread(() -> self.dispatchResult());
            step = 5;
        }
        ActionDispatcher dispatcher;
        String status;
        if (step != 0) {
            dispatcher = this;
            status = "success";
        } else {
            dispatcher = null;
            status = null;
        }
        dispatcher.reportStatus(status);
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    /**
     * HIDE: with a target component, hiding is posted to the UI thread; otherwise the view tagged
     * viewId is made INVISIBLE, which keeps its layout space, unlike COLLAPSE, which uses GONE.
     */
    private JsonData dismissView(JsonData jsonData, JsonData jsonData1) {
        PageComponent page = resolveTargetPage();
        int dismissed = 1;
        if (page != null) {
            this.activity.runOnUiThread(Integer.parseInt("0") != 0 ? null : new Runnable() {
                @Override
                public void run() {
                    ActionDispatcher.this.resolveTargetPage().hide();
                }
            });
        } else {
            // Without a page, the view is found by its tag, viewId.
            View view = this.activity.findViewByTag(this.viewId);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                dismissed = 0;
            }
        }
        if (dismissed != 0) {
            reportStatus("success");
            jsonData1.putString("status", "success");
        } else {
            reportStatus("failed");
            jsonData1.putString("status", "failed");
        }
        return jsonData1;
    }

    /**
     * Sends SUBMITMEMBERIDSTATUS with the validated form; only a failed validation is reported.
     */
    private JsonData submitMemberIdStatus(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().load(activity, "SUBMITMEMBERIDSTATUS", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    /**
     * BIOMETRICAUTHENTICATION: shows the fingerprint prompt with mode "verifyMode" and reports
     * success at once.
     */
    private JsonData verifyMode(JsonData data, JsonData response) {

        activity.showFingerprintPrompt(actionData, "verifyMode");
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * OPTPAYMENTCARD: sends the validated form; only a failed validation is reported.
     */
    private JsonData optPaymentCard(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().load(activity, "OPTPAYMENTCARD", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    /**
     * TOGGLEPASSWORDMASK: flips the EditText tagged with the raw target, found in the popup
     * container when shown, else the page container. No transformation becomes a
     * PasswordTransformationMethod, and an existing one is removed.
     */
    private JsonData togglePasswordVisibility(JsonData data, JsonData response) {

        if (resolveTargetPage() != null) {
            String targetViewId = actionData.getStringOrEmpty("target");
            EditText editText = null;
            if (activity.binding.popupContainer.isShown()) {
                editText = (EditText) activity.binding.popupContainer.findViewWithTag(targetViewId);
            }
            else {
                editText = (EditText) activity.binding.pageContainer.findViewWithTag(targetViewId);
            }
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

    /**
     * CLEARPAGESTACK: the status follows whether the activity cleared its page history.
     */
    private JsonData clearPageStack(JsonData data, JsonData response) {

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

    /**
     * LINKRETAILERCARDFORFR: sends the validated form; only a failed validation is reported.
     */
    private JsonData linkRetailerCardForFr(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().load(activity, "LINKRETAILERCARDFORFR", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    /**
     * TOGGLESELECTION: flips the target's selection; a missing target fails.
     */
    private JsonData toggleSelection(JsonData data, JsonData response) {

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

    /**
     * CLEARSTALLEDCATEGORY: the raw target string of the given dispatcher's action goes to
     * ActionHandler, then success is reported.
     */
    private JsonData dispatchTarget(ActionDispatcher actionDispatcher, JsonData data, JsonData response) {

        String target = actionDispatcher.getActionData().getStringOrEmpty("target");
        ActionHandler.Companion.getInstance().handleAction(target);
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * LINKRETAILERCARD: sends the validated form; only a failed validation is reported.
     */
    private JsonData linkRetailerCard(JsonData data, JsonData response) {

        if (validateForm(view) && (formData != null)) {
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().load(activity, "LINKRETAILERCARD", requestData);
            response.putString("status", "success");
            return response;
        }
        reportStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    /**
     * TRIGGERAPPTRACKINGPERMISSIONPROMPT: no prompt is shown here; the action just succeeds.
     */
    private JsonData succeedAction(JsonData data, JsonData response) {
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData closeCustomPopup(JsonData data, JsonData response) {

        String target = actionData.getStringOrEmpty("target");
        // Targets starting with "|~" are templates resolved against the page's parameters
        if (target.startsWith("|~")) {
            String data1 = ContentUtils.resolveWithData(target, page.getBaseParams());
            // The resolved value is written back so closeCustomPopup sees the concrete target,
            // not the template.
            actionData.putString("target", data1);
        }
        if (activity.closeCustomPopup(actionData)) {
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
     * When static content has no suppression container yet, a LoadAppApiErrorSuppression action is
     * registered for the content-available event so it runs again later; otherwise the parsed
     * items are stored for the session.
     */
    private JsonData loadApiErrorSuppression(JsonData data, JsonData response) {

        JsonData json = ViewHelper.parsePageItems("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
        if (json.isEmpty()) {
            JsonData actionData = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            // Falls back to the shared activity instance when this dispatcher has none; the field
            // itself is updated.
            if (activity == null) {
                activity = CcmdActivity.instance;
            }
            EventManager.addEventTask("AppSuppressAPIError" + ContentCache.availableSuffix, new ActionEventTask(actionData, activity));
        }
        else {
            DataStore.getInstance().put("AppApiErrorSuppressionData", json, "session");
        }
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Sends UNLINKRETAILERCARDFORFR with the shared requestData and no form validation.
     */
    private JsonData unlinkRetailerCardForFr(JsonData data, JsonData response) {

        DataLoader2.Companion.getInstance().load(activity, "UNLINKRETAILERCARDFORFR", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * COLLAPSE: with a target component, collapsing is posted to the UI thread; otherwise the view
     * tagged viewId is set to GONE, and a missing view fails.
     */
    private JsonData hideViewOrDialog(JsonData data, JsonData response) {

        boolean visible = true;
        if (resolveTargetPage() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resolveTargetPage().collapse();
                }
            });
        }
        else {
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
     * Sends LOCATIONCLICK with requestData on every call; the single argument receives the status.
     */
    private JsonData locationClick(JsonData data) {

        DataLoader2.Companion.getInstance().load(activity, "LOCATIONCLICK", requestData);
        data.putString("status", "success");
        return data;
    }

    /**
     * UNLINKPAYMENTCARD: sends the selected payment card's virtualCardNumber and retailerId as
     * postParams, read from RetailerCardsData at its selected index; the single-swipe updates read
     * orgRetailerId instead.
     */
    private JsonData unlinkPaymentCard(JsonData data, JsonData response) {

        if (actionData == null) {
            actionData = new JsonData();
        }
        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        String cardNumber = ContentUtils.resolveWithData("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
        String retailerId = ContentUtils.resolveWithData("|~RetailerCardsData.paymentCards[selected].retailerId~|", null);
        postParams.putString("virtualCardNumber", cardNumber);
        postParams.putString("retailerId", retailerId);
        actionData.putObject("postParams", postParams);
        requestData.putObject("actionsData", actionData);
        DataLoader2.Companion.getInstance().load(activity, "UNLINKPAYMENTCARD", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData deleteAccount(JsonData data, JsonData response) {

        // The deletion request is only sent once
        if (completedActions.containsKey("DELETEACCOUNT") && (Boolean) completedActions.get("DELETEACCOUNT")) {
            response.putString("status", "success");
            return response;
        }
        completedActions.put("DELETEACCOUNT", true);
        // DeleteAccountHelper receives this dispatcher and supplies the result that is returned.
        response = DeleteAccountHelper.requestAccountDeletion(this, response);
        return response;
    }

    /**
     * LOG: writes both the raw and the resolved message to the debug log, then succeeds.
     */
    private JsonData logCommand(JsonData data, JsonData response) {

        String message = actionData.getStringOrEmpty("message");
        String evaluatedMessage = ContentUtils.resolve(message);
        DebugLog.logDebug(TAG, "Log command :: message = " + message + ", evaluatedMessage = " + evaluatedMessage + ", ");
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Sends UNLINKRETAILERCARD with the shared requestData and no form validation.
     */
    private JsonData unlinkRetailerCard(JsonData data, JsonData response) {

        DataLoader2.Companion.getInstance().load(activity, "UNLINKRETAILERCARD", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * DESELECT: deselects the target, or else clears the selected state of the view tagged viewId;
     * with neither, it fails.
     */
    private JsonData resetSelection(JsonData data, JsonData response) {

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

    /**
     * SUBMITLOGIN: sends a fresh request with formData and actionsData, then runs resetResponse
     * through TaskRunner. A failed validation or null formData is reported as failed.
     */
    private JsonData submitLogin(JsonData event, JsonData response) {
        JsonData loginData = new JsonData();
        final ActionDispatcher dispatcher = this;
        Function0<Unit> resetCallback = () -> dispatcher.resetResponse();
        // Fingerprint login submits the event data directly without validating the form
        if (event != null && actionData.getBoolean("isFingerprintLogin")) {
            loginData.putObject("formData", event);
            loginData.putObject("actionsData", actionData);
            DataLoader2.getInstance().load(activity, "SUBMITLOGIN", loginData);
            TaskRunner.run(resetCallback);
            response.putString("status", "success");
            return response;
        }
        if (validateForm(view)) {
            JsonData form = this.formData;
            if (form != null) {
                loginData.putObject("formData", form);
                loginData.putObject("actionsData", actionData);
                DataLoader2.getInstance().load(activity, "SUBMITLOGIN", loginData);
                // Biometric authentication is queued only when the device supports it; it runs on
                // this dispatcher's next success report.
                if (BiometricLoginHelper.isBiometricAvailable()) {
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
     * UPDATELOCATION: a location fetch starts only when no CurrentLocation is stored; success is
     * reported without waiting for it.
     */
    private JsonData checkCurrentLocation(JsonData event, JsonData response) {
        if (DataStore.getInstance().getData("CurrentLocation") == null) {
            LocationManager2.fetchCurrentLocation();
        }
        reportStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * DIALPHONE: the call is placed only when requestPermission returns true for CALL_PHONE; the
     * action is passed along under its own key. A false result fails the action.
     */
    private JsonData makePhoneCall(JsonData event, JsonData response) {
        boolean success = false;
        JsonData data = new JsonData("{}");
        data.putObject(actionKey, actionData);
        String permission = "android.permission.CALL_PHONE";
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

    /**
     * Sends a fresh request with only actionsData on every call; there is no once-only guard.
     */
    private JsonData updateMemberAttributes(JsonData event, JsonData response) {
        JsonData loginData = new JsonData();
        if (actionData != null) {
            loginData.putObject("actionsData", actionData);
        }
        DataLoader2.getInstance().load(activity, "UPDATEMEMBERATTRIBUTES", loginData);
        response.putString("status", "success");
        return response;
    }

    /**
     * DISABLE: disables the target, or else the view tagged viewId; a missing target and view
     * still give success.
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

    /**
     * MAPDATA: like FILTERFIRSTMATCH, but the item is picked with DataList.pickByKey using "key"
     * alone. Any exception reports failed, and the result gets no "status".
     */
    private JsonData storeValue(JsonData event, JsonData response) {
        try {
            String key = actionData.getStringOrEmpty("key");
            String data = actionData.getStringOrEmpty("dataContainer");
            String field = actionData.getStringOrEmpty("target");
            field = field.replace("|~", "").replace("~|", "").trim();

            DataList list = new DataList(DataStore.getInstance().getList(field));
            JsonData target = list.pickByKey(key);
            // A dotted container path such as "a.b.c" gives keys ["a","b","c"]. The first key, "a",
            // is taken off; the picked item is wrapped in the rest, [b, c], and stored under "a".
            List<String> keys = new ArrayList<>(Arrays.asList(data.split("\\.")));
            String storeKey = keys.remove(0);
            target.wrapInPath(keys);

            DataStore.getInstance().putWithStoredMode(storeKey, target);
            reportStatus("success");
        } catch (Exception ex) {
            reportStatus("failed");
        }
        return response;
    }

    /**
     * After a requirement popup from activateOffer, queues the rerun of ACTIVATEOFFER and then
     * closing that popup; the close action is pushed last, so it runs first. Both run only on a
     * later success report, since this method reports none itself.
     */
    private JsonData updateOfferRequirementStatus(JsonData event, JsonData response) {
        DebugLog.logDebug("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
        JsonData data = DataStore.getInstance().getData("Internal_FrictionData");
        if (data != null && data.hasKey("currentRequirementPopUp")) {
            JsonData activateOfferAction = data.getObject("activateOfferActionData");
            if (!activateOfferAction.hasKey("cmd")) {
                activateOfferAction.putString("cmd", "ACTIVATEOFFER");
            }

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
        DataLoader2.getInstance().load(activity, "UPDATEOFFERREQUIREMENTSTATUS", requestData);
        completedActions.put("UPDATEOFFERREQUIREMENTSTATUS", true);
        response.putString("status", "success");
        return response;
    }

    /**
     * ENABLE: enables the target, or else the view tagged viewId; a missing target and view still
     * give success.
     */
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
     * MATCHLOYALTYCARDSRANGE: finds the retailers whose card ranges match the typed number and
     * stores them as MatchingLoyaltyCardRangeData.
     */
    private JsonData matchRetailerCard(JsonData event, JsonData response) {

        if (!(page instanceof TextFieldComponent)) {
            reportStatus("failed");
            response.putString("status", "failed");
            return response;
        }

        if (validateForm(view) && formData != null) {

            String pattern = formData.getStringOrEmpty(page.getName());
            // Fewer than 8 characters clears the match data and its selection, and the action then
            // fails at the end.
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
                // Exactly one match selects index 0 and succeeds. Several matches with "cmd" hide
                // the keyboard, run each "conflictActions" entry and succeed; no match, or several
                // without "cmd", fail.
                if (retailers.size() == 1) {
                    VariableStore.getInstance().parseCounter("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    reportStatus("success");
                    response.putString("status", "success");
                    return response;
                }

                if (retailers.size() > 1 && actionData.hasKey("cmd")) {
                    List conflictActions = this.actionData.getList("conflictActions");
                    if (conflictActions.size() > 0) {
                        InputMethodManager imm = (InputMethodManager) page.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        for (Object conflictAction1 : conflictActions) {
                            JsonData conflictAction = (JsonData) conflictAction1;
                            (new ActionDispatcher(this.resolveTargetPage(), conflictAction, activity, view)).execute(event);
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

    /**
     * Loads UPDATERETAILERRULES once per dispatcher with the shared requestData.
     */
    private JsonData updateRetailerRules(JsonData event, JsonData response) {
        if (this.completedActions.containsKey("UPDATERETAILERRULES") && (Boolean) this.completedActions.get("UPDATERETAILERRULES")) {
            response.putString("status", "success");
            return response;
        } else {
            DataLoader2.getInstance().load(this.activity, "UPDATERETAILERRULES", this.requestData);
            this.completedActions.put("UPDATERETAILERRULES", true);
            response.putString("status", "success");
            return response;
        }
    }

    /**
     * Runs this action with the given input, which is kept as the callback data.
     */
    public void execute(JsonData event) {
        this.callbackData = event;
        // The "running" status is set first because dispatch, loadPaymentCardConfig and the
        // unknown-command check read it.
        reportStatus("running");
        JsonData result = new JsonData();
        executeAction(event, result);
    }

    /**
     * Runs each "actions" entry in a new dispatcher on the target component. The children have no
     * parent and are not cached, so each call builds fresh ones with empty guards.
     */
    public void runActions(JsonData event) {
        for (Object action : actionData.getList("actions")) {
            JsonData childAction = (JsonData) action;
            new ActionDispatcher(resolveTargetPage(), childAction, activity, this.view).execute(event);
        }
    }

    /**
     * Called by RepeatingTask on each tick: keeps the response data as the callback data and runs
     * the action's "actions" with it.
     */
    private void applyResponse(JsonData responseData) {
        // Used by RepeatingTask on each tick; the stored response becomes the callback data for
        // the next tick.
        this.callbackData = responseData;
        runActions(responseData);
    }

	public JsonData executeAction(JsonData data, JsonData result) {
		// The key is null or empty when initialize got null data, or found no command and had no
		// parent.
		if (TextUtils.isEmpty(actionKey)) {
			result.putString("status", "failed");
			return result;
		}
		switch (actionKey.toUpperCase()) {

			case "SWITCH":
				return runConditionalActions(data, result);
			case "GOTO":
				return navigateToTarget(data, result);
			case "REMOVEDATA":
				return ActionProcessor.assignResolvedValue(this, data, result);
			case "TIMER":
				return scheduleTimedAction(data, result);
			case "SYNC":
				return runSyncActions(data, result);
			case "TRIGGERAPPTRACKINGPERMISSIONPROMPT":
				return succeedAction(data, result);
			case "SHOWAPPTRACKINGPERMISSIONPOPUP":
				return markSuccess(data, result);
			case "SET":
				return handleSetProperty(data, result);
			case "CLEARSTALLEDCATEGORY":
				return dispatchTarget(this, data, result);
			case "LOG":
				return logCommand(data, result);
			case "TOAST":
				return showToast(data, result);
			case "SETVALUEAT":
				return ActionProcessor.assignValue(this, data, result);
			case "OPENSETUPPAGE":
				return reportSuccess(data, result);
			case "SELECTTAB":
				return selectTabByName(data, result);
			case "OPENDEEPLINK":
				return openDeepLink(data, result);
			case "OPENURL":
				return openUrl(data, result);
			case "BACK":
				return refreshOnUiThread(data, result);
			case "SHOWCUSTOMPOPUP":
				return showCustomPopup(data, result);
			case "SHOWSYSTEMPOPUP":
				return checkPermission(data, result);
			case "CLOSECUSTOMPOPUP":
				return closeCustomPopup(data, result);
			case "CLEARPAGESTACK":
				return clearPageStack(data, result);
			case "OPENAPPINSTORE":
				return openAppInStore(data, result);
			case "SENDSUPPORTEMAIL":
				return sendMessage(data, result);
			case "OPENDIRECTIONS":
				return openDirections(data, result);
			case "SHARE":
				return sendFeedbackMessage(data, result);
			case "OPENAPPREVIEW":
				return runOnUi(data, result);
			case "OPENOSSETTINGS":
				return openOsSettings(data, result);
			case "OPENDEVICELOCATIONSETTINGS":
				return openDeviceLocationSettings(data, result);
			case "TOGGLEPASSWORDMASK":
				return togglePasswordVisibility(data, result);
			case "GETFOCUS":
				return focusTargetView(data, result);
			case "TOGGLESELECTION":
				return toggleSelection(data, result);
			case "SELECT":
				return selectTab(data, result);
			case "DESELECT":
				return resetSelection(data, result);
			case "SHOW":
				return showSelectedView(data, result);
			case "HIDE":
				return dismissView(data, result);
			case "COLLAPSE":
				return hideViewOrDialog(data, result);
			case "ENABLE":
				return enableTarget(data, result);
			case "DISABLE":
				return disableTarget(data, result);
			case "BIOMETRICAUTHENTICATION":
				return verifyMode(data, result);
			case "OPTCARDFORSINGLESWIPE":
				return updateSingleSwipeOptIn(data, result);
			case "GLOBALOPTCARDSFORSINGLESWIPE":
				return updateSingleSwipeCards(data, result);
			case "MATCHLOYALTYCARDSRANGE":
				return matchRetailerCard(data, result);
			case "MATCHPAYMENTCARDSRANGE":
				return loadPaymentCardConfig(data, result);
			case "ACQUIREBIOMETRICAUTHENTICATION":
				return acquireBiometricAuthentication(data, result);
			case "FETCHDATAFORMAPREGION":
				return applyMapBounds(data, result);
			case "DIALPHONE":
				return makePhoneCall(data, result);
			case "UPDATELOCATION":
				return checkCurrentLocation(data, result);
			case "SETDATA":
				return storeCachedData(data, result);
			case "FILTER":
				return ActionProcessor.filterByConditions(this, result);
			case "FILTERFIRSTMATCH":
				return saveDataValue(data, result);
			case "LOADAPPAPIERRORSUPPRESSION":
				return loadApiErrorSuppression(data, result);
			case "MAPDATA":
				return storeValue(data, result);
			case "MANIPULATEDATA":
				return ActionProcessor.prefixPaths(this, result);
			case "SORTBY":
				return ActionProcessor.sortList(this, result);
			case "GROUPBYASARRAY":
				return ActionProcessor.groupItems(this, result);
			case "GROUPBYASMAP":
				return ActionProcessor.resolveMappings(getActionData(), result);
			case "INDEXEDITEMLOOP":
				return ActionProcessor.runLoop(this, data, result);
			case "RELOADCONTENT":
				return refreshContentRepo(data, result);

			case "LOGOUT":
				return logout(data, result);

			// PAYMENT
			case "GETPAYMENTCARDCONFIG":
				return fetchPaymentCardConfig(data, result);
			case "SCANPAYMENTCARD":
				return scanPaymentCard(data, result);
			//PAYMENT END

			case "OFFEROPTIN":
				return requestOfferOptIn(data, result);
			case "ACTIVATEOFFER":
				return activateOffer(data, result);
			case "UPDATEOFFERREQUIREMENTSTATUS":
				return updateOfferRequirementStatus(data, result);
			
			case "ANIMATE": {
				return playTargetEffect(data, result);
			}
			case "SCANLOYALTYCARD": {
				return scanLoyaltyCard(data, result);
			}

			default:
				// Unknown commands go to the secondary handler first, then to the generic dispatch
				JsonData actionResponse = ActionDispatcher2.Companion.dispatchCommand(this, result);
				if (actionResponse.isEmpty()) {
					return dispatch(data, result);
				} else {
					return actionResponse;
				}
		}
	}



	/**
	 * Returns false without storing anything for an empty or under-8-character number or a null
	 * config. Otherwise it clears the target store ("dataContainer" or
	 * MatchingPaymentCardRangeData), builds participants from derivedData.paymentCardConfig,
	 * stores them when the result is non-empty, and returns true even when no participant matched.
	 */
	public boolean dispatchPaymentCardMatch(String paymentCardNumber, JsonData response) {
		if (TextUtils.isEmpty(paymentCardNumber))
			return false;

		if (paymentCardNumber.length() < 8)
			return  false;

		if (response == null)
			return false;
		String key = "MatchingPaymentCardRangeData";

		if (actionData.hasKey("dataContainer"))
			key = actionData.getStringOrEmpty("dataContainer");

		DataStore.getInstance().put(key, null, "no");

		List configList = response.getListData("derivedData.paymentCardConfig");
		ParticipantsBuilder builder = new ParticipantsBuilder(configList);
		DataList participants = builder.buildParticipants(paymentCardNumber);
		JsonData resultJson = new JsonData();
		resultJson.putDataList("participants", participants);

		if (!resultJson.isEmpty())
			DataStore.getInstance().put(key, resultJson, "no");

		return true;
	}

	public String getCmd() {
		return actionKey;
	}

	public JsonData getActionData() {
		return actionData;
	}

	public int getActionId() {
		return currentIndex;
	}

	public String getStatus() {
		return status;
	}

	public CcmdActivity getActivity() {
		return activity;
	}

	/**
	 * Returns requestData, the load payload, not the callback data.
	 */
	public JsonData getResultData() {
		return requestData;
	}

	public CcmdActivity getCcmdActivity() {
		return getActivity();
	}

	public JsonData getLoadData() {
		return getResultData();
	}

	public ActionDispatcher getParent() {
		return parent;
	}

	public PageComponent getPage() {
		return page;
	}

	/**
	 * Resolves childPage once: an empty viewId, or one equal to the page's name ignoring case,
	 * gives the page itself; other names are searched among the page's components. A viewId with
	 * other characters, such as a "|~" template, skips the lookup, so the result stays null unless
	 * childPage was set elsewhere. A null result is looked up again on the next call.
	 */
	public PageComponent resolveTargetPage() {
		if (childPage == null && !hasInvalidCharacters(viewId) ) {
			if (!TextUtils.isEmpty(viewId) && this.page != null && this.page.getName().equalsIgnoreCase(viewId)) {
			    this.childPage = this.page;
			} else if (TextUtils.isEmpty(viewId)) {
			    this.childPage = this.page;
			}

			if (!TextUtils.isEmpty(viewId) && this.childPage == null && this.page != null)
				this.childPage = this.page.findComponent(viewId, null);
		}
		return childPage;
	}

	public View getView() {
		return this.view;
	}

	public void initialize(ActionDispatcher parent, PageComponent page, JsonData data, CcmdActivity activity, View view) {
		completedActions.clear();
		this.parent = parent;
		this.activity = activity;
		this.view = view;
		// With null data only parent, activity and view are set; actionKey and actionData stay
		// null.
		if (data == null) {
			return;
		}
		this.actionKey = data.getString("cmd", "");
		if (this.actionKey.length() == 0) {
			// For {"GOTO": {"target": "Home"}} the key is "GOTO" and actionData becomes a copy of
			// {"target": "Home"}; with "cmd" present, the whole action is copied instead.
			this.actionKey = data.getSingleKeyName();
		}
		if (this.actionKey.length() == 0) {
			if (this.parent != null) {
				this.actionKey = this.parent.getCmd();
				this.cmdInherited = true;
			}
		}
		if (data.hasKey("cmd") == true) {
			this.actionData = new JsonData(data.toString());
		} else if(data.getObject(this.actionKey) != null) {
			this.actionData = new JsonData(data.getObject(this.actionKey).toString());
		} else{
			// With no body under the key, the action is recorded to Crashlytics and a stub {"cmd":
			// key} is used below, leaving page unset.
			InvalidActionException exception = new InvalidActionException(MapConverter.toMap(data));

			FirebaseCrashlytics.getInstance().recordException(exception);
		}
		if (this.actionData != null) {
			this.scope = this.actionData.getString("scope", "");
			this.sourceEffect = this.actionData.getString("sourceEffect", "");
			this.targetEffect = this.actionData.getString("targetEffect", "");
			this.page = page;
			String expression = this.actionData.getStringOrEmpty("expression");
			if (expression.length() > 0) {
				this.expressionEvaluator = new ExpressionEvaluator(ContentUtils.resolveWithData(expression, null));
			}
		} else {
			this.actionData = new JsonData("{}");
			this.actionData.putString("cmd", this.actionKey);
		}
		if (this.actionData != null) {
			requestData.putObject("actionsData", actionData);
		}

		this.viewId = this.actionData.getString("target", "");

		// The stack is cleared before the post-API actions are queued, so a re-initialized
		// dispatcher drops earlier follow-ups.
		this.actionStack.clear();

		// Follow-up actions are pushed in reverse, so the first one ends up on top of the stack
		// and they run in list order.
		List actions = DataLoader2.getInstance().getPostApiActions(data);
		if (actions != null && actions.size() > 0) {
			for (int i = actions.size() - 1; i >= 0; i--) {
				this.actionStack.push((JsonData) actions.get(i));
			}
		}
		// Registration comes last, once actionData exists, because setActionId writes the new id
		// into it.
		this.setActionId(ActionRegistry.getInstance().addAction(this));
		this.reportStatus("initialized");
	}

	public void setActionId(int actionId) {
		this.currentIndex = actionId;
		this.actionData.putInt("actionId", this.currentIndex);
	}

	/**
	 * Every status is recorded in TransitionTable under the command key. A success while actions
	 * are queued runs the next one instead: the status is not stored and the parent is not told,
	 * so a sequence finishes only when the last queued action succeeds. A final success or failure
	 * goes to the parent and resumes any registry action waiting on this id.
	 */
	public void reportStatus(String status) {
		TransitionTable.companion.getTable().addTransition(this.actionKey, status);
		if ("success".equalsIgnoreCase(status) && !this.actionStack.empty()) {
			this.dispatchNext(callbackData);
			return;
		}
		this.status = status;
		if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
			ActionDispatcher parent = this.getParent();
			if (parent != null) {
				parent.reportStatus(status);
			}

			int state = ActionRegistry.getInstance().getState(this.getActionId());
			if (state != -1) {
				ActionRegistry.getInstance().getAction(state).completeWith(this.callbackData);
				ActionRegistry.getInstance().removeState(this.getActionId());
			}
		}


	}

	/**
	 * Resumes an action left waiting (see ActionRegistry.setPending): the data is kept as the
	 * callback data and the action runs again with status "continue".
	 */
	public void completeWith(JsonData data) {
		this.callbackData = data;
		reportStatus("continue");
		executeAction(data, new JsonData());
	}

	public void setParent(ActionDispatcher parent) {
		this.parent = parent;
	}
	
	

	/**
	 * Only actions with scope "page" drop their queued follow-ups.
	 */
	public void clearStackForPage() {
		if ("page".equalsIgnoreCase(scope)){
			this.actionStack.clear();
		}
	}

	/**
	 * A pushed action runs before those already queued, on the next success report.
	 */
	public void pushData(JsonData data) {
		this.actionStack.push(data);
	}

	/**
	 * LOGOUT: passes the action data to the activity's logout and writes success without reporting
	 * it.
	 */
	public JsonData logout(JsonData data, JsonData response) {
		this.activity.logout(this.actionData);
		response.putString("status", "success");
		return response;
	}

    /**
     * Event callback registered by linkPaymentCard. When "TxnTokenDataAvailable" fires, it merges
     * the owner's request data into a new object, sets its command to SUBMITPAYMENTCARD and
     * creates it as a child action of the owner.
     */
    class SubmitPaymentCardTask implements EventTask {
        private final ActionDispatcher owner;

        SubmitPaymentCardTask(ActionDispatcher dispatcher) {
            this.owner = dispatcher;
        }

        @Override
        public void onEvent() {
            JsonData requestData = ChildActions.instance.mergeParams(new JsonData(), this.owner.getResultData());
            requestData.putString("cmd", "SUBMITPAYMENTCARD");
            app.action.ActionDispatcher.createChildAction(this.owner, requestData);
        }
    }

    /**
     * Timer tick for scheduleTimedAction. Each run hands responseData to applyResponse and, when
     * the action's "repeat" is true, posts a new task after the same delay. Later ticks read the
     * dispatcher's callbackData, which applyResponse has just set, so the first tick's data
     * carries on unless execute or completeWith replaces it.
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
            // A null action ends the chain without running anything.
            if(action !=null) {
                applyResponse(responseData);
                if (action.getBoolean("repeat") == true) {
                    handler.postDelayed(new RepeatingTask(delay, action, getResponseData(ActionDispatcher.this),handler), delay);
                }
            }
        }
    }
}
