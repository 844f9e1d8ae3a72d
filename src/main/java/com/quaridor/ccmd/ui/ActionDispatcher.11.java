package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import app.action.ActionRegistry;
import action.ActionRunner;
import app.action.ChildActions;
import app.bridge.MapConverter;
import cards.ParticipantsBuilder;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.event.EventTask;
import com.melvero.common.exception.InvalidActionException;
import app.action2.ActionProcessor;
import app.action2.DataList;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import app.ui2.TransitionTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ActionDispatcher {
	private static final String TAG = CcmdActivity.class.getSimpleName();
	
	private ExpressionEvaluator dataConverter;
	private ActionDispatcher parent;
	private boolean cmdInherited;
	private String actionKey;
	private JsonData actionData;

	private Stack actionStack = new Stack<>();
	private UiComponent childPage;
	private String name2;
	private String viewId = "";
	private String label;
	private String name = "";
	private String commandName;
	private int currentIndex = -1;
	private JsonData callbackData;
	private JsonData requestData = new JsonData();
	private UiComponent page;
	private JsonData formData;
	private Map completedActions = new HashMap<>();
	private CcmdActivity activity;
	private View view;
	private String status;

	/**
	 * Runs the action picked by actionKey, matched without regard to case. Each handler fills and
	 * returns the result object it is given.
	 */
	public JsonData executeAction(JsonData data, JsonData result) {
		// With no command there is nothing to run, so the action fails at once.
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
				return validateTarget(data, result);
			case "BACK":
				return refreshOnUiThread(data, result);
			case "SHOWCUSTOMPOPUP":
				return postTargetResolution(data, result);
			case "SHOWSYSTEMPOPUP":
				return checkPermission(data, result);
			case "CLOSECUSTOMPOPUP":
				return resolveTargetAndCheck(data, result);
			case "CLEARPAGESTACK":
				return clearPageStack(data, result);
			case "OPENAPPINSTORE":
				return checkPrimaryStatus(data, result);
			case "SENDSUPPORTEMAIL":
				return sendMessage(data, result);
			case "OPENDIRECTIONS":
				return verifyTarget(data, result);
			case "SHARE":
				return sendFeedbackMessage(data, result);
			case "OPENAPPREVIEW":
				return runOnUi(data, result);
			case "OPENOSSETTINGS":
				return checkSecondaryStatus(data, result);
			case "OPENDEVICELOCATIONSETTINGS":
				return checkLoggedIn(data, result);
			case "TOGGLEPASSWORDMASK":
				return togglePasswordVisibility(data, result);
			case "GETFOCUS":
				return focusTargetView(data, result);
			case "TOGGLESELECTION":
				return dismissDialog(data, result);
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
				return enable(data, result);
			case "DISABLE":
				return disable(data, result);
			case "BIOMETRICAUTHENTICATION":
				return verifyMode(data, result);
			case "OPTCARDFORSINGLESWIPE":
				return updateSingleSwipeOptIn(data, result);
			case "GLOBALOPTCARDSFORSINGLESWIPE":
				return updateSingleSwipeCards(data, result);
			case "MATCHLOYALTYCARDSRANGE":
				return matchLoyaltyCardsRange(data, result);
			case "MATCHPAYMENTCARDSRANGE":
				return loadPaymentCardConfig(data, result);
			case "ACQUIREBIOMETRICAUTHENTICATION":
				return dismissActivity(data, result);
			case "FETCHDATAFORMAPREGION":
				return applyMapBounds(data, result);
			case "DIALPHONE":
				return dialPhone(data, result);
			case "UPDATELOCATION":
				return updateLocation(data, result);
			case "SETDATA":
				return storeCachedData(data, result);
			case "FILTER":
				return ActionProcessor.filterByConditions(this, result);
			case "FILTERFIRSTMATCH":
				return saveDataValue(data, result);
			case "LOADAPPAPIERRORSUPPRESSION":
				return loadApiErrorSuppression(data, result);
			case "MAPDATA":
				return mapData(data, result);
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
				return refreshDetailView(data, result);
			//PAYMENT END

			case "OFFEROPTIN":
				return offerOptIn(data, result);
			case "ACTIVATEOFFER":
				return activateOffer(data, result);
			case "UPDATEOFFERREQUIREMENTSTATUS":
				return updateOfferRequirementStatus(data, result);
			
			case "ANIMATE": {
				return playTargetEffect(data, result);
			}
			case "SCANLOYALTYCARD": {
				return refreshMainView(data, result);
			}

			default:
				// Unknown commands go to the secondary handler first, then to the generic dispatch
				JsonData actionResponse = ActionDispatcher2.Companion.handleUnknown(this, result);
				if (actionResponse.isEmpty()) {
					return dispatch(data, result);
				} else {
					return actionResponse;
				}
		}
	}



	/**
	 * Returns false without touching the data store if the card number is empty, shorter than 8
	 * characters, or there is no response. Otherwise it returns true, even when no participant
	 * matched.
	 */
	public boolean dispatchPaymentCardMatch(String paymentCardNumber, JsonData response) {
		if (TextUtils.isEmpty(paymentCardNumber))
			return false;

		if (paymentCardNumber.length() < 8)
			return  false;

		if (response == null)
			return false;
		// This default slot is used unless the action names its own "dataContainer".
		String key = "MatchingPaymentCardRangeData";

		if (actionData.hasKey("dataContainer"))
			key = actionData.getStringOrEmpty("dataContainer");

		// The slot is cleared before matching, so a match left from an earlier card number never
		// outlives a new lookup.
		DataStore.getInstance().put(key, null, "no");

		List configList = response.getListData("derivedData.paymentCardConfig");
		ParticipantsBuilder builder = new ParticipantsBuilder(configList);
		DataList participants = builder.buildParticipants(paymentCardNumber);
		JsonData resultJson = new JsonData();
		resultJson.putDataList("participants", participants);

		// A result is stored only when it holds something. Otherwise the slot stays cleared from
		// above.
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

	public JsonData getResultData() {
		return requestData;
	}

	public ActionDispatcher getParent() {
		return parent;
	}

	public UiComponent getPage() {
		return page;
	}

	/**
	 * The result is cached in childPage, so the lookup runs once per action. It can stay null when
	 * the target is not found or has invalid characters.
	 */
	public UiComponent resolveTargetPage() {
		if (childPage == null && !hasInvalidCharacters(viewId) ) {
			// An empty target, or one equal to the page's own name in any case, resolves to the
			// page itself. Any other name is searched for inside the page.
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

	/**
	 * Rebinds this dispatcher to a new action. The completed set and the pending stack are reset
	 * so nothing carries over from an earlier run.
	 */
	public void initialize(ActionDispatcher parent, UiComponent page, JsonData data, CcmdActivity activity, View view) {
		completedActions.clear();
		this.parent = parent;
		this.activity = activity;
		this.view = view;
		if (data == null) {
			return;
		}
		// The command comes from the "cmd" field first, then from the single key of the object. If
		// both are empty it is inherited from the parent. With no parent it stays empty, and
		// executeAction then fails.
		this.actionKey = data.getString("cmd", "");
		if (this.actionKey.length() == 0) {
			this.actionKey = data.getOnlyKey();
		}
		if (this.actionKey.length() == 0) {
			if (this.parent != null) {
				this.actionKey = this.parent.getCmd();
				this.cmdInherited = true;
			}
		}
		// With a "cmd" field the whole object is the action's data. Otherwise the data sits under
		// the command key.
		if (data.hasKey("cmd") == true) {
			this.actionData = new JsonData(data.toString());
		} else if(data.getObject(this.actionKey) != null) {
			this.actionData = new JsonData(data.getObject(this.actionKey).toString());
		} else{
			InvalidActionException exception = new InvalidActionException(MapConverter.toMap(data));

			FirebaseCrashlytics.getInstance().recordException(exception);
		}
		if (this.actionData != null) {
			this.commandName = this.actionData.getString("scope", "");
			this.name2 = this.actionData.getString("sourceEffect", "");
			this.label = this.actionData.getString("targetEffect", "");
			this.page = page;
			String expression = this.actionData.getStringOrEmpty("expression");
			if (expression.length() > 0) {
				this.dataConverter = new ExpressionEvaluator(ContentUtils.resolveWithData(expression, null));
			}
		} else {
			// If no data could be found, a minimal {"cmd": key} object is used instead. This keeps
			// actionData non-null for setActionId and the "target" lookup below.
			this.actionData = new JsonData("{}");
			this.actionData.putString("cmd", this.actionKey);
		}
		if (this.actionData != null) {
			requestData.putObject("actionsData", actionData);
		}

		this.viewId = this.actionData.getString("target", "");

		this.actionStack.clear();

		// Follow-up actions are pushed in list order, so the last one ends up on top of the stack.
		List actions = DataLoader2.Companion.getAppContext().getPostApiActions(data);
		if (actions != null && actions.size() > 0) {
			for (Object obj: actions) {
				this.actionStack.push((JsonData) obj);
			}
		}
		// Registration must come after actionData exists, since the id is also written into it.
		this.setActionId(ActionRegistry.getInstance().addAction(this));
		this.reportStatus("initialized");
	}

	public void setActionId(int actionId) {
		this.currentIndex = actionId;
		this.actionData.putInt("actionId", this.currentIndex);
	}

	public void reportStatus(String status) {
		TransitionTable.Companion.getInstance().addTransition(this.actionKey, status);
		// While follow-up actions remain, "success" only starts the next one. Status is not
		// stored, and neither the parent nor any waiter hears of it yet.
		if ("success".equalsIgnoreCase(status) && !this.actionStack.empty()) {
			this.dispatchNext(callbackData);
			return;
		}
		this.status = status;
		// Only the final states "success" and "failed" travel up to the parent. Each parent then
		// repeats this step for its own parent.
		if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
			ActionDispatcher parent = this.getParent();
			if (parent != null) {
				parent.reportStatus(status);
			}

			// Registry state -1 means nothing waits on this action. Otherwise the waiter gets
			// callbackData, and the entry is removed so it completes only once.
			int state = ActionRegistry.getInstance().getState(this.getActionId());
			if (state != -1) {
				ActionRegistry.getInstance().getAction(state).completeWith(this.callbackData);
				ActionRegistry.getInstance().removeState(this.getActionId());
			}
		}


	}

	public void setParent(ActionDispatcher parent) {
		this.parent = parent;
	}
	
	

	public void clearStackForPage() {
		// Follow-up actions are dropped only for actions scoped to "page".
		if ("page".equalsIgnoreCase(commandName)){
			this.actionStack.clear();
		}
	}

	public void pushData(JsonData data) {
		this.actionStack.push(data);
	}

	public JsonData logout(JsonData data, JsonData response) {
		this.activity.logout(this.actionData);
		response.putString("status", "success");
		return response;
	}

	class SubmitPaymentCardTask implements EventTask {
		private final ActionDispatcher owner;

		SubmitPaymentCardTask(ActionDispatcher owner) {
			this.owner = owner;
		}

		@Override
		public void onEvent() {
			JsonData actionJson = owner.getResultData();
			actionJson = ChildActions.Companion.mergeParams(new JsonData(), actionJson);
			actionJson.putString("cmd", "SUBMITPAYMENTCARD");
			ActionRunner.runAction(owner, actionJson);
		}
	}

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
			// The task calls itself again after delay milliseconds as long as the action has
			// "repeat" set. Each new run reads fresh response data instead of reusing the first.
			if (this.action != null) {
				handleResponse(this.responseData);
				if (this.action.getBoolean("repeat")) {
					this.handler.postDelayed(new RepeatingTask(this.delay, this.action, getResponseData(ActionDispatcher.this), this.handler), this.delay);
				}
			}
			
		}
	}
}
