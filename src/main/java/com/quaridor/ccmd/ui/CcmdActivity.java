/*
 * Hosts the app's content-driven screens: it loads project content, applies its settings, then
 * shows pages and popups built from cached page definitions as fragments inside one layout. On
 * launch it either loads content already in the DataStore or asks the content service to fetch it;
 * the FETCH_CONTENT_FINISHED broadcast then calls loadInitialPage. That path continues through the
 * settings, the location gate and the remote-config task to a first GOTO or a deep link. After
 * that, navigateToPage, showCustomPopup, showSessionPopup and handleBack change what is shown,
 * using pageHistory, the popup fields and the container visibility as shared state. Form values,
 * permission requests, scanner results and API responses are routed through the same activity.
 */
package com.quaridor.ccmd.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.percentlayout.widget.PercentFrameLayout;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.rocketrewards.R;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.melvero.common.event.EventManager;
import com.melvero.common.module.IPermissionModule;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.member.tasks.MemberSession;
import app.action.ActionDispatcher;
import app.action.ViewHelper;
import app.ui.AnimationUtil;
import app.ui.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.RemoteConfigManager;
import com.quaridor.rocketrewards.databinding.CcmdBinding;
import messages.DeepLinkHelper;
import location.LocationGate;
import app.bridge.ModuleLoader;
import app.fragment.CustomPopupFragment;
import app.fragment.FingerprintDialogFragment;
import app.fragment.PopupDialogFragment;
import startup.AppStarter;
import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.CacheManager;
import app.action2.ContentCache;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.PageNumberStore;
import app.action2.VariableStore;
import app.network.okhttp.TaskRunner;
import app.account2.AccountService;
import app.account2.AnalyticsTracker;
import app.account2.BiometricLoginHelper;
import app.account2.DeepLinkHandler;
import app.account2.EventBus;
import app.ui2.ColorValue;
import app.ui2.DebugLog;
import app.ui2.FieldDefinition;

/**
 * Pages and popups are shown by swapping fragments into the ccmd_page_root, ccmd_custom_popup_root
 * and ccmd_session_popup_root views of the bound layout, so binding must be set before most
 * methods run.
 */
public class CcmdActivity extends BaseActivity implements PageFragment.Listener
{
    private static final String TAG = "CcmdActivity";
    /**
     * Set in onCreate before anything else, so other classes can reach the activity that is
     * currently running.
     */
    public static CcmdActivity instance;
    private PageFragment pageFragment;
    private CustomPopupFragment popupFragment;
    private CustomPopupFragment sessionPopupFragment;
    /**
     * Holds the key name until applySettings replaces it with the configured retailer id.
     */
    private String retailerId = "retailerId";
    /**
     * Replaced by applySettings with loggedOutDefaultPage, which may be empty if the settings lack
     * that key.
     */
    public String loginPage = "Login";
    private String homePage = "HomeRewards";
    /**
     * Name of the page last reported through setCurrentPage; handleBack and the scanner results
     * use it to find the page on screen.
     */
    private String currentPage = "";
    /**
     * Non-empty while a custom popup is shown; the barcode result uses it to look up the popup
     * page instead of the base page.
     */
    private String popupPageName = "";
    private String sessionPopupPageName = "";
    /**
     * These three fields start out holding settings keys; applySettings replaces each with the
     * message text that the settings give under that key.
     */
    private String locationsAccessGrantedMessage = "locationsAccessAlreadyGrantedMessage";
    private String locationsAccessDisabledMessage = "locationsAccessDisabledMessage";
    private String locationSettingsOffMessage = "locationSettingsTurnedOffMessage";
    /**
     * Incremented before each use, so the first permission request gets code 1001 and each later
     * request gets a new one.
     */
    private int requestCodeCounter = 1000;
    /**
     * Maps a request code to a three-item list of permission, component and action data;
     * onRequestPermissionsResult reads it back by index in that order.
     */
    private java.util.HashMap pendingPermissionRequests = new java.util.HashMap();
    /**
     * Page names in the order they were shown; navigateToPage pushes and handleBack pops two at a
     * time.
     */
    private java.util.Stack pageHistory = new java.util.Stack();
    /**
     * Root component of the page last navigated to; onPause reads form values from it and onResume
     * writes them back.
     */
    private PageComponent currentPageFragment = null;
    private boolean popupShowing = false;
    private Timer timer;
    private Handler uiHandler;
    private Handler mainHandler;
    public CcmdBinding binding;
    public Uri deepLinkUri;
    /**
     * Handles DATA_LOAD_FINISHED. With both response and action data, the action is marked success
     * when the response succeeded or errors are suppressed; on failure it is marked failed and an
     * error popup is shown. A response that is neither success nor failure is marked failed and
     * only logged. If either extra is missing or empty, a generic error popup is shown unless
     * suppressError is set.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ApiResponse apiResponse = null;
            JsonData actionObject = null;

            if (!TextUtils.isEmpty(intent.getStringExtra("responseData"))){
                apiResponse = new ApiResponse(intent.getStringExtra("responseData"));
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("actionData"))){
                actionObject = new JsonData(intent.getStringExtra("actionData"));
            }

            boolean suppressError = intent.getBooleanExtra("suppressError", false);

            if (apiResponse != null && actionObject != null) {
                DebugLog.logInfo("PageFragment", "actionData = " + actionObject.toString());
                DebugLog.logInfo("PageFragment", "responseData = " + apiResponse.toString());
                if (apiResponse.isSuccess() || suppressError) {
                    ActionDispatcher.updateActionStatus(actionObject, "success");
                } else if (apiResponse.isFailure() && !suppressError) {
                    ActionDispatcher.updateActionStatus(actionObject, "failed");
                    showErrorPopup(apiResponse, suppressError);
                } else {
                    ActionDispatcher.updateActionStatus(actionObject, "failed");
                    DebugLog.logError(TAG, "Api Response Data is null : " + actionObject.toString());
                }
            } else {
                showErrorPopup(null, suppressError);
            }
        }
    };
    /**
     * Handles DATA_CHANGED by telling the VariableStore that all variables of the named data
     * container were removed; this runs on the UI thread so views bound to those variables update
     * there.
     */
    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context paramContext, Intent paramIntent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String str = paramIntent.getStringExtra("dataContainer");
                    DebugLog.logInfo("PageFragment", "dataChangedReceiver = " + str);
                    VariableStore.getInstance().notifyRemovedAll(str);
                }
            });
        }
    };
    /**
     * Handles FETCH_CONTENT_FINISHED. LAUNCH_DATA defaults to an empty object, so a missing extra
     * reads as no launch page. For example, an unchanged fetch started by loadContent still
     * carries launchPageName and so proceeds to loadInitialPage.
     */
    private BroadcastReceiver contentFetchedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JsonData launch_data = new JsonData("{}");
            if (intent.hasExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA")) {
                launch_data = new JsonData(intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"));
            }
            // Without changed project data, only continue when there is somewhere to go
            if (!intent.getBooleanExtra("projectDataChanged", false)) {
                Uri uri = deepLinkUri;
                if ((uri == null || TextUtils.isEmpty(uri.toString())) && TextUtils.isEmpty(launch_data.getStringOrEmpty("launchPageName"))) {
                    return;
                }
            }
            loadInitialPage();
        }
    };
    /**
     * Builds the launch intent. A non-empty launchDeepLinkUri becomes the ccmdDeepLinkUri extra
     * that onCreate reads, and the NEW_TASK and CLEAR_TASK flags start the activity in a fresh
     * task. notificationSyncAction is passed as a JSON string for getNotificationSyncAction to
     * parse.
     */
    public static Intent createIntent(Context context, JsonData json_data) {
        Intent intent = new Intent(context, CcmdActivity.class);
        if (json_data != null) {
            String launch_deep_link_uri = json_data.getStringOrEmpty("launchDeepLinkUri");
            if (!TextUtils.isEmpty(launch_deep_link_uri)) {
                Uri uri = Uri.parse(launch_deep_link_uri);
                intent.putExtra("ccmdDeepLinkUri", uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            JsonData condition = json_data.getObject("notificationSyncAction");
            if (condition != null) {
                intent.putExtra("notificationSyncAction", condition.toString());
            }
        }
        return intent;
    }

    private CcmdActivity getSelf() {
        return this;
    }

    /**
     * These static accessors let other classes in the package reach private members of a given
     * activity instance.
     */
    static void hideKeyboardOf(CcmdActivity activity) {
        activity.hideKeyboard();
    }

    static String getPopupPageName(CcmdActivity activity) {
        return activity.popupPageName;
    }

    static void setPopupPageName(CcmdActivity activity, String popup_page_name) {
        activity.popupPageName = popup_page_name;
    }

    static CcmdActivity getActivity(CcmdActivity activity) {
        return activity.getSelf();
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
        }
    }

    /**
     * Settings come from the "settings" object of the given data, or else from the static-content
     * expression; a null result becomes an empty object, so every lookup below falls back to its
     * default. The settings are stored with version info added, the bootstrap settings are
     * applied, and an action is dispatched to load the API error suppression data that
     * showErrorPopup later reads.
     */
    private void applySettings(JsonData json_data) {
        JsonData settings_data = json_data.hasKey("settings") ? json_data.getObject("settings") : ViewHelper.parsePageItems("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        if (settings_data == null) {
            settings_data = new JsonData();
        }
        settings_data.putObject("versionInfo", ContentUtils.buildBaseParams(this));

        DataStore.getInstance().put("SettingsData", settings_data,"persist");
        AppBootstrap.BootstrapUtils.applySettings(json_data);

        JsonData suppressionAction = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
        ActionDispatcher.dispatchAction(suppressionAction);

        // The spinner color is applied only when the key is present; the default passed here is
        // used only if the stored value cannot be read.
        if(settings_data.hasKey("loadingIndicatorSpinnerColor")) {
            ColorValue spinner_color = settings_data.getOptionalValue("loadingIndicatorSpinnerColor", "#80666666");
            this.binding.loadingView.getBackground().setColorFilter(spinner_color.getValue(), PorterDuff.Mode.DST_ATOP);
        }

        this.loginPage = settings_data.getStringOrEmpty("loggedOutDefaultPage");

        this.homePage = settings_data.getStringOrEmpty("loggedInDefaultPage");

        // Each message keeps its English default when the settings lack the key; navigateToPage
        // hands these to every new PageFragment.
        this.locationsAccessGrantedMessage = settings_data.getString("locationsAccessAlreadyGrantedMessage", "You have already granted location access");

        this.locationsAccessDisabledMessage = settings_data.getString("locationsAccessDisabledMessage", "Please allow location access");

        this.locationSettingsOffMessage = settings_data.getString("locationSettingsTurnedOffMessage", "Please turn on your locations");

        // A configured retailerId takes precedence; the settings value is used only when the
        // config value is empty. The chosen id is then stored as persisted RetailerData.
        this.retailerId = ConfigManager.getConfigValue("retailerId");
        if (TextUtils.isEmpty(this.retailerId)) {
            this.retailerId = settings_data.getStringOrEmpty("retailerId");
        }
        JsonData retailer_data = new JsonData("{}");
        retailer_data.putString("retailerId", this.retailerId);
        DataStore.getInstance().put("RetailerData", retailer_data, "persist");
    }

    private void onSettingsLoaded(JsonData json_data) {
        applySettings(json_data);
    }

    /**
     * With project data present, settings are applied before navigation so loginPage and homePage
     * are filled in first. Without it, the indicator is hidden and an error popup is built from an
     * empty response.
     */
    private void loadInitialPage() {
        JsonData project_data = DataStore.getInstance().getProjectData(null);
        if (!project_data.isEmpty()) {
            onSettingsLoaded(project_data);
            hideLoadingIndicator();
            fetchLocationThenNavigate(this.deepLinkUri);
            return;
        }
        hideLoadingIndicator();
        showErrorPopup(new ApiResponse("{}"), false);
    }

    /**
     * The URI is stored with the LocationGate before waiting, and navigation happens only after
     * the remote-config init task completes, since the force-update check below reads remote
     * config.
     */
    private void fetchLocationThenNavigate(Uri uri) {
        LocationGate.storeUri(uri);
        RemoteConfigManager.getInitTask().addOnCompleteListener(task -> onLocationCheckComplete(uri, task));
    }

    /**
     * The force-update page is presented only when it is in the content cache and remote config
     * requires it. A logged-out user always proceeds; a logged-in one proceeds only when the
     * LocationGate allows it. Navigation is posted to the UI handler so it runs as a separate
     * main-looper message.
     */
    private void onLocationCheckComplete(Uri uri, Task task) {

        boolean is_force_update_presented = ContentCache.getInstance().hasPage("ForceUpdate") && RemoteConfigManager.isForceUpdateRequired();
        if (!ViewHelper.hasCredentials() || LocationGate.shouldProceed(uri, is_force_update_presented))
            getUiHandler().post(() ->

                    navigateToInitialTarget(is_force_update_presented, uri)
                    );
    }

    /**
     * The fallback target is homePage when credentials exist and loginPage otherwise. Force update
     * or a missing or empty URI leads to a plain GOTO, with ForceUpdate winning over the fallback;
     * any other URI goes to the deep-link handler with the fallback and the notification sync
     * action. The AppLaunch trace is stopped in both cases.
     */
    private void navigateToInitialTarget(boolean is_force_update_presented, Uri uri) {
        String nav_target = "";
        if (ViewHelper.hasCredentials()) {
            nav_target = this.homePage;
        } else {
            nav_target = this.loginPage;
        }

        if (is_force_update_presented || uri == null || TextUtils.isEmpty(uri.toString())) {
            JsonData goto_action = new JsonData("{}");
            goto_action.putString("cmd", "GOTO");
            goto_action.putString("target", is_force_update_presented ? "ForceUpdate" : nav_target);
            navigateToPage(goto_action, "");
        } else {
            DeepLinkHandler.getInstance().handleDeepLink(getSelf(), nav_target, uri, getNotificationSyncAction());
        }
        ((CcmdApplication) getApplication()).stopTrace("AppLaunch");
    }

    /**
     * Writes the card number, expiry month and expiry year into StrippedFormData, the same record
     * that onPause fills and onResume reads back into the fields.
     */
    private void populateCardFields(CreditCard creditCard) {
        JsonData table_data = DataStore.getInstance().getData("StrippedFormData");
        table_data.putString("CardNumberInput", creditCard.cardNumber);
        table_data = DataStore.getInstance().getData("StrippedFormData");
        table_data.putInt("ExpirationMonthInput", creditCard.expiryMonth);
        table_data = DataStore.getInstance().getData("StrippedFormData");
        table_data.putInt("ExpirationYearInput", creditCard.expiryYear);
    }

    /**
     * Walks the component tree depth first and adds one entry per input, keyed by component name.
     * Text fields pass through their FieldDefinition format when one is set; date inputs are
     * stored as typed; images and switches store their selected flag. Each field is reset after it
     * is read. Other component types are skipped, and a null item returns values unchanged. For
     * example, a container holding a text field "Email" and a switch "Agree" yields {"Email":
     * text, "Agree": true or false}.
     */
    private JsonData collectFormValues(PageComponent item, JsonData values) {
        if (item == null) {
            return values;
        }
        if (item.isContainer()) {
            for (Object sub_child : ((ContainerElement) item).getChildren()) {
                collectFormValues((PageComponent) sub_child, values);
            }
        } else if (item instanceof TextFieldComponent) {
            String val = ((TextFieldComponent) item).getTextValue();
            String formatted = val;
            FieldDefinition field_def = ((TextFieldComponent) item).format;
            if (field_def != null) {
                formatted = field_def.formatValue(formatted);
            }
            values.putString(item.name, formatted);
            item.onReset();
        }else if(item instanceof DateInputElement) {
            String val = ((DateInputElement) item).getTextValue();
            String formatted = val;
            values.putString(item.name, formatted);
            item.onReset();
        }else if (item instanceof ImageElement) {
            values.putBoolean(item.name, ((ImageElement) item).selected);
            item.onReset();
        } else if (item instanceof SwitchWidget) {
            values.putBoolean(item.name, ((SwitchWidget) item).selected);
            item.onReset();
        }
        return values;
    }

    /**
     * Mirror of collectFormValues: hands each input a {"value": ...} params object taken from
     * values by its name. Nothing happens for null or empty values, which is what a first onResume
     * sees before any onPause has stored form data.
     */
    private void setFieldValues(PageComponent item, JsonData values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (item == null) {
            return;
        }
        if (item.isContainer()) {
            for (Object sub_child : ((ContainerElement) item).getChildren()) {
                setFieldValues((PageComponent) sub_child, values);
            }
        } else if (item instanceof TextFieldComponent) {
            JsonData field_params = new JsonData();
            field_params.putString("value", values.getStringOrEmpty(item.name));
            item.onParamsChanged(field_params);
        }
        else if(item instanceof DateInputElement) {
            JsonData field_params = new JsonData();
            field_params.putString("value", values.getStringOrEmpty(item.name));
            item.onParamsChanged(field_params);
        }
        else if (item instanceof ImageElement) {
            JsonData field_params = new JsonData();
            field_params.putBoolean("value", values.getBoolean(item.name));
            item.onParamsChanged(field_params);
        } else if (item instanceof SwitchWidget) {
            JsonData field_params = new JsonData();
            field_params.putBoolean("value", values.getBoolean(item.name));
            item.onParamsChanged(field_params);
        }
    }

    private void navigateTo(JsonData json_data) {
        navigateToPage(json_data, "");
    }

    /**
     * Each module is asked whether the request code is its own; only then is it given the result
     * and the flag set, which keeps onRequestPermissionsResult from also handling the result
     * through pendingPermissionRequests.
     */
    private void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, AtomicBoolean flag, IPermissionModule module) {

        if (!module.isThisPermissionResult(requestCode)) {
            return;
        }
        module.onThisPermissionResult(this, requestCode, permissions, grantResults);
        flag.set(true);
    }

    private void notifyResume(IPermissionModule paramIPermissionModule) {
        paramIPermissionModule.onCcmdActivityResume(this);
    }

    private void notifyStart(IPermissionModule paramIPermissionModule) {
        paramIPermissionModule.onCcmdActivityStart(this);
    }

    /**
     * Shows a page as the main fragment. The second parameter is only compared with
     * "withPreviousState", while the animations come from the sourceEffect and targetEffect keys
     * of json_data. Targets starting with "|~" are resolved as content expressions first. When
     * logged in with deferred deep-link data stored, that link is resumed instead and the
     * requested target is ignored.
     */
    public void navigateToPage(JsonData json_data, String soruce_effect) {
        AnalyticsTracker.companion.getInstance().clearTrackedViews();
        String target = json_data.getStringOrEmpty("target");
        if (target.startsWith("|~")) {
            target = ContentUtils.resolve(target);
        }

        String source_effect = json_data.getStringOrEmpty("sourceEffect");
        String target_effect = json_data.getStringOrEmpty("targetEffect");

        if (ViewHelper.hasCredentials() && DataStore.getInstance().getData("Internal_DeferredDeepLinkData") != null) {
            String nav_target = ViewHelper.hasCredentials() ? this.homePage : this.loginPage;
            DeepLinkHandler.getInstance().resumeDeferredDeepLink(getSelf(), nav_target, source_effect, target_effect);
            return;
        }

        // Blocks the calling thread until the content cache counts pagesReady down; an interrupt
        // is only logged, and rendering then continues.
        CountDownLatch pages_ready = ContentCache.getInstance().pagesReady;
        if (pages_ready.getCount() > 0) {
            DebugLog.logDebug(TAG, "wait to build pages");
            try {
                pages_ready.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DebugLog.logDebug(TAG, "pages built, continue to render " + target);
        }

        // An empty target, or one the content cache has no page for, leaves the screen unchanged.
        if(!TextUtils.isEmpty(target)){
            PageComponent target_page = ContentCache.getInstance().getPage(target, json_data, this);
            if (target_page != null) {
                EventBus.getInstance().track(target_page.analyticsTag, EventBus.EventType.SCREEN_VIEW, target, this);

                if (isPageVisible(target_page,false)) {
                    this.binding.pageContainer.setVisibility(View.VISIBLE);
                    this.binding.popupContainer.setVisibility(View.GONE);

                    hideKeyboard();
                    this.pageFragment = PageFragment.newInstance(json_data.toString());
                    // handleBack passes "withPreviousState" so the recreated fragment can restore
                    // what it showed before.
                    if (soruce_effect.equalsIgnoreCase("withPreviousState")) {
                        this.pageFragment.getArguments().putString("withPreviousState", "true");
                    }
                    FragmentManager fragment_manager = getSupportFragmentManager();
                    this.pageFragment.getArguments().putString("locationsAccessAlreadyGrantedMessage", this.locationsAccessGrantedMessage);
                    this.pageFragment.getArguments().putString("locationsAccessDisabledMessage", this.locationsAccessDisabledMessage);
                    this.pageFragment.getArguments().putString("locationSettingsTurnedOffMessage", this.locationSettingsOffMessage);
                    // If the activity is finishing, no transaction is committed and the history,
                    // popup flag and current page stay as they were.
                    if (!isFinishing()) {
                        FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
                        // Enter animation from targetEffect, exit from sourceEffect; 0 disables
                        // the pop animations.
                        fragment_transaction.setCustomAnimations(AnimationUtil.animationResId(target_effect), AnimationUtil.animationResId(source_effect),0,0);

                        fragment_transaction.replace(R.id.ccmd_page_root, this.pageFragment);
                        // The target is pushed before commit, so history holds the resolved page
                        // name even when the transaction runs later.
                        this.pageHistory.push(target);
                        fragment_transaction.commit();
                        this.popupShowing = false;
                        this.currentPageFragment = target_page;
                    }

                }
                // A page the member may not see is not shown, so the GOTO must not hold the lock.
                else app.ui2.TransitionTable.companion.getTable().addTransition("GOTOINPROGRESS", "success");
            }
        }
    }

    /**
     * Three cases by biometric state and mode: with the feature turned off in verify mode while
     * SystemData still has biometric login enabled, the stored login is cleared; with all info
     * available in verify mode, the verify dialog is shown; with login info not yet persisted in
     * acquire mode, the acquire dialog is shown. Any other combination does nothing.
     */
    public void showFingerprintPrompt(JsonData json_data, String mode) {
        if(BiometricStateManager.getInstance().getState().equals("biometricAuthenticationFeatureTurnedOff") && mode.equals("verifyMode") && DataStore.getInstance().getData("SystemData").getBoolean("biometricAuthenticationEnabled")) {
            BiometricLoginHelper.clearStoredLogin();
        }else if(BiometricStateManager.getInstance().getState().equals("allInfoAvailable") && mode.equals("verifyMode")){
            FingerprintDialogFragment.newInstance(json_data, mode).show(getSupportFragmentManager(), "showFingerprintPopupForVerify");
        }
        else if(BiometricStateManager.getInstance().getState().equals("loginInfoNotPersisted") && mode.equals("acquireMode")) {
            FingerprintDialogFragment.newInstance(json_data, mode).show(getSupportFragmentManager(), "showFingerprintPopupForAcquire");
        }
    }

    /**
     * The pending entry is stored even when the permission is already held. A return of false
     * means the system dialog was requested and the action will run from
     * onRequestPermissionsResult if granted; true means the caller already has the permission.
     * checkSelfPermission returns 0 for PERMISSION_GRANTED.
     */
    public boolean requestPermission(String permission, PageComponent component, JsonData json_data) {
        this.requestCodeCounter ++;
        java.util.ArrayList <Object> pending_request_data = new java.util.ArrayList<>();
        pending_request_data.add(permission);
        pending_request_data.add(component);
        pending_request_data.add(json_data);
        this.pendingPermissionRequests.put(Integer.valueOf(this.requestCodeCounter), pending_request_data);
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, this.requestCodeCounter);
            return false;
        }
        return true;
    }

    /**
     * Request code 2002 is matched in onActivityResult to read the Barcode extra.
     */
    public void startBarcodeScanner() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        startActivityForResult(intent, 2002);
    }

    /**
     * Request code 2001 is matched in onActivityResult to read the scanned card. Expiry is scanned
     * but not required, and no CVV, postal code or cardholder name is asked for.
     */
    public void startCardScanner() {
        Intent card_intent = new Intent(this, CardIOActivity.class);
        card_intent.putExtra("io.card.payment.scanExpiry", true);
        card_intent.putExtra("io.card.payment.requireExpiry", false);
        card_intent.putExtra("io.card.payment.requireCVV", false);
        card_intent.putExtra("io.card.payment.requirePostalCode", false);
        card_intent.putExtra("io.card.payment.restrictPostalCodeToNumericOnly", false);
        card_intent.putExtra("io.card.payment.requireCardholderName", false);
        card_intent.putExtra("io.card.payment.suppressManual", true);
        card_intent.putExtra("io.card.payment.useCardIOLogo", true);
        card_intent.putExtra("io.card.payment.guideColor", -65536);
        startActivityForResult(card_intent, 2001);
    }

    /**
     * Records the page in the session data as {"currentPage": {"value": name}}, which
     * getCurrentPageName reads back; an absent or empty session record is replaced with a new one.
     */
    public void setCurrentPage(String page_name) {
        this.currentPage = page_name;
        JsonData table_data = DataStore.getInstance().getData("Internal_SessionData");
        if (table_data == null || table_data.isEmpty()) {
            table_data = new JsonData();
        }
        JsonData current_page_data = new JsonData();
        current_page_data.putString("value", this.currentPage);
        table_data.putObject("currentPage", current_page_data);
        DataStore.getInstance().put("Internal_SessionData", table_data, "no");
    }

    /**
     * Climbs from the tapped view through its parents until it finds one tagged with a
     * selected-cursor variable name and passes that name to the VariableStore. The search stops
     * with no effect at a view without a parent or on reaching a page or popup root; the root is
     * reached by the climb but is not itself checked for the tag. For example, a tapped view two
     * levels below a tagged layout triggers on the second step.
     */
    public void handleCursorTap(PageComponent item, View cursor) {
        String var_name = null;
        do {
            var_name = (String) cursor.getTag(R.id.selected_cursor_tag);
            if (!TextUtils.isEmpty(var_name)) {
                VariableStore.getInstance().parseCounter(var_name);
                return;
            }
            cursor = (View) cursor.getParent();
            if (cursor == null) {
                return;
            }
        } while (!(cursor.getId() == R.id.ccmd_page_root || cursor.getId() == R.id.ccmd_custom_popup_root || cursor.getId() == R.id.ccmd_session_popup_root));
    }

    /**
     * Pages marked loggedOutRequired show only without credentials; loggedOutAllowed pages show
     * either way; any other page needs credentials.
     */
    public boolean isPageVisible(PageComponent component, boolean show_popup) {

        if (component.loggedOutRequired) {
            return ViewHelper.hasCredentials() ? false : true;
        }

        if (component.loggedOutAllowed) {
            return true;
        }
        return ViewHelper.hasCredentials() ? true : false;
    }

    /**
     * A response-based error is built with the stored AppApiErrorSuppressionData; with no
     * response, a generic title and message are shown.
     */
    public void showErrorPopup(ApiResponse api_response, boolean suppress_error) {
        if (suppress_error) {
            return;
        }
        try {
            if (api_response != null) {
                showSystemPopup(api_response.buildError(DataStore.getInstance().getData("AppApiErrorSuppressionData")));
            } else {
                JSONObject network_error_data = new JSONObject();
                network_error_data.put("title", "Error");
                network_error_data.put("message", "system Error");
                showSystemPopup(new JsonData(network_error_data));
            }
        } catch (JSONException e) {
            DebugLog.logError(TAG, "JSONException - showErrorSystemPopup : " + e.getMessage());
        }
    }


    /**
     * Delays the loading indicator by 250 ms; hideLoadingIndicator removes the pending runnable,
     * so a load that ends sooner never shows it.
     */
    public void scheduleLoadingIndicator() {
        if (this.binding == null) {
            return;
        }
        getUiHandler().postDelayed(this.loadingRunnable, 250);

    }

    /**
     * Created with the activity and the same instance is posted and removed, which is what lets
     * removeCallbacks cancel it.
     */
    private final Runnable loadingRunnable = new StartProgressAnimations(this);

    public void showRequiredFieldError() {

        JSONObject error_data = new JSONObject();
        try {
            error_data.put("title", "Error");
            error_data.put("message", "Required Field Missing.");
            showSystemPopup(new JsonData(error_data));
        } catch (JSONException e) {

        }
    }

    /**
     * Offered only while the login is not yet persisted; Yes starts the acquire flow and No clears
     * the temporary login form data kept for it.
     */
    public void showFingerprintDialog() {
        if (BiometricStateManager.getInstance().getState().equals("loginInfoNotPersisted")) {
            new AlertDialog.Builder(getSelf())
                    .setTitle("Fingerprint Login")
                    .setMessage("Do you want to Login using fingerprint going forward?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showFingerprintPrompt(null, "acquireMode");
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DataStore.getInstance().put("Internal_Login_FormData_TEMP", null,"secure");
                        }
                    }).create().show();
        }
    }

    public boolean clearPageHistory() {
        this.pageHistory.clear();
        return true;
    }

    /**
     * Both popup fragments are removed and their names reset; the popup container is hidden on the
     * UI thread because callers such as logout may run elsewhere.
     */
    public void clearPopups() {
        this.popupPageName = "";
        if (this.popupFragment != null) {
            FragmentManager fragment_manager = getSupportFragmentManager();
            FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
            fragment_transaction.remove(this.popupFragment);
            fragment_transaction.commit();
            this.popupFragment = null;
        }
        this.sessionPopupPageName = "";
        if (this.sessionPopupFragment != null) {
            FragmentManager fragment_manager = getSupportFragmentManager();
            FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
            fragment_transaction.remove(this.sessionPopupFragment);
            fragment_transaction.commit();
            this.sessionPopupFragment = null;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                binding.popupContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Searches the popup first when it is on screen, otherwise the page, then falls back to the
     * popup so a tag present only there is still found.
     */
    protected View findViewByTag(String tag) {
        View view;
        if (this.binding.popupContainer.isShown()) {
            view = this.binding.popupContainer.findViewWithTag(tag);
        } else {
            view = this.binding.pageContainer.findViewWithTag(tag);
        }
        if (view == null) {
            view = this.binding.popupContainer.findViewWithTag(tag);
        }
        return view;
    }

    /**
     * Returns the child manager of whichever fragment is on top: the custom popup when its
     * container is visible, the page when the popup container is hidden and the page is visible,
     * otherwise the activity's own manager.
     */
    public FragmentManager getCurrentFragmentManager() {
        FragmentManager fragment_manager = getSupportFragmentManager();
        if (this.binding.popupContainer.getVisibility() == View.VISIBLE && this.popupFragment != null && this.popupFragment.isVisible()) {
            return this.popupFragment.getChildFragmentManager();
        }
        if ((this.binding.popupContainer.getVisibility() == View.GONE || this.binding.popupContainer.getVisibility() == View.INVISIBLE) &&
                this.binding.pageContainer.getVisibility() == View.VISIBLE && this.pageFragment != null && this.pageFragment.isVisible()) {
            fragment_manager = pageFragment.getChildFragmentManager();
        }
        return fragment_manager;
    }

    public String getCurrentPageName() {
        return DataStore.getInstance().getSessionValue("currentPage");
    }

    public String getLocationSettingsOffMessage() {
        return this.locationSettingsOffMessage;
    }

    /**
     * Reads the extra put there by createIntent; onNewIntent calls setIntent, so this reflects the
     * latest intent. An absent or empty extra gives null.
     */
    public JsonData getNotificationSyncAction() {
        if (getIntent().hasExtra("notificationSyncAction")) {
            String buf = getIntent().getStringExtra("notificationSyncAction");
            if (TextUtils.isEmpty(buf))
                return null;
            return new JsonData(buf);
        }
        return null;
    }

    /**
     * Created on first use and bound to the main looper, so posted work runs on the UI thread
     * whichever thread posts it.
     */
    public Handler getMainHandler() {
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        return this.mainHandler;
    }

    public Timer getTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
        }
        return this.timer;
    }

    /**
     * A second main-looper handler; scheduleLoadingIndicator posts to it and hideLoadingIndicator
     * removes from it, so removal affects only its own messages.
     */
    public Handler getUiHandler() {
        if (this.uiHandler == null) {
            this.uiHandler = new Handler(Looper.getMainLooper());
        }
        return this.uiHandler;
    }

    /**
     * Back handling in order: a tagged WebView that can go back does so; with no popup on screen,
     * page history is used; otherwise popups are closed. The event is fired and true returned in
     * every path except the WebView one. With history [A, B, C], C is popped, B is popped and then
     * shown again, which pushes it back, leaving [A, B]. If the popped page equals currentPage,
     * nothing is shown and history stays one shorter.
     */
    public boolean handleBack(JsonData json_data) {
        if (json_data != null && json_data.hasKey("target")) {
            View web_view = findViewByTag(json_data.getStringOrEmpty("target"));
            if (web_view != null && WebView.class.isInstance(web_view)) {
                WebView web_view_element = (WebView) web_view;
                if (web_view_element.canGoBack()) {
                    web_view_element.goBack();
                    return true;
                }
            }
        }
        if ((this.popupFragment == null || this.binding.popupContainer.getVisibility() != View.VISIBLE) && this.sessionPopupFragment == null) {
            PageComponent.clearCachedPrefix(this.currentPage);
            // With one page or fewer left there is nowhere to go back to, so the activity
            // finishes.
            if (this.pageHistory.size() <= 1) {
                finish();
            } else {
                this.pageHistory.pop();
                if (pageHistory.size() > 0) {
                    String target_page = this.pageHistory.pop().toString();
                    if (!target_page.equalsIgnoreCase(this.currentPage)) {
                        // The old fragment is removed allowing state loss so the removal still
                        // proceeds if state has already been saved.
                        if (pageFragment != null)
                            getSupportFragmentManager().beginTransaction().remove(pageFragment).commitAllowingStateLoss();
                        JsonData goto_action = new JsonData("{\"cmd\":\"Goto\"}");
                        goto_action.putString("target", target_page);
                        navigateToPage(goto_action, "withPreviousState");
                    }
                } else
                    finish();
            }
        } else {
            clearPopups();
        }
        EventManager.executeEvent("BackEvent");
        return true;
    }

    /**
     * The closing runs on the UI thread; the call returns true at once without waiting for it.
     */
    public boolean closeCustomPopup(JsonData json_data) {
        runOnUiThread(new ClosePopupRunnable(this,json_data));
        return true;

    }
    /**
     * Clears popups, modules, persisted data, the member session and any pending LocationGate URI,
     * then shows the login page or the target given in json_data. History is cleared and network
     * tasks cancelled before the navigation, which is posted to the UI thread.
     */
    public boolean logout(JsonData json_data) {
        clearPopups();
        ModuleLoader.Companion.clearModulesOnLogout();
        DataStore.getInstance().clearPersistedData();
        MemberSession.Companion.clearSessionData();
        EventManager.executeEvent("LogoutEvent");
        String target = loginPage;

        if(LocationGate.hasPendingUri()) LocationGate.clearPendingUri(this);
        if ((json_data != null) && (!json_data.isEmpty())) {
            if (json_data.hasKey("target")) {
                target = json_data.getStringOrEmpty("target");
            }
        }
        clearPageHistory();
        TaskRunner.cancelAll();
        final JsonData goto_action = new JsonData("{}");
        goto_action.putString("target", target);
        goto_action.putString("cmd", "");
        runOnUiThread(() ->navigateTo(goto_action));

        return true;
    }

    /**
     * Loads straight away when project data exists; otherwise fetches remote content with
     * launchPageName set, so contentFetchedReceiver proceeds even if the project data did not
     * change.
     */
    public void loadContent() {
        if(DataStore.getInstance().getProjectData(null) != null && !DataStore.getInstance().getProjectData(null).isEmpty()){
            loadInitialPage();
        }else{
            scheduleLoadingIndicator();
            String nav_target = ViewHelper.hasCredentials() ? this.homePage : this.loginPage;
            JsonData action_data = new JsonData("{}");
            action_data.putString("launchPageName", nav_target);

            ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", action_data);
        }
    }

    /**
     * Shows a page as an overlay popup above the main page. Pages marked oneTimeContent are
     * recorded in OneTimeContentData with the app version name and refused with false on any later
     * call. Returns false when the page is missing, not visible to the member, or binding is null.
     */
    public boolean showCustomPopup(JsonData json_data) {
        String target = "";
        AnalyticsTracker.companion.getInstance().clearTrackedViews();
        target = json_data.getStringOrEmpty("target");

        if (target.startsWith("|~")) {
            target = ContentUtils.resolve(target);
        }

        PageComponent target_page = ContentCache.getInstance().getPage(target, json_data, this);
        if (target_page != null) {

            EventBus.getInstance().track(target_page.analyticsTag, EventBus.EventType.CUSTOM_POPUP_VIEW, json_data.getStringOrEmpty("target"), this);

            if(target_page.oneTimeContent) {

                JsonData one_time_store = DataStore.getInstance().getData("OneTimeContentData");
                if(one_time_store == null) {
                    one_time_store = new JsonData();
                }

                // The record is keyed by resolved page name, so two targets that resolve to the
                // same page share one entry.
                if(one_time_store.hasKey(target)) {

                    return false;
                }
                else {
                    one_time_store.putString(target,getResources().getString(R.string.version_name_string));
                    DataStore.getInstance().put("OneTimeContentData",one_time_store,"persist");
                }

            }

            if (isPageVisible(target_page,true)) {
                if (this.binding != null) {
                    this.binding.pageContainer.setVisibility(View.VISIBLE);
                    this.binding.popupContainer.setVisibility(View.VISIBLE);

                    this.popupPageName = target;
                    final PageComponent component = ContentCache.getInstance().getPage(target, json_data, this);
                    PercentFrameLayout.LayoutParams popup_layout_error = new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Gravity is the OR of the page's vertical and horizontal alignment, placing
                    // the wrap-content popup container inside its parent.
                    int popup_alignment_error = component.verticalAlignment | component.horizontalAlignment;
                    popup_layout_error.gravity = popup_alignment_error;
                    this.binding.popupContainer.setLayoutParams(popup_layout_error);

                    this.popupFragment = CustomPopupFragment.newInstance(json_data.toString());

                    FragmentManager fragment_manager = getSupportFragmentManager();
                    FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();

                    // The same effects are used for enter and pop enter, and for exit and pop
                    // exit.
                    fragment_transaction.setCustomAnimations(AnimationUtil.animationResId(json_data.getStringOrEmpty("targetEffect")), AnimationUtil.animationResId(json_data.getStringOrEmpty("sourceEffect")), AnimationUtil.animationResId(json_data.getStringOrEmpty("targetEffect")), AnimationUtil.animationResId(json_data.getStringOrEmpty("sourceEffect")));

                    // The fragment tag is the page name, so the popup can be found by it later.
                    fragment_transaction.replace(R.id.ccmd_custom_popup_root, this.popupFragment, target);
                    fragment_transaction.commit();
                    this.popupShowing = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 2001 is the card scanner and 2002 the barcode scanner started above. A scanned card fills
     * the CardNumberInput field and the stored form data; the month and year views are set only
     * when the expiry is valid and both views are found. A barcode fills the same CardNumberInput
     * field on the popup when one is showing, else on the current page, and only when the result
     * code is 0.
     */
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        if (request_code == 2001) {
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard credit_card = data.getParcelableExtra("io.card.payment.scanResult");

                PageComponent current_page = ContentCache.getInstance().getPage(this.currentPage, null, this);
                if (current_page == null) {
                    DebugLog.logError(TAG, "Page " + this.currentPage + " not found.");
                    return;
                }
                PageComponent card_number_component = current_page.findComponent("CardNumberInput", null);
                if (credit_card != null && (card_number_component instanceof TextFieldComponent)) {
                    populateCardFields(credit_card);
                    ((TextFieldComponent) card_number_component).setCodeValue(credit_card.cardNumber);

                    TextView month_component = (TextView) findViewByTag("ExpirationMonthInput");
                    TextView year_component = (TextView) findViewByTag("ExpirationYearInput");

                    if (credit_card.isExpiryValid() && month_component != null && year_component != null) {
                        month_component.setText(String.valueOf(credit_card.expiryMonth));
                        year_component.setText(String.valueOf(credit_card.expiryYear));
                    }
                }
            }
        } else if (request_code == 2002) {
            if (result_code == 0) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    PageComponent current_page = ContentCache.getInstance().getPage(this.currentPage, null, this);

                    // A visible custom popup takes priority, so a scan started from a popup fills
                    // that popup's field.
                    if (!TextUtils.isEmpty(this.popupPageName) && this.binding.popupContainer.getVisibility() == View.VISIBLE) {
                        current_page = ContentCache.getInstance().getPage(this.popupPageName, null, this);
                    }
                    if (current_page == null) {
                        DebugLog.logError(TAG, "Page " + this.currentPage + " not found.");
                        return;
                    }
                    PageComponent text_field = current_page.findComponent("CardNumberInput", null);
                    if (barcode != null && (text_field instanceof TextFieldComponent)) {
                        ((TextFieldComponent) text_field).setCodeValue(barcode.displayValue);
                        DataStore.getInstance().getData("StrippedFormData").putString("CardNumberInput", barcode.displayValue);
                        DebugLog.logDebug(TAG, "Barcode read: " + barcode.displayValue);
                    }
                } else {
                    DebugLog.logError(TAG, "No barcode captured, intent data is null");
                }
            }
        }
    }

    /**
     * Handled the same way as an in-page back action, with no WebView target.
     */
    @Override
    public void onBackPressed() {
        handleBack(null);
    }

    /**
     * Unless the stored start-from value is absent or SplashActivity, the activity restarts
     * through SplashActivity and stops here; onPause sets the value to an empty string. Otherwise
     * it marks the window secure, inflates the layout with both popup containers hidden, resolves
     * the deep link, and either loads stored content or starts a fetch.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        String from = PreferenceManager.getDefaultSharedPreferences(this).getString("CcmdActivityStartFrom", "SplashActivity");
        if (!from.equals("SplashActivity")) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        LayoutInflater layout_inflater = getLayoutInflater();
        this.binding = CcmdBinding.inflate(layout_inflater);
        View root_view = this.binding.getRoot();
        setContentView(root_view);
        this.binding.popupContainer.setVisibility(View.GONE);
        this.binding.sessionContainer.setVisibility(View.GONE);

        // For push notifications, the intent's data URI is rewritten and stored as
        // ccmdDeepLinkUri, so the check below picks it up like a normal deep link.
        boolean is_from_push_notification = getIntent().hasExtra("launchFrom") ? getIntent().getStringExtra("launchFrom").equalsIgnoreCase("PushNotification") : false;
        if (is_from_push_notification) {
            Uri primary_deep_link = getIntent().getData();
            if (primary_deep_link != null && !TextUtils.isEmpty(primary_deep_link.toString())) {

                getIntent().putExtra("ccmdDeepLinkUri", DeepLinkHelper.instance.rewriteUri(primary_deep_link, this));
            }
        }

        if (getIntent().hasExtra("ccmdDeepLinkUri")) {
            this.deepLinkUri = getIntent().getParcelableExtra("ccmdDeepLinkUri");
        } else {
            DataStore.getInstance().put("DeepLinkData", null,"no");
            this.deepLinkUri = null;
        }

        // A debug source of LOCAL fetches local content, CONTENT_REPO fetches the default remote
        // source, and any other value is used as the remote source URL. An empty value falls back
        // to stored project data or a default remote fetch.
        if (getIntent().hasExtra("debugJsonSourceURL")) {
            String debug_url = getIntent().getStringExtra("debugJsonSourceURL");
            if (!TextUtils.isEmpty(debug_url)) {
                if (debug_url.equalsIgnoreCase("LOCAL")) {
                    scheduleLoadingIndicator();
                    ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeLocal", "", new JsonData("{}"));
                } else if (debug_url.equalsIgnoreCase("CONTENT_REPO")) {
                    scheduleLoadingIndicator();
                    ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
                } else {
                    scheduleLoadingIndicator();
                    ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", debug_url, new JsonData("{}"));
                }

            } else if (DataStore.getInstance().getProjectData(null) != null && !DataStore.getInstance().getProjectData(null).isEmpty()) {
                loadInitialPage();
            } else {
                scheduleLoadingIndicator();
                ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
            }

        } else if(DataStore.getInstance().getData("ContentRepoData") != null && !DataStore.getInstance().getProjectData(null).isEmpty()){
            loadInitialPage();
        }else{
            scheduleLoadingIndicator();
            ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
        }
        BiometricStateManager.getInstance().register(this);
        AccountService.getInstance().init(this);
        DebugLog.logInfo("PageFragment", "CcmdActivity onCreate");
    }

    /**
     * Drops the stored page numbers and the session cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PageNumberStore.Companion.getInstance().clear();
        CacheManager.Companion.getInstance().evict("session");
        DebugLog.logInfo("PageFragment", "CcmdActivity onDestroy");

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

    }

    /**
     * Saves the current page's form values, securely stored, so onResume can put them back, and
     * synchronously clears the start-from flag read in onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JsonData table_data = collectFormValues(this.currentPageFragment, new JsonData());

        DataStore.getInstance().put("StrippedFormData", table_data, "secure");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CcmdActivityStartFrom", "");
        editor.commit();
        DebugLog.logInfo("PageFragment", "CcmdActivity onPause");
    }

    /**
     * Permission modules get first chance at the result. Otherwise, for a known request code, the
     * stored action runs only when action data exists, the first permission matches the requested
     * one and it was granted (0 is PERMISSION_GRANTED). The action runs with the component's
     * params when a component was stored, else with none.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request_code, permissions, results);
        AtomicBoolean is_permission_handled = new AtomicBoolean(false);
        ModuleLoader.Companion.getPermissions().forEach((Consumer<IPermissionModule>) module -> handlePermissionResult(request_code, permissions, results, is_permission_handled, module));
        if (!is_permission_handled.get() && this.pendingPermissionRequests.containsKey(request_code)) {
            String target_permission = (String) ((java.util.ArrayList) this.pendingPermissionRequests.get(request_code)).get(0);
            PageComponent target_component = (PageComponent) ((java.util.ArrayList) this.pendingPermissionRequests.get(request_code)).get(1);
            JsonData params_data = (JsonData) ((java.util.ArrayList) this.pendingPermissionRequests.get(request_code)).get(2);
            if (params_data != null && !TextUtils.isEmpty(target_permission) && results.length > 0 && permissions[0].equals(target_permission) && results[0] == 0) {
                if (target_component != null) {
                    // Fully qualified because the imported ActionDispatcher from app.action is a
                    // different class.
                    new com.quaridor.ccmd.ui.ActionDispatcher(target_component, params_data, this, null).execute(target_component.toParams());
                } else {
                    new com.quaridor.ccmd.ui.ActionDispatcher(null, params_data, this, null).execute(null);
                }
            }
        }

    }

    /**
     * Restores form values saved in onPause, then syncs the notification permission, starts the
     * app starter, notifies permission modules and refreshes the DataStore.
     */
    @Override
    protected void onResume() {
        super.onResume();
        JsonData table_data = DataStore.getInstance().getData("StrippedFormData");
        setFieldValues(this.currentPageFragment, table_data);
        DeepLinkHelper.instance.syncNotificationPermission(this);
        AppStarter.start(getApplicationContext());
        ModuleLoader.Companion.getPermissions().forEach((Consumer<IPermissionModule>) module -> notifyResume(module));
        DataStore.getInstance().refresh();
        DebugLog.logInfo("PageFragment", "CcmdActivity onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The three receivers are registered only between onStart and onStop, so broadcasts sent while
     * the activity is stopped are not received.
     */
    @Override
    public void onStart() {
        super.onStart();
        ModuleLoader.Companion.getPermissions().forEach((Consumer<IPermissionModule>) module -> notifyStart(module));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.responseReceiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dataChangedReceiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.contentFetchedReceiver, new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));
        DebugLog.logInfo("PageFragment", "CcmdActivity onStart");

    }

    /**
     * Pending permission requests are dropped, so a result arriving after a stop finds no stored
     * action. isLocationPromptShown is removed from the session data, which is written back in its
     * existing storage mode.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.pendingPermissionRequests.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.responseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.contentFetchedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dataChangedReceiver);

        JsonData session_data = DataStore.getInstance().getData("Internal_SessionData");
        if ((session_data != null) && (!session_data.isEmpty())) {
            session_data.remove("isLocationPromptShown");
            DataStore.getInstance().putWithStoredMode("Internal_SessionData", session_data);
        }
        DebugLog.logInfo("PageFragment", "CcmdActivity onStop");

    }

    /**
     * Each time the window gains focus, the DataStore is refreshed and a focus event is fired.
     */
    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (z) {
            DataStore.getInstance().refresh();
            EventManager.executeEvent("WindowsFocusEvent");
        }
    }

    /**
     * Like showCustomPopup but uses the session container, has no one-time check, no exit
     * animation, and leaves popupShowing unchanged. While sessionPopupFragment is set, handleBack
     * closes popups instead of navigating.
     */
    public boolean showSessionPopup(JsonData json_data) {
        String target = json_data.getStringOrEmpty("target");
        if (target.startsWith("|~")) {
            target = ContentUtils.resolve(target);
        }
        PageComponent target_page = ContentCache.getInstance().getPage(target, json_data, this);
        if (target_page != null && isPageVisible(target_page, false)) {
            if (this.binding != null) {
                this.binding.pageContainer.setVisibility(View.VISIBLE);
                this.binding.popupContainer.setVisibility(View.VISIBLE);
                this.binding.sessionContainer.setVisibility(View.VISIBLE);
                this.sessionPopupPageName = target;

                final PageComponent component = ContentCache.getInstance().getPage(target, json_data, this);
                PercentFrameLayout.LayoutParams popup_layout = new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popup_layout.gravity = component.verticalAlignment | component.horizontalAlignment;
                this.binding.sessionContainer.setLayoutParams(popup_layout);

                this.sessionPopupFragment = CustomPopupFragment.newInstance(json_data.toString());

                FragmentManager fragment_manager = getSupportFragmentManager();
                FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();

                fragment_transaction.setCustomAnimations(AnimationUtil.animationResId(json_data.getStringOrEmpty("targetEffect")), 0);

                fragment_transaction.replace(R.id.ccmd_session_popup_root, this.sessionPopupFragment, target);
                fragment_transaction.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * A null argument shows nothing but still returns true.
     */
    public boolean showSystemPopup(JsonData json_data) {
        if (json_data == null) {
            return true;
        }
        PopupDialogFragment.newInstance(json_data.toString()).show(getSupportFragmentManager(), "SHOWSYSTEMPOPUP");
        return true;
    }

    /**
     * Cancels a pending delayed show, then hides the indicator and stops both spinner animations
     * on the UI thread.
     */
    public void hideLoadingIndicator() {

        if (binding == null)
            return;

        getUiHandler().removeCallbacks(loadingRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.loadingView.setVisibility(View.INVISIBLE);
                binding.spinnerTop.clearAnimation();
                binding.spinnerBottom.clearAnimation();
            }
        });
    }
}
