package com.quaridor.ccmd.ui;

import android.view.View;

import app.action2.DataLoader2;
import app.action2.JsonData;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.ContentUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

// Handles individual actions: building and running the requests for offers, locations, cards,
// passwords and preferences, and writing each result's status onto the result data.
public class ActionDispatcher {

	private JsonData actionData;
	private JsonData requestData;
	private JsonData formData;
	private UiComponent page;
	private View view;
	private String name;

	// Request keys that were already sent, so such requests run only once
	private Map completedActions;

	// Child dispatchers, keyed by the text of their action
	private HashMap cache;

	private int currentIndex = -1;

	private Stack actionStack;

	private CcmdActivity activity;

	/**
	 * Log lines use the activity's class name as their tag.
	 */
	private static final String TAG = CcmdActivity.class.getSimpleName();

	{
		this.name = "";
		this.completedActions = new HashMap();
		this.requestData = new JsonData();
		this.currentIndex = -1;
		this.actionStack = new Stack();
	}
	
	private JsonData sendFeedbackMessage(JsonData data, JsonData result) {
		String subject = actionData.getPathString("subject");
		String message = actionData.getPathString("message");

		// Placeholders in the subject and message are resolved before the text is shared.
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
		
		if (cache == null) {
			cache = new HashMap();
		}
		
		// Takes only one action per call. An empty stack does nothing, and the method returns true
		// either way.
		if (!actionStack.empty()) {

			JsonData action = (JsonData)actionStack.pop();
			
			ActionDispatcher dispatcher = null;
			
			// Children are keyed by the action's text, so two actions with equal text share one
			// dispatcher and its record of once-only requests that were already sent.
			if (cache.containsKey(action.toString())) {
				dispatcher = (ActionDispatcher)cache.get(action.toString());
				dispatcher.dispatch(data);
			} else {
				dispatcher = new ActionDispatcher(this.page, action, this.activity, view);
				dispatcher.setParent(this);
				cache.put(action.toString(), dispatcher);
				dispatcher.dispatch(data);
			}			
			
		}
				
		return true;
	}
	
	
	private JsonData loadFrequentOffers(JsonData data, JsonData result) 
	{
		// Only true is ever stored, so once a key is present this request is not sent again by
		// this dispatcher.
		if (completedActions.containsKey("GETFROFFERS"))
		{
			Boolean ok = (Boolean)completedActions.get("GETFROFFERS");
			if (ok)
			{
				result.putString("status", "success");
				return result;			
			}
		}
				
		DataLoader2.Companion.getInstance().loadData(activity, "GETFROFFERS", requestData);
		// The key is recorded after loadData, so if loadData throws, the key stays unset and a
		// later call retries.
		completedActions.put("GETFROFFERS", true);

		result.putString("status", "success");
		return result;
	}
	
	private JsonData validateTarget(JsonData data, JsonData result)
	{
		String target = actionData.getStringOrEmpty("target");		
		target = ContentUtils.resolveWithData(target, null);
		
		// The status mirrors whether openUrl succeeded with the resolved target.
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
	
	private JsonData focusTargetView(JsonData data, JsonData result) {
		UiComponent page = resolveTargetPage();
		
		// The resolved page only gates the action; the view lookup below does not use it.
		if (page == null) {
			reportStatus("failed");
			result.putString("status", "failed");
			return result;
		}
		
		String id = actionData.getStringOrEmpty("target");
		View v = null;
		// Looks for the view in whichever container is showing, checking the primary one first. A
		// tag that matches no view still ends in success.
		if (activity.binding.primaryContent.isShown()) {
			v = activity.binding.primaryContent.findViewWithTag(id);
		} else {
			v = activity.binding.secondaryContent.findViewWithTag(id);
		}
		
		if (v != null) {
			v.requestFocus();
		}
		
		reportStatus("success");
		result.putString("status", "success");
		return result;
	}		
	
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
		
		// A card whose enrollment is still in progress is not toggled. No request is sent and
		// nothing is reported, only a failed status.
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
		
		// Each call appends a card entry to the "cards" list.
		postParams.addToList("cards", card);
		actionData.putObject("postParams", postParams);
		this.requestData.putObject("actionsData", actionData);
		
		DataLoader2.Companion.getInstance().loadData(activity, "OPTCARDFORSINGLESWIPE", this.requestData);
		
		result.putString("status", "success");
		return result;

	}
		
	private JsonData loadJsonFromUrl(JsonData data, JsonData result) {
		
		
		if (completedActions.containsKey("GETJSONFROMURL"))
		{
			Boolean ok = (Boolean)completedActions.get("GETJSONFROMURL");
			if (ok)
			{
				// Unlike the other loaders, a repeat call returns the result without writing a
				// status.
				return result;			
			}
		}	
		
		String dataKey = actionData.getStringOrEmpty("dataContainer");
		
		
		requestData.putString("dataManagerKey", dataKey);
			
		DataLoader2.Companion.getInstance().loadData(activity, "GETJSONFROMURL", this.requestData);
		
		completedActions.put("GETJSONFROMURL", true);

		result.putString("status", "success");
		return result;		
		
	}
	private JsonData requestOfferOptIn(JsonData data, JsonData result) {
		// There is no once-only guard here, so every call sends the opt-in request.
		DataLoader2.Companion.getInstance().loadData(activity, "OFFEROPTIN", requestData);
		
		result.putString("status", "success");
		return result;
	}
	
	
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
					
		// The key is recorded before loadData, so even if loadData throws, later calls return
		// success without retrying.
		completedActions.put("GETLOCATIONOFFERS", true);
		DataLoader2.Companion.getInstance().loadData(activity, "GETLOCATIONOFFERS", requestData);
				
		result.putString("status", "success");
		return result;
	}	

	
	private JsonData submitCardOrder(JsonData data, JsonData result) {
	
		
		// The form must validate and formData must be set. Otherwise the order is not sent and
		// failure is reported.
		boolean ok = validateForm(view);
		if (ok) {
			if (formData != null) {
				requestData.putObject("formData", formData);
				DataLoader2.Companion.getInstance().loadData(activity, "ORDERFRCARD", requestData);
				
				// On success the status is only written to the result; reportStatus is not called.
				result.putString("status", "success");
				return result;				
			}
		}		
			
		reportStatus("failed");
		result.putString("status", "failed");
		return result;
	}	
	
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
		DataLoader2.Companion.getInstance().loadData(activity, "GETLOCATIONSFORINPROGRESSOFFER", requestData);
			
		result.putString("status", "success");
		return result;
	}	
	
	
	private JsonData submitPasswordChange(JsonData data, JsonData result) {
	
		// The same rule as the card order applies: a valid form and non-null formData are both
		// needed before the request is sent.
		boolean ok = validateForm(view);
		if (ok) {
			if (formData != null) {
				requestData.putObject("formData", formData);
				DataLoader2.Companion.getInstance().loadData(activity, "SUBMITPASSWORDCHANGE", requestData);
				
				result.putString("status", "success");
				return result;				
			}
		}		
			
		reportStatus("failed");
		result.putString("status", "failed");
		return result;		
	}
	
	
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
		
		DataLoader2.Companion.getInstance().loadData(activity, "GETLOCATIONS", requestData);
		completedActions.put("GETLOCATIONS", true);
		
		result.putString("status", "success");
		return result;
	}	
	
	private JsonData refreshContentRepo(JsonData data, JsonData result) {
	
		// The refresh is prepared before the remote fetch is queued. The result is returned
		// without a status.
		activity.prepareContentRefresh();
		
		ContentRepoServiceKotlin.Companion.enqueueFetch(
				activity,
				"RepoTypeRemote",
				"",
				new JsonData("{}"));

		return result;
	}
	
	//GETLOCATIONSFOREARNEDOFFER
	private JsonData loadEarnedOfferLocations(JsonData data, JsonData result) {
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
		DataLoader2.Companion.getInstance().loadData(activity, "GETLOCATIONSFOREARNEDOFFER", requestData);
			
		result.putString("status", "success");
		return result;
	}	
}
