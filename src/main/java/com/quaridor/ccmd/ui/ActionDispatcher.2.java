package com.quaridor.ccmd.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import app.bridge.MapConverter;
import cache.CacheStore;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.exception.InvalidActionException;
import app.action2.ConfigManager;
import app.action2.DataLoader2;
import app.action2.JsonData;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import messages.MessageActions;
import app.account2.DeepLinkHandler;

public class ActionDispatcher {

    /**
     * Log tag is taken from CcmdActivity, so entries from this class appear under the activity's
     * tag.
     */
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private View view;
    private String name = "";
    private UiComponent page;
    private HashMap cache;
    /**
     * Maps an action key to true once that action's load has been issued. Handlers check it so
     * that each load runs at most once per dispatcher instance.
     */
    private Map completedActions = new HashMap<>();
    private CcmdActivity activity;
    private JsonData actionData;
    private String commandName;
    private JsonData requestData = new JsonData();
    private String actionKey;
    /**
     * Pending commands. dispatch inserts GOTO entries at index 0, which is the bottom of a
     * java.util.Stack.
     */
    private Stack actionStack = new Stack<>();
    private JsonData formData;

    private JsonData openDeepLink(JsonData params, JsonData currentResult) {

        // The target may hold placeholders that are filled in on the next line before parsing.
        String strDeepLink = actionData.getStringOrEmpty("target");

        strDeepLink = ContentUtils.resolveWithData(strDeepLink, null);

        Uri uriDeepLink = Uri.parse(strDeepLink);
        String scheme = uriDeepLink.getScheme();


        // Only links using the configured app scheme are opened
        if (scheme.equalsIgnoreCase(ConfigManager.getConfigValue("ccmdScheme"))) {
            if (uriDeepLink.getScheme() != null) {
                DeepLinkHandler.getInstance().handleDeepLink(activity, "", uriDeepLink, null);
            } else {
                InvalidActionException anException = new InvalidActionException(MapConverter.toMap(actionData));
                FirebaseCrashlytics.getInstance().recordException(anException);
            }
        }


        // Success is reported in every case, including when the scheme does not match and nothing
        // is opened.
        currentResult.putString("status", "success");
        return currentResult;
    }

    private JsonData getCategories(JsonData params, JsonData currentResult) {
        // The flag is set as soon as loadData is called, not when the data arrives. A repeat call
        // in the meantime still skips the load.
        if (completedActions.containsKey("GETCATEGORIES") && ((Boolean) completedActions.get("GETCATEGORIES")).booleanValue()) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETCATEGORIES", requestData);
        completedActions.put("GETCATEGORIES", true);
        currentResult.putString("status", "success");
        return currentResult;

    }

    private JsonData reportSuccess(JsonData params, JsonData currentResult) {
        reportStatus("success");
        currentResult.putString("status", "success");
        return currentResult;
    }

    private JsonData getEarnedRewards(JsonData params, JsonData currentResult) {
        if (completedActions.containsKey("GETEARNEDREWARDS") && ((Boolean)completedActions.get("GETEARNEDREWARDS")).booleanValue()) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETEARNEDREWARDS", requestData);
        completedActions.put("GETEARNEDREWARDS", true);
        currentResult.putString("status", "success");
        return currentResult;
    }

    private JsonData verifyEligibility(JsonData params, JsonData currentResult) {
        if (completedActions.containsKey("VERIFYELIGIBILITY") && ((Boolean)completedActions.get("VERIFYELIGIBILITY")).booleanValue()) {
            // A repeat call returns the result untouched, with no status set, unlike the other
            // once-only handlers.
            return currentResult;
        }
        // Validation runs before the formData check, so it happens even when there is no form data
        // to send.
        if (validateForm(view) && formData != null) {
            // requestData is shared across handlers, so formData stays in it for any later load
            // that sends requestData.
            requestData.putObject("formData", formData);
            DataLoader2.Companion.getInstance().loadData(activity, "VERIFYELIGIBILITY", requestData);
            currentResult.putString("status", "success");
        } else {
            currentResult.putString("status", "failed");
        }
        // The flag is set on both outcomes, so after a failed validation this instance will not
        // try again.
        completedActions.put("VERIFYELIGIBILITY", true);
        return currentResult;
    }

    private JsonData getApiSettings(JsonData params, JsonData result) {
        if (completedActions.containsKey("GETAPISETTINGS") && ((Boolean)completedActions.get("GETAPISETTINGS")).booleanValue()) {
            result.putString("status", "success");
            return result;
        }
        DataLoader2.Companion.getInstance().loadData(activity, "GETAPISETTINGS", requestData);
        completedActions.put("GETAPISETTINGS", true);
        result.putString("status", "success");
        return result;
    }

    private JsonData checkLoggedIn(JsonData params, JsonData result){
        // The result depends only on whether location settings could be opened; no login state is
        // read here.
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
     * Sends a fresh request holding only actionData under "actionsData". Anything stored in the
     * shared requestData, such as formData, is not sent.
     */
    private JsonData getCatalog(JsonData currentResult) {
        if (completedActions.containsKey("GETCATALOG") && (Boolean) completedActions.get("GETCATALOG")) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        JsonData requestDataFromCatalog = new JsonData();
        if (actionData != null)
            requestDataFromCatalog.putObject("actionsData", actionData);
        DataLoader2.Companion.getInstance().loadData(activity, "GETCATALOG", requestDataFromCatalog);
        completedActions.put("GETCATALOG", true);
        currentResult.putString("status", "success");
        return currentResult;
    }

    private JsonData verifyTarget(JsonData params, JsonData currentResult){
        // Two failure paths: the target is missing or empty, or the resolved target is empty.
        String strTarget = actionData.getPathString("target");

        if (TextUtils.isEmpty(strTarget)) {
            reportStatus("failed");
            currentResult.putString("status", "failed");
            return currentResult;
        } else {

            // Resolution can still yield an empty string even when the raw target was not empty.
            String strTargetNew = ContentUtils.resolveWithData(strTarget, null);

            if (TextUtils.isEmpty(strTargetNew)) {
                reportStatus("failed");
                currentResult.putString("status", "failed");
                return currentResult;
            }

            // The reported status follows whether navigation to the resolved target started.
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

        // Only an explicit false flag stops dispatch here. Null params or a missing flag fall
        // through to normal handling.
        if (params != null && params.hasKey("isFirstTimePageLoad") && !params.getBoolean("isFirstTimePageLoad")) {
            currentResult.putString("status", "failed");
            return currentResult;
        }


        // The GOTO is queued before the handler runs, so it is queued whatever the handler
        // returns. A pop() would reach it only after every entry already on the stack.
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

        // The match ignores case. For example, "getCatalog" reaches the GETCATALOG case.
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
                return getTransactionsHistory(params, currentResult);
            case "GETLOCATIONSFOREARNEDOFFER":
                return loadEarnedOfferLocations(params, currentResult);
            case "GETLOCATIONSFORINPROGRESSOFFER":
                return loadInProgressOfferLocations(params, currentResult);
            case "GETLOCATIONOFFERS":
                return getLocationOffers(params, currentResult);
            case "GETEARNEDREWARDS":
                return getEarnedRewards(params, currentResult);
            case "GETREWARDSINPROGRESS":
                return getRewardsInProgress(params, currentResult);
            case "GETOFFERSBYCATEGORY":
                return getOffersByCategory(params, currentResult);
            case "GETOFFERSBYRETAILER":
                return getOffersByRetailer(params, currentResult);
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
                return getOfferDetails(params, currentResult);
            case "UPDATEOFFERREQUIREMENTSTATUS":
                return updateOfferRequirementStatus(params, currentResult);
            case "SUBMITPROFILEUPDATE":
                return submitProfileUpdate(params, currentResult);
            case "GETCATEGORIES":
                return getCategories(params, currentResult);
            case "GETRETAILERCARDS":
                return getRetailerCards(params, currentResult);
            case "GETLOYALTYCARDS":
                return loadLoyaltyCards(params, currentResult);
            case "GETUSERPREFERENCES":
                return getUserPreferences(params, currentResult);
            case "SETUSERPREFERENCES":
                return setUserPreferences(params, currentResult);
            case "SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION":
                return setUserPreferencesWithoutEligibilityVerification(params, currentResult);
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
                return selectBindingIndex(currentResult);
            case "GETTRANSACTIONDETAIL":
                return getTransactionDetail(params, currentResult);
            // Both keys share one handler.
            case "SUBMITMEMBERIDSTATUS":
            case "TOGGLEMEMBERIDSTATUS":
                return updateMemberIdStatus(params, currentResult);
            case "SUBMITREWARDCODEACTIVATION":
                return submitRewardCodeActivation(params, currentResult);
            case "ORDERFRCARD":
                return orderFrCard(params, currentResult);
            case "GETPAYMENTTERMS":
                return getPaymentTerms(params, currentResult);
            case "GETRETAILERS":
                return getRetailers(params, currentResult);
            case "GETRETAILERDETAILS":
                return getRetailerDetails(params, currentResult);
            case "GETPERSONALPRICE":
                return getPersonalPrice(params, currentResult);
            case "VALIDATEREWARDCODE":
                return validateRewardCode(params, currentResult);
            case "GETAPISETTINGS":
                return getApiSettings(params, currentResult);
            case "VALIDATEEMAIL":
                return validateEmail(params, currentResult);
            case "VALIDATEPHONE":
                return validatePhone(params, currentResult);
            case "GETSECURITYQUESTIONS":
                return getSecurityQuestions(params, currentResult);
            case "VALIDATESECURITYANSWERS":
                return validateSecurityAnswers(params, currentResult);
            case "GETFROFFERS":
                return getFrOffers(params, currentResult);
            // This key goes to checkFlag, which opens notification settings.
            case "OPENNOTIFICATIONSETTINGS":
                return checkFlag(params, currentResult);
            case "VERIFYELIGIBILITY":
                return verifyEligibility(params, currentResult);
            case "GETJSONFROMURL":
                return getJsonFromUrl(params, currentResult);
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
                return getRetailerRules(params, currentResult);
            case "GETMOREDATA":
                return getMoreData(params, currentResult);
            case "DELETEACCOUNT":
                return deleteAccount(params, currentResult);
            default:
                // A non-empty result means the fallback handled the key, and it is returned as is.
                // An empty result continues to the form and message handling below.
                currentResult = ActionDispatcher2.instance.handleFallback(this, currentResult);
                if (!currentResult.isEmpty()) return currentResult;

            // formData is written into the current requestData before that object is replaced with
            // the one CacheStore returns for this dispatcher.
            if (validateForm(view) && formData != null) {
                requestData.putObject("formData", formData);
                requestData = CacheStore.get(this);
            }
            // While the status is "running", the result of MessageActions replaces requestData.
            if (getStatus().equalsIgnoreCase("running"))
                requestData = MessageActions.dispatch(this);
            // The fallback path returns requestData itself, not currentResult, so callers receive
            // the shared request object.
            return requestData;
        }
    }

    /**
     * Reports and returns "success" only when the notification settings screen was opened.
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
     * Same once-only guard and fresh request as getCatalog, but it loads GETCATALOGREWARDS under
     * its own flag.
     */
    private JsonData getCatalogRewards(JsonData currentResult) {
        if (completedActions.containsKey("GETCATALOGREWARDS") && (Boolean) completedActions.get("GETCATALOGREWARDS")) {
            currentResult.putString("status", "success");
            return currentResult;
        }
        JsonData requestDataFromCatalog = new JsonData();
        if (actionData != null)
            requestDataFromCatalog.putObject("actionsData", actionData);
        DataLoader2.Companion.getInstance().loadData(activity, "GETCATALOGREWARDS", requestDataFromCatalog);
        completedActions.put("GETCATALOGREWARDS", true);
        currentResult.putString("status", "success");
        return currentResult;
    }
}
