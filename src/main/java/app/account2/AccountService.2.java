package app.account2;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import data.DataObject;
import data.DataRepository;
import data.ResponseData;
import data.SelectionStore;
import network.ApiRequest;
import app.network.okhttp.SessionManager;

public class AccountService {

	private static final String USER_DATA						= "UserData";
	private static final String MATCHING_LOYALTY_CARD_RANGE		= "MatchingLoyaltyCardRangeData";
	private static final String BRANCH_DATA						= "Internal_BranchReferringParamData";
	private static final String SELECTED_PATH					= ".retailers[selected]";
	private static final String ACCOUNT_NUMBER					= "accountNumber";
	private static final String RESPONSE_CODE					= "responseCode";
	private static final String ERROR							= "error";
	private static final String SUCCESS							= "SUCCESS";
	private static final String USER_ID							= "userId";
	private static final String FIRST_NAME						= "firstName";
	private static final String LAST_NAME						= "lastName";
	private static final String PHONE_NUMBER					= "phoneNumber";
	private static final String NUMBER							= "number";
	private static final String TYPE							= "type";
	private static final String MOBILE_TYPE						= "M";
	private static final String OTHER_TYPE						= "O";
	private static final String CATEGORY						= "category";
	private static final String MEMBER_PIN						= "memberPin";
	private static final String MEMBER_ID_STATUS				= "memberIdStatus";
	private static final String ADDRESS							= "address";
	private static final String STREET1							= "street1";
	private static final String STREET2							= "street2";
	private static final String CITY							= "city";
	private static final String TYPE_P							= "P";
	private static final String STATE_CODE						= "stateCode";
	private static final String ZIP_CODE						= "zipCode";
	private static final String FIRST_NAME_INPUT				= "FirstNameInput";
	private static final String LAST_NAME_INPUT					= "LastNameInput";
	private static final String PHONE_INPUT						= "PhoneInput";
	private static final String ZIP_INPUT						= "ZipInput";
	private static final String STATE_INPUT						= "StateInput";
	private static final String STREET_1_INPUT					= "Street1Input";
	private static final String MIDDLE_NAME_INPUT				= "MiddleNameInput";
	private static final String GENDER_INPUT					= "GenderInput";
	private static final String DATE_OF_BIRTH_INPUT				= "DateOfBirthInput";
	private static final String EMAIL_ADDRESS_INPUT				= "EmailAddressInput";
	private static final String STREET_2_INPUT					= "Street2Input";
	private static final String CITY_INPUT						= "CityInput";
	private static final String EMAIL_ADDRESS_TEXT_INPUT		= "EmailAddressTextInput";
	private static final String USER_ID_INPUT					= "UserIdInput";
	private static final String PIN_INPUT						= "PinInput";
	private static final String MEMBER_ID_STATUS_TOGGLE			= "MemberIdStatusToggle";
	private static final String MEMBER_PIN_INPUT_PROFILE		= "memberPinInputProfile";
	private static final String PROFILE_FNAME_TEXT_INPUT		= "ProfileFnameTextInput";
	private static final String SECONDARY_PHONE_INPUT			= "SecondaryPhoneInput";
	private static final String PRIMARY_PHONE_MOBILE_TYPE_IMAGE = "PrimaryPhoneMobileTypeImage";
	private static final String PRIMARY_PHONE_INPUT				= "PrimaryPhoneInput";
	private static final String MOBILE_NUMBER_INPUT				= "MobileNumberInput";
	private static final String ZIPCODE_INPUT_PROFILE			= "ZipcodeInputProfile";
	private static final String ZIPCODE_INPUT					= "ZipcodeInput";
	private static final String STATE_INPUT_PROFILE				= "StateInputProfile";
	private static final String CITY_INPUT_PROFILE				= "CityInputProfile";
	private static final String STREET_1_INPUT_PROFILE			= "Street1InputProfile";
	private static final String STREET_2_INPUT_PROFILE			= "Street2InputProfile";
	private static final String DATE_OF_BIRTH_INPUT_PROFILE		= "DateOfBirthInputProfile";
	private static final String GENDER_INPUT_PROFILE			= "GenderInputProfile";
	private static final String HOUSEHOLD_SIZE_INPUT_PROFILE	= "HouseholdSizeInputProfile";
	private static final String HOUSEHOLD_SIZE_INPUT			= "HouseholdSizeInput";
	private static final String HOUSEHOLD_INCOME_INPUT_PROFILE	= "HouseholdIncomeInputProfile";
	private static final String HOUSEHOLD_INCOME_INPUT			= "HouseholdIncomeInput";
	private static final String SHIPPING_ZIPCODE_INPUT			= "ShippingZipcodeInput";
	private static final String SHIPPING_STATE_INPUT			= "ShippingStateInput";
	private static final String SHIPPING_CITY_INPUT				= "ShippingCityInput";
	private static final String SHIPPING_STREET_1_INPUT			= "ShippingStreet1Input";
	private static final String SHIPPING_STREET_2_INPUT			= "ShippingStreet2Input";
	private static final String LOYALTY_CARD_LINK_RESULT		= "linkResult";
	private static final String LINKED							= "linked";
	
	public static final Map attributeMap = new HashMap();
	public static final Map formFieldMap = new HashMap();
	public static final Map detailCache = new HashMap();
	public static final Map addressFieldMap = new HashMap();
	public static final Map addressFieldMap2 = new HashMap(); 
	public static final Map billingFieldMap = new HashMap();
	public static final Map fieldMap = new HashMap();
	private Context context;
	
	/**
	 * The single instance is created by class initialization on the first getInstance call.
	 */
	private abstract static class InstanceHolder {
		public final static AccountService instance = new AccountService();
	}
	
	public static AccountService getInstance() {
		return InstanceHolder.instance;
	}
	
 	/**
 	 * Returns null and sends nothing when no user data is stored. The path takes the account
 	 * number from the UserData template.
 	 */
 	private ResponseData fetchTransactionHistory(DataObject req, String pageNo, String itemsPerPage  ) {
		DataObject userData = DataRepository.getInstance().getData(USER_DATA);
		ResponseData result = null;
		
		if(userData != null && !userData.isEmpty()) {
			final ApiRequest request = new ApiRequest(ApiRequest.Method.GET);
			request.setUrl(ApiRequest.buildUrl(com.quaridor.ccmd.data.tools.TemplateResolver.resolve("members/|~ UserData.accountNumber ~|/txnhistory", req)).toString());
			addPagingParams(pageNo, itemsPerPage, request);		
			request.setAuthType("combinedAuthType");
			addQueryAndPostParams(request, req);
			String response =  SessionManager.getInstance().request(request);
			result = new ResponseData(response);				
		}
	
		return result;
	}

 	/**
 	 * Empty or null values add no param. pageNo "2" with itemsPerPage "" adds only pageNumber=2.
 	 */
 	private void addPagingParams(String pageNo, String itemsPerPage, final ApiRequest request) {
		if(!TextUtils.isEmpty(pageNo)) {
			request.addParam("pageNumber", pageNo);
		}
		if(!TextUtils.isEmpty(itemsPerPage)) {
			request.addParam("pageSize", itemsPerPage);
		}
	}
	
 	/**
 	 * Returns null and sends nothing when no user data is stored. A null req sends the PUT with no
 	 * body.
 	 */
 	private ResponseData updateCardLink(DataObject req, DataObject carditem) {
		DataObject userData = DataRepository.getInstance().getData(USER_DATA);
		 ResponseData response = null; 
		
		if(userData != null && !userData.isEmpty()) {
			final ApiRequest request = new ApiRequest(ApiRequest.Method.PUT);
			request.setUrl(ApiRequest.buildServiceUrl("cardlink").toString());
			request.setAuthType("apiAuthType");
			
			if(req != null){	
				req = req.remapKeys(addressFieldMap);
				// The account number is set after remapping, so the remap never renames it and it
				// comes from the stored user data.
				req.put(ACCOUNT_NUMBER, userData.getString(ACCOUNT_NUMBER)); 
				request.setBody(req);
			}
			addQueryAndPostParams(request, carditem);
			String result = SessionManager.getInstance().request(request);
			 response = new ResponseData(result);
			
			// Only a response carrying linkResult is rewritten. A value of "linked", in any case,
			// gets responseCode SUCCESS, and any other value gets an error entry. A response
			// without linkResult is judged by isSuccess as received.
			if(response.has(LOYALTY_CARD_LINK_RESULT)){
				if(LINKED.equalsIgnoreCase(response.getString(LOYALTY_CARD_LINK_RESULT))){
					
					 response.put(RESPONSE_CODE,SUCCESS);
				}else{
					response.put(ERROR, "ERROR");
				}
			}
			// After a successful link, the stored card-range value is set to "no" and its selected
			// retailer entry is cleared.
			if(response.isSuccess()){
				DataRepository.getInstance().setValue(MATCHING_LOYALTY_CARD_RANGE, null, "no");
				SelectionStore.getInstance().clear(MATCHING_LOYALTY_CARD_RANGE + SELECTED_PATH);
			}
		}	
		
		return response;
	}
 	
 	/**
 	 * Writes straight into the request's own param object. Nothing happens when no referring data
 	 * is stored.
 	 */
 	private void addReferringParams(final ApiRequest request, final String key) {
		final DataRepository repository = DataRepository.getInstance();
	
		final DataObject branchReferringData = repository.getData(BRANCH_DATA);
				
		final DataObject queryParams = request.getParams();
		
		if(branchReferringData != null && !branchReferringData.isEmpty()) {
			
			final Iterator i = branchReferringData.keys();
			
			// copy the prefixed referring params into the query, without their prefix
			while(i.hasNext()) {
				final String name = (String)i.next();
				// Only "$exc_"-prefixed keys are copied. replace strips every occurrence, not just
				// the prefix: "$exc_campaign" becomes "campaign", and "$exc_a$exc_b" becomes "ab".
				if(name.startsWith("$exc_")) {
					final String value = branchReferringData.getString(name);
					queryParams.put(name.replace("$exc_", ""), value);
				}
			}
			
			final ArrayList urls = com.quaridor.ccmd.data.tools.BranchUrlHelper.helper.collectUrls(branchReferringData);
		
			// The URL list is added under key only when at least one URL was collected.
			if(urls.size() > 0) {
				queryParams.putList(key, urls);
			}
		}
	}
 	
	/**
	 * Returns accountData unchanged, and possibly null, when req is null. A null accountData is
	 * replaced with a fresh object. Only keys present in req are written, so existing values for
	 * absent inputs are kept.
	 */
	private DataObject mapEnrollmentFields(DataObject req, DataObject accountData) {
		if(req == null) {
			return accountData;
		}
	
		if(accountData == null) {
			accountData = new DataObject();
		}
		
		if(req.has(FIRST_NAME_INPUT)) {
			accountData.put(FIRST_NAME, req.getString(FIRST_NAME_INPUT));
		}
		
		if(req.has(LAST_NAME_INPUT)) {
			accountData.put(LAST_NAME, req.getString(LAST_NAME_INPUT));
		}

		//MiddleNameInput-> middleName
		if(req.has(MIDDLE_NAME_INPUT)) {
			accountData.put("middleName", req.getString(MIDDLE_NAME_INPUT));
		}
	
		//GenderInput-> gender
		if(req.has(GENDER_INPUT)) {
			accountData.put("gender", req.getString(GENDER_INPUT));
		}
		
		//DateOfBirthInput-> dateOfBirth
		if(req.has(DATE_OF_BIRTH_INPUT)) {
			accountData.put("dateOfBirth", req.getString(DATE_OF_BIRTH_INPUT));
		}
		
		//EmailAddressInput ->emailAddress
		if(req.has(EMAIL_ADDRESS_INPUT)) {
			accountData.put("emailAddress", req.getString(EMAIL_ADDRESS_INPUT));
		}
		
		// PhoneInput is stored as a single object, while PrimaryPhoneInput below is stored as a
		// one-element list under the same key. When both are present, the primary list is written
		// last and wins.
		if(req.has(PHONE_INPUT)) {
			final DataObject phoneObj = new DataObject();
			phoneObj.put(NUMBER, req.getString(PHONE_INPUT));
			phoneObj.put(TYPE, MOBILE_TYPE);
			phoneObj.put(CATEGORY, TYPE_P);
			accountData.putObject(PHONE_NUMBER, phoneObj);
		}

		if(req.has(PRIMARY_PHONE_INPUT)) {
			
			final DataObject phoneNumber = new DataObject();
			phoneNumber.put(NUMBER, req.getString(PRIMARY_PHONE_INPUT));
			phoneNumber.put(CATEGORY, TYPE_P);
			phoneNumber.put(TYPE, MOBILE_TYPE);
			
			//For other
			if( req.has(PRIMARY_PHONE_MOBILE_TYPE_IMAGE) && !req.getBoolean(PRIMARY_PHONE_MOBILE_TYPE_IMAGE)){
				phoneNumber.put(TYPE, OTHER_TYPE);
			}
			
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		

		
		// An address is written only when zip, state, street1 and city are all present. Street2 is
		// optional. Three of the four present means no address at all.
		if(req.has(ZIP_INPUT) && req.has(STATE_INPUT) && req.has(STREET_1_INPUT) && req.has(CITY_INPUT)) {
			
			final DataObject address = new DataObject();
		
			address.put(STREET1, req.getString(STREET_1_INPUT));
			
			if(req.has(STREET_2_INPUT)) {
				address.put(STREET2, req.getString(STREET_2_INPUT));
			}
			address.put(CITY, req.getString(CITY_INPUT));
			address.put(STATE_CODE, req.getString(STATE_INPUT));
			address.put(ZIP_CODE, req.getString(ZIP_INPUT));
			accountData.putObject(ADDRESS, address);
		}
			
		return accountData;
	}
	
	/**
	 * accountNumber is dereferenced before the user check, so it must not be null. Returns null
	 * without a request when no user data is stored.
	 */
	private ResponseData linkCard(DataObject accountNumber, DataObject carditem) {
		DataObject linkData = accountNumber.remapKeys(addressFieldMap);
		DataObject userData = DataRepository.getInstance().getData(USER_DATA);
		ResponseData response = null;
		
		if(userData != null && !userData.isEmpty()) {
			// The stored account number is set after remapping, so it is what the request carries.
			linkData.put(ACCOUNT_NUMBER, userData.getString(ACCOUNT_NUMBER));
			final ApiRequest request = new ApiRequest(ApiRequest.Method.POST);
			request.setUrl(ApiRequest.buildUrl("members/cardlink").toString());
			request.setAuthType("apiAuthType");
			request.setBody(linkData);
			addQueryAndPostParams(request, carditem);
			
			final String result = SessionManager.getInstance().request(request);
			response = new ResponseData(result);
			if(response.isSuccess()) {
						DataRepository.getInstance().setValue(MATCHING_LOYALTY_CARD_RANGE, null, "no");
						SelectionStore.getInstance().clear(MATCHING_LOYALTY_CARD_RANGE + SELECTED_PATH);
			}
		}
		return response;
	}
	
	/**
	 * Every profile field has a profile-screen key and a plain key. The plain key is checked
	 * second, so it wins when both are present: ZipcodeInputProfile "11111" with ZipcodeInput
	 * "22222" gives zipCode "22222". Moving these blocks changes which value is kept.
	 */
	private DataObject mapProfileFields(DataObject req, DataObject accountData, DataObject carditem) {  
		if(req == null) {
			return accountData;
		}
		
		if(accountData == null) {
			accountData = new DataObject();
		}
		
		// UserIdInput is read after EmailAddressTextInput, so it wins when both are present.
		if(req.has(EMAIL_ADDRESS_TEXT_INPUT)) {
			accountData.put(USER_ID, req.getString(EMAIL_ADDRESS_TEXT_INPUT));
		}
		
		if(req.has(USER_ID_INPUT)) {
			accountData.put(USER_ID, req.getString(USER_ID_INPUT));
		}
				
		// PinInput takes precedence. memberPinInputProfile is only read when PinInput is absent.
		if(req.has(PIN_INPUT)) {
			accountData.put(MEMBER_PIN, req.getString(PIN_INPUT));
		}else if(req.has(MEMBER_PIN_INPUT_PROFILE)){
			accountData.put(MEMBER_PIN,req.getString(MEMBER_PIN_INPUT_PROFILE));
		}
		// The toggle is inverted: "true" becomes "INACT" and "false" becomes "ACT", ignoring case.
		// Any other value passes through unchanged. The result is written back into req, so the
		// caller sees the rewritten value afterwards.
		if(req.has(MEMBER_ID_STATUS_TOGGLE)) {
			if(req.getString(MEMBER_ID_STATUS_TOGGLE).equalsIgnoreCase("true")){				
				req.put(MEMBER_ID_STATUS_TOGGLE, "INACT");
			}else if(req.getString(MEMBER_ID_STATUS_TOGGLE).equalsIgnoreCase("false")){				
				req.put(MEMBER_ID_STATUS_TOGGLE, "ACT");
			}
			accountData.put(MEMBER_ID_STATUS, req.getString(MEMBER_ID_STATUS_TOGGLE));
		}

		if(req.has(PROFILE_FNAME_TEXT_INPUT)) {
			accountData.put(FIRST_NAME, req.getString(PROFILE_FNAME_TEXT_INPUT));
		}
		if(req.has(FIRST_NAME_INPUT)) {
			accountData.put(FIRST_NAME, req.getString(FIRST_NAME_INPUT));
		}
		
		// The phone blocks all write PHONE_NUMBER, and each replaces the one before it. The last
		// key present wins. PhoneInput comes last and stores a single object instead of a
		// one-element list.
		if(req.has(MOBILE_NUMBER_INPUT)) {
			final DataObject phoneNumber = new DataObject();
			phoneNumber.put(NUMBER, req.getString(MOBILE_NUMBER_INPUT));
			phoneNumber.put(TYPE, MOBILE_TYPE);
			phoneNumber.put(CATEGORY, TYPE_P);
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		
		//Primary Phone
		if(req.has(PRIMARY_PHONE_INPUT)) {
			final DataObject phoneNumber = new DataObject();
			phoneNumber.put(NUMBER, req.getString(PRIMARY_PHONE_INPUT));
			phoneNumber.put(CATEGORY, TYPE_P);
			phoneNumber.put(TYPE, MOBILE_TYPE);
			
			//For other
			if( req.has(PRIMARY_PHONE_MOBILE_TYPE_IMAGE) && !req.getBoolean(PRIMARY_PHONE_MOBILE_TYPE_IMAGE)){
				phoneNumber.put(TYPE, OTHER_TYPE);
			}
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		
		//Secondary Phone
		if(req.has(SECONDARY_PHONE_INPUT)) {
			final DataObject phoneNumber = new DataObject();
			phoneNumber.put(NUMBER, req.getString(SECONDARY_PHONE_INPUT));
			phoneNumber.put(CATEGORY, "S");
			phoneNumber.put(TYPE, MOBILE_TYPE);
			//For other
			if( req.has(PRIMARY_PHONE_MOBILE_TYPE_IMAGE) && !req.getBoolean(PRIMARY_PHONE_MOBILE_TYPE_IMAGE)){
				phoneNumber.put(TYPE, OTHER_TYPE);
			}
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		
		if(req.has(PHONE_INPUT)) {
			final DataObject phoneObj = new DataObject();
			phoneObj.put(NUMBER, req.getString(PHONE_INPUT));
			phoneObj.put(TYPE, MOBILE_TYPE);
			phoneObj.put(CATEGORY, TYPE_P);
			accountData.putObject(PHONE_NUMBER, phoneObj);
		}
		
		//Address
		final DataObject address = new DataObject(); 
		
		if(req.has(ZIPCODE_INPUT_PROFILE)) {
			address.put(ZIP_CODE, req.getString(ZIPCODE_INPUT_PROFILE));			
		}
		
		if(req.has(ZIPCODE_INPUT)) {
			address.put(ZIP_CODE, req.getString(ZIPCODE_INPUT));			
		}
		
		address.put(TYPE, TYPE_P);
		
		if(req.has(STATE_INPUT_PROFILE)) {
			address.put(STATE_CODE, req.getString(STATE_INPUT_PROFILE));			
		}
		
		if(req.has(STATE_INPUT)) {
			address.put(STATE_CODE, req.getString(STATE_INPUT));			
		}
		
		if(req.has(CITY_INPUT_PROFILE)) {
			address.put(CITY, req.getString(CITY_INPUT_PROFILE));			
		}

		if(req.has(CITY_INPUT)) {
			address.put(CITY, req.getString(CITY_INPUT));			
		}
		
		if(req.has(STREET_1_INPUT_PROFILE)) {
			address.put(STREET1, req.getString(STREET_1_INPUT_PROFILE));			
		}
		if(req.has(STREET_1_INPUT)) {
			address.put(STREET1, req.getString(STREET_1_INPUT));			
		}
		if(req.has(STREET_2_INPUT_PROFILE)) {
			address.put(STREET2, req.getString(STREET_2_INPUT_PROFILE));			
		}
		if(req.has(STREET_2_INPUT)) {
			address.put(STREET2, req.getString(STREET_2_INPUT));			
		}
		
		final List list = new ArrayList();
		list.add(address);
		accountData.putList(ADDRESS, list);
		
		//DateOfBirth
		if(req.has(DATE_OF_BIRTH_INPUT_PROFILE)) {
			accountData.put("dateOfBirth", req.getString(DATE_OF_BIRTH_INPUT_PROFILE));			
		}
		
		if(req.has(DATE_OF_BIRTH_INPUT)) {
			accountData.put("dateOfBirth", req.getString(DATE_OF_BIRTH_INPUT));			
		}
		
		//LastName
		if(req.has(LAST_NAME_INPUT)) {
			accountData.put(LAST_NAME, req.getString(LAST_NAME_INPUT));			
		}	
				
		//Gender
		if(req.has(GENDER_INPUT_PROFILE)) {
			accountData.put("gender", req.getString(GENDER_INPUT_PROFILE));			
		}
		
		if(req.has(GENDER_INPUT)) {
			accountData.put("gender", req.getString(GENDER_INPUT));			
		}
		
		//Household size
		if(req.has(HOUSEHOLD_SIZE_INPUT_PROFILE)) {
			accountData.put("householdSize", req.getString(HOUSEHOLD_SIZE_INPUT_PROFILE));			
		}
		
		if(req.has(HOUSEHOLD_SIZE_INPUT)) {
			accountData.put("householdSize", req.getString(HOUSEHOLD_SIZE_INPUT));			
		}
		
		//Household income
		if(req.has(HOUSEHOLD_INCOME_INPUT_PROFILE)) {
			accountData.put("householdIncome", req.getString(HOUSEHOLD_INCOME_INPUT_PROFILE));			
		}
		
		if(req.has(HOUSEHOLD_INCOME_INPUT)) {
			accountData.put("householdIncome", req.getString(HOUSEHOLD_INCOME_INPUT));			
		}
		
		//Shipping Address
		if(req.has(SHIPPING_ZIPCODE_INPUT)) {
			final DataObject shippingAddress = new DataObject();
			if(req.has(SHIPPING_ZIPCODE_INPUT)) {
				shippingAddress.put(ZIP_CODE, req.getString(SHIPPING_ZIPCODE_INPUT));			
			}
			address.put(TYPE, "S");		
			if(req.has(SHIPPING_STATE_INPUT)) {
				shippingAddress.put(STATE_CODE, req.getString(SHIPPING_STATE_INPUT));			
			}
			if(req.has(SHIPPING_CITY_INPUT)) {
				shippingAddress.put(CITY, req.getString(SHIPPING_CITY_INPUT));		
			}
			if(req.has(SHIPPING_STREET_1_INPUT)) {
				shippingAddress.put(STREET1, req.getString(SHIPPING_STREET_1_INPUT));			
			}
			if(req.has(SHIPPING_STREET_2_INPUT)) {
				shippingAddress.put(STREET2, req.getString(SHIPPING_STREET_2_INPUT));			
			}
			final List shipping = new ArrayList();
			list.add(shippingAddress);
			accountData.putList(ADDRESS, shipping);
		}
		return accountData;
	}

	/**
	 * req must not be null and must hold "url". The template is resolved with no data object, so
	 * only stored values can fill it.
	 */
	private ResponseData postToUrl(final DataObject req) {
		final ApiRequest request = new ApiRequest(ApiRequest.Method.POST);
		request.setUrl(ApiRequest.buildUrl(com.quaridor.ccmd.data.tools.TemplateResolver.resolve(req.getString("url"), null)).toString());
		request.setAuthType("apiAuthType");
		request.prepare();
				
		addHeaders(request, req);
		addQueryAndPostParams(request, req);
		
		final String result = SessionManager.getInstance().request(request);
		
		return new ResponseData(result);
	}
}
