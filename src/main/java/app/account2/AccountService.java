/*
 * Turns named account actions into HTTP calls to member, offer, card and retailer services, and
 * returns the replies as ApiResponse objects. executeAction resolves the templates in the request
 * data, makes sure pathParams, queryParams and postParams exist, and dispatches on actionName to a
 * builder method. Names it does not match go to loadCategories or to a generic request. The
 * builders set the method, URL and auth type, merge params through addQueryAndPostParams, send
 * through SessionManager and wrap the reply. Most member calls run only when DataStore holds
 * non-empty UserData, the source of the account number. init must run first: it sets the context
 * and fills the static field maps that rename form fields.
 */
package app.account2;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.Distance;
import app.action2.GeoBounds;
import app.action2.JsonData;
import app.action2.ResponseManipulator;
import app.auth.AuthTokens;
import app.bridge.MapConverter;
import app.ui2.DebugLog;
import auth.AccessTokenStore;
import cache.CacheStore;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.CommonInit;
import com.melvero.common.data.DataLoadHelperInterface;
import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import app.action2.VariableStore;
import requests.HttpRequest;
import requests.HttpRequest.HttpMethod;
import app.network.okhttp.SessionManager;
import app.network.okhttp.TaskRunner;

// Builds and sends the account-related server requests (card linking, rewards, cards, preferences).
public class AccountService {

	private static final String TAG = AccountService.class.getSimpleName();

	/**
	 * Same DataStore key as the "UserData" literal used across the class; the accountNumber in
	 * that record is what the member URLs are built from.
	 */
	private static final String USER_DATA						= "UserData";
	/**
	 * DataStore key dropped after a successful card link. With SELECTED_PATH appended, it also
	 * names the VariableStore counter that is removed at the same time.
	 */
	private static final String MATCHING_LOYALTY_CARD_RANGE		= "MatchingLoyaltyCardRangeData";
	/**
	 * DataStore key of the stored referral parameters. addReferringParams reads it, and
	 * updateMemberAttributes uses the same key as a literal and clears it after a successful send.
	 */
	private static final String BRANCH_DATA						= "Internal_BranchReferringParamData";
	private static final String SELECTED_PATH					= ".retailers[selected]";
	/**
	 * Key under which the account number is read from UserData and written into link request
	 * bodies.
	 */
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
	/**
	 * Phone type codes: M is the default, and O is used when the form holds
	 * PrimaryPhoneMobileTypeImage and it is false.
	 */
	private static final String MOBILE_TYPE						= "M";
	private static final String OTHER_TYPE						= "O";
	private static final String CATEGORY						= "category";
	private static final String MEMBER_PIN						= "memberPin";
	private static final String MEMBER_ID_STATUS				= "memberIdStatus";
	private static final String ADDRESS							= "address";
	private static final String STREET1							= "street1";
	private static final String STREET2							= "street2";
	private static final String CITY							= "city";
	/**
	 * Serves both as the category of a primary phone entry and as the type of the profile address;
	 * secondary phones and shipping addresses use "S" instead.
	 */
	private static final String TYPE_P							= "P";
	private static final String STATE_CODE						= "stateCode";
	private static final String ZIP_CODE						= "zipCode";
	/**
	 * Screen field names read from form data. Where a Profile name and a plain name fill the same
	 * request field, mapProfileFields reads the Profile one first, so the plain one wins when both
	 * are present.
	 */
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
	/**
	 * Reply key of the card link call. updateCardLink turns the value LINKED into responseCode
	 * SUCCESS and any other value into an error entry.
	 */
	private static final String LOYALTY_CARD_LINK_RESULT		= "linkResult";
	private static final String LINKED							= "linked";

	/**
	 * Login renames, filled by populateFieldMaps and applied by login through copyWithKeyMap; the
	 * map stays empty until init has run.
	 */
	public static final Map attributeMap = new HashMap();

	/**
	 * Rename map applied by sendSecurityCode; populateFieldMaps puts in only EmailAddressInput,
	 * which is sent as userId.
	 */
	public static final Map detailCache = new HashMap();

	/**
	 * Rename map for the card link forms of linkCard and updateCardLink and for the card order
	 * form of orderFrCard.
	 */
	public static final Map addressFieldMap = new HashMap();

	public static final Map addressFieldMap2 = new HashMap();

	/**
	 * Rename map for the signup form handled by signUp.
	 */
	public static final Map formFieldMap = new HashMap();

	/**
	 * Rename map for the card fields handled by submitPaymentCard.
	 */
	public static final Map billingFieldMap = new HashMap();

	/**
	 * Rename map for the password change form handled by changePassword.
	 */
	public static final Map fieldMap = new HashMap();

	public static final Map listenerMap = new HashMap();

	/**
	 * Application context stored by init. checkProjectUpdates and fetchSettings read it, so both
	 * need init to have run first.
	 */
	private Context context;
	private boolean initialized = false;

	/**
	 * Private, so getInstance is the only source of the object.
	 */
	private AccountService() {}

	/**
	 * The static field is created when getInstance first touches the holder class. The JVM runs
	 * class initialization once, so all callers share one instance.
	 */
	private abstract static class InstanceHolder {
		public final static AccountService instance = new AccountService();
	}
	
	public static AccountService getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * POSTs to members/{account}/paymentcard/unlink, resolved against params, with the member
	 * token; returns null when UserData is missing or empty.
	 */
	private ApiResponse unlinkPaymentCard(JsonData params) {
		JsonData accountData = DataStore.getInstance().getData("UserData");
		String noResponse = null;
		ApiResponse apiResponse = null;
		if (accountData != null && !accountData.isEmpty()) {
			String state = "0";
			// flag parses to 0, so the else branch runs: the path template is resolved against
			// params, pathState becomes "36" and step becomes 6.
			int flag = Integer.parseInt("0");
			String nextState = "36";
			String path = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
			String pathState;
			String rawPath;
			int step;
			if (flag != 0) {
				pathState = "0";
				rawPath = null;
				step = 11;
			} else {
				path = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/paymentcard/unlink", params);
				pathState = "36";
				step = 6;
				rawPath = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
			}
			int step2 = 0;
			HttpRequest req;
			int step1;
			// From here the fixed values pick one path. step 6 creates the POST and resets
			// pathState, which leads to setting the URL (step1 = 6) and then the auth type.
			// Because state stays "0", addQueryAndPostParams runs with step2 = 9.
			if (step != 0) {
				req = new HttpRequest(HttpRequest.HttpMethod.POST);
				pathState = "0";
				step1 = 0;
			} else {
				step1 = step + 11;
				path = rawPath;
				req = null;
			}
			if (Integer.parseInt(pathState) != 0) {
				step1 += 9;
				req = null;
				nextState = pathState;
			} else {
				// This path is built with buildPaymentUrl rather than buildUrl.
				req.setUrl(HttpRequest.buildPaymentUrl(path).toString());
				step1 += 6;
			}
			if (step1 != 0) {
				req.setAuthType("memberAuthType");
			} else {
				step2 = step1 + 7;
				state = nextState;
			}
			if (Integer.parseInt(state) != 0) {
				step2 += 4;
			} else {
				addQueryAndPostParams(req, params);
				step2 += 9;
			}
			// step2 is 9 at this point, so the request is sent whenever UserData is present.
			String responseStr = step2 != 0 ? SessionManager.getInstance().request(req) : noResponse;
			apiResponse = new ApiResponse(responseStr);
		}
		return apiResponse;
	}

	/**
	 * GETs members/{account}/rewardsInProgress with earnFlag=Y and, when a current location is
	 * stored, a bounding box around it; returns null without UserData.
	 */
	private ApiResponse getNearbyRewards(JsonData params) {
		JsonData accountData = DataStore.getInstance().getData("UserData");
		ApiResponse apiResponse;
		if (accountData != null && !accountData.isEmpty()) {
			HttpRequest req = new HttpRequest(HttpRequest.HttpMethod.GET);
			String state = "0";
			String pathState;
			int step;
			String uri;
			// The test is false, so uri takes the template, step is 14 and pathState is "13". step
			// 14 then resolves the template and resets pathState, so buildUrl sets the URL and
			// step becomes 15.
			if (Integer.parseInt("0") != 0) {
				pathState = "0";
				step = 13;
				req = null;
				uri = null;
			} else {
				uri = "members/|~ UserData.accountNumber ~|/rewardsInProgress";
				step = 14;
				pathState = "13";
			}
			int step2 = 0;
			if (step != 0) {
				uri = ContentUtils.resolveWithData(uri, params);
				pathState = "0";
				step = 0;
			} else {
				step += 15;
			}
			if (Integer.parseInt(pathState) != 0) {
				step += 14;
			} else {
				req.setUrl(HttpRequest.buildUrl(uri).toString());
				step += 15;
				pathState = "13";
			}
			Location targetLocation;
			// step is 15, so a Location with the "ccmdCustom" provider name is created and
			// pathState is reset, which selects the DataStore and the "CurrentLocation" key below.
			if (step != 0) {
				targetLocation = new Location("ccmdCustom");
				pathState = "0";
			} else {
				targetLocation = null;
			}
			DataStore dataStore;
			String locationKey;
			if (Integer.parseInt(pathState) != 0) {
				targetLocation = null;
				dataStore = null;
				locationKey = null;
			} else {
				dataStore = DataStore.getInstance();
				locationKey = "CurrentLocation";
			}
			JsonData currentLocation = dataStore.getData(locationKey);
			int authStep = 6;
			// Without a stored CurrentLocation no coordinate params are added. The rewards flags,
			// auth type and action params further down are still set, and the request still goes
			// out.
			if (currentLocation != null) {
				// Coordinates are stored as text and parsed with Double.parseDouble, which throws
				// NumberFormatException on text that is not a number.
				targetLocation.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
				int boundsStep;
				if (Integer.parseInt("0") != 0) {
					boundsStep = 7;
				} else {
					targetLocation.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));
					boundsStep = 12;
					state = "13";
				}
				GeoBounds geoBounds;
				int paramStep;
				if (boundsStep != 0) {
					// mapRadius from config is parsed as a number of kilometres and passed with
					// the location to GeoBounds.boxAround; a value that does not parse throws
					// NumberFormatException.
					geoBounds = GeoBounds.boxAround(targetLocation, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius"))));
					paramStep = 0;
					state = "0";
				} else {
					paramStep = boundsStep + 7;
					geoBounds = null;
				}
				int paramStep2;
				// state alternates between "13" and "0" so that each bound param is added once, in
				// the order min and max latitude, then min and max longitude.
				if (Integer.parseInt(state) != 0) {
					paramStep2 = paramStep + 13;
					geoBounds = null;
				} else {
					req.addParam("minLatitude", String.valueOf(geoBounds.getMinLatitude()));
					paramStep2 = paramStep + 7;
					state = "13";
				}
				int paramStep3;
				if (paramStep2 != 0) {
					req.addParam("maxLatitude", String.valueOf(geoBounds.getMaxLatitude()));
					paramStep3 = 0;
					state = "0";
				} else {
					paramStep3 = paramStep2 + 6;
				}
				if (Integer.parseInt(state) != 0) {
					paramStep3 += 14;
				} else {
					req.addParam("minLongitude", String.valueOf(geoBounds.getMinLongitude()));
					paramStep3 += 10;
				}
				if (paramStep3 != 0) {
					req.addParam("maxLongitude", String.valueOf(geoBounds.getMaxLongitude()));
				}
				// The stored text values are sent unchanged, next to the box.
				req.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
				req.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));
			}
			req.addParam("rewardsInProgress", "Y");
			String flagState;
			if (Integer.parseInt("0") != 0) {
				flagState = "0";
			} else {
				req.addParam("earnFlag", "Y");
				authStep = 7;
				flagState = "13";
			}
			// authStep is 7, so combinedAuthType is set and flagState is reset to "0". That adds
			// the action params and leaves step2 at 9, so the request is sent.
			if (authStep != 0) {
				req.setAuthType("combinedAuthType");
				flagState = "0";
			} else {
				step2 = authStep + 9;
			}
			if (Integer.parseInt(flagState) != 0) {
				step2 += 4;
			} else {
				addQueryAndPostParams(req, params);
				step2 += 9;
			}
			String responseStr = step2 != 0 ? SessionManager.getInstance().request(req) : null;
			apiResponse = new ApiResponse(responseStr);
		} else {
			// A missing member gives null rather than an error reply; executeAction hands that
			// null to prefixErrorCodes, which returns it unchanged.
			apiResponse = null;
		}
		return apiResponse;
	}

	/**
	 * POSTs {accountNumber} to members/cardunlink with the API token; returns null when UserData
	 * is missing or empty.
	 */
	private ApiResponse unlinkCard(JsonData params) {
		String state = "0";
		int flag = Integer.parseInt("0");
		int step = 13;
		String noResponse = null;
		ApiResponse apiResponse = null;
		int dataStep;
		JsonData data;
		// flag is 0, so an empty body object is created and dataStep 7 selects the UserData lookup
		// below.
		if (flag != 0) {
			dataStep = 13;
			data = null;
		} else {
			data = new JsonData();
			dataStep = 7;
		}
		DataStore dataStore;
		String dataKey;
		if (dataStep != 0) {
			dataStore = DataStore.getInstance();
			dataKey = "UserData";
		} else {
			data = null;
			dataStore = null;
			dataKey = null;
		}
		JsonData accountData = dataStore.getData(dataKey);
		if (accountData != null && !accountData.isEmpty()) {
			// The body starts with only accountNumber; postParams from params are written into
			// this same body later.
			data.putString("accountNumber", accountData.getStringOrEmpty("accountNumber"));
			int flag1 = Integer.parseInt("0");
			String nextState = "19";
			String urlState;
			HttpRequest req;
			if (flag1 != 0) {
				step = 6;
				urlState = "0";
				req = null;
			} else {
				req = new HttpRequest(HttpRequest.HttpMethod.POST);
				urlState = "19";
			}
			int step2 = 0;
			// step is still 13, so the URL is set. urlState "0" then sets the auth type (step 7),
			// step 7 sets the body, and state "0" adds params with step2 14 before the send.
			if (step != 0) {
				req.setUrl(HttpRequest.buildUrl("members/cardunlink").toString());
				urlState = "0";
				step = 0;
			} else {
				step += 12;
				req = null;
			}
			if (Integer.parseInt(urlState) != 0) {
				step += 9;
				nextState = urlState;
			} else {
				req.setAuthType("apiAuthType");
				step += 7;
			}
			if (step != 0) {
				// The body goes in before addQueryAndPostParams, which writes postParams into an
				// existing body instead of creating a new one.
				req.setBody(data);
			} else {
				step2 = step + 15;
				state = nextState;
			}
			if (Integer.parseInt(state) != 0) {
				step2 += 15;
			} else {
				addQueryAndPostParams(req, params);
				step2 += 14;
			}
			String responseStr = step2 != 0 ? SessionManager.getInstance().request(req) : noResponse;
			apiResponse = new ApiResponse(responseStr);
		}
		return apiResponse;
	}

	/**
	 * POSTs to the action's own "url" value, resolved as a template, with the member token; it
	 * runs without a UserData check.
	 */
	private ApiResponse postUrl(JsonData params) {
		String state = "0";
		int flag = Integer.parseInt("0");
		String nextState = "26";
		String noResponse = null;
		int step;
		String urlState;
		HttpRequest req;
		// flag is 0, so the POST is created with step 4. step 4 reads url and resets urlState,
		// which resolves it (step 2). The URL is then set, urlState "0" sets auth with step2 14,
		// params are added, and state stays "0", so the request is sent.
		if (flag != 0) {
			step = 12;
			urlState = "0";
			req = null;
		} else {
			req = new HttpRequest(HttpRequest.HttpMethod.POST);
			step = 4;
			urlState = "26";
		}
		int step2 = 0;
		String url;
		if (step != 0) {
			url = params.getStringOrEmpty("url");
			urlState = "0";
			step = 0;
		} else {
			step += 6;
			url = null;
			req = null;
		}
		String resolvedUrl;
		if (Integer.parseInt(urlState) != 0) {
			step += 15;
			resolvedUrl = null;
		} else {
			// The url is resolved without local data, unlike the member paths that resolve against
			// params.
			resolvedUrl = ContentUtils.resolveWithData(url, null);
			step += 2;
			urlState = "26";
		}
		if (step != 0) {
			req.setUrl(HttpRequest.buildUrl(resolvedUrl).toString());
			urlState = "0";
		} else {
			step2 = step + 11;
		}
		if (Integer.parseInt(urlState) != 0) {
			step2 += 4;
			nextState = urlState;
		} else {
			req.setAuthType("memberAuthType");
			step2 += 14;
		}
		if (step2 != 0) {
			addQueryAndPostParams(req, params);
		} else {
			state = nextState;
		}
		String responseStr = Integer.parseInt(state) == 0 ? SessionManager.getInstance().request(req) : noResponse;
		return new ApiResponse(responseStr);
	}

	/**
	 * Forwards to fetchNearbyLocations, where uri becomes the offerId filter; sendUserRequest does
	 * the same.
	 */
	private ApiResponse sendRequest(String uri, JsonData params) {
		return fetchNearbyLocations(uri, params);
	}

	/**
	 * POSTs to members/{account}/retailers/{id}/cards, where id is the participantUDK config
	 * value, and copies the first returned card's cardNumber into UserData; returns null without
	 * UserData.
	 */
	private ApiResponse fetchRetailerCard(JsonData params) {
		JsonData accountData = DataStore.getInstance().getData("UserData");
		ApiResponse apiResponse = null;
		JsonData card = null;
		if (accountData != null && !accountData.isEmpty()) {
			String configKey = accountData.getStringOrEmpty("accountNumber");
			int flag = Integer.parseInt("0");
			String nextState = "8";
			String accountNumber;
			int step;
			String state;
			// flag is 0, so accountNumber takes the stored number and configKey is switched to
			// "participantUDK", whose config value becomes the retailer id.
			if (flag != 0) {
				accountNumber = null;
				state = "0";
				step = 10;
			} else {
				step = 6;
				state = "8";
				accountNumber = configKey;
				configKey = "participantUDK";
			}
			int cardStep = 11;
			String retailerId;
			HttpRequest req;
			int step2;
			// step 6 creates the POST and resets state, so the URL is set (step2 9). That sets
			// member auth and resets state and step2, which adds params (step2 12). The request is
			// then sent with nextState "0", so the reply is wrapped.
			if (step != 0) {
				retailerId = ConfigManager.getConfigValue(configKey);
				req = new HttpRequest(HttpRequest.HttpMethod.POST);
				state = "0";
				step2 = 0;
			} else {
				retailerId = null;
				step2 = step + 11;
				req = null;
			}
			if (Integer.parseInt(state) != 0) {
				step2 += 8;
				req = null;
			} else {
				req.setUrl(HttpRequest.buildUrl("members/" + accountNumber + "/retailers/" + retailerId + "/cards").toString());
				step2 += 9;
				state = "8";
			}
			if (step2 != 0) {
				req.setAuthType("memberAuthType");
				state = "0";
				step2 = 0;
			} else {
				step2 += 14;
			}
			if (Integer.parseInt(state) != 0) {
				step2 += 10;
				nextState = state;
			} else {
				addQueryAndPostParams(req, params);
				step2 += 12;
			}
			String responseStr;
			if (step2 != 0) {
				responseStr = SessionManager.getInstance().request(req);
				nextState = "0";
			} else {
				responseStr = null;
			}
			if (Integer.parseInt(nextState) != 0) {
				apiResponse = null;
			} else {
				apiResponse = new ApiResponse(responseStr);
			}
			// apiResponse is never null here, since nextState was reset to "0" when the request
			// was sent.
			if (apiResponse.isSuccess()) {
				// Only the first card is used; an empty list leaves UserData as it was.
				List cardList = apiResponse.getList("retailerCards");
				if (cardList.size() > 0) {
					Object firstCard = cardList.get(0);
					String cardKey;
					if (Integer.parseInt("0") != 0) {
						cardStep = 4;
						cardKey = null;
					} else {
						card = (JsonData) firstCard;
						cardKey = "cardNumber";
					}
					if (cardStep != 0) {
						accountData.putString("cardNumber", card.getStringOrEmpty(cardKey));
					}
					// The updated record is stored back under "UserData" with the "secure" mode.
					DataStore.getInstance().put("UserData", accountData, "secure");
				}
			}
			card = apiResponse;
		}
		return apiResponse;
	}

	/**
	 * GETs members/{account}/preferences with the member token; returns null without UserData.
	 */
	private ApiResponse getPreferences(JsonData params) {
		JsonData accountData = DataStore.getInstance().getData("UserData");
		String noResponse = null;
		ApiResponse apiResponse = null;
		if (accountData != null && !accountData.isEmpty()) {
			String accountNumber = accountData.getStringOrEmpty("accountNumber");
			String state = "0";
			int flag = Integer.parseInt("0");
			String nextState = "14";
			int step;
			HttpRequest req;
			String urlState;
			// flag is 0, so the GET is created with step 12, which sets the URL and resets
			// urlState. That sets member auth (step 4), step 4 adds params, and state stays "0",
			// so the request is sent.
			if (flag != 0) {
				step = 7;
				accountNumber = null;
				req = null;
				urlState = "0";
			} else {
				req = new HttpRequest(HttpRequest.HttpMethod.GET);
				urlState = "14";
				step = 12;
			}
			if (step != 0) {
				req.setUrl(HttpRequest.buildUrl("members/" + accountNumber + "/preferences").toString());
				step = 0;
				urlState = "0";
			} else {
				step += 15;
				req = null;
			}
			if (Integer.parseInt(urlState) != 0) {
				step += 6;
				nextState = urlState;
			} else {
				req.setAuthType("memberAuthType");
				step += 4;
			}
			if (step != 0) {
				addQueryAndPostParams(req, params);
			} else {
				state = nextState;
			}
			String responseStr = Integer.parseInt(state) == 0 ? SessionManager.getInstance().request(req) : noResponse;
			apiResponse = new ApiResponse(responseStr);
		}
		return apiResponse;
	}

	// Splits the member's cards into loyalty, payment, FR and ACH lists and caches the full list.
	private ApiResponse getSortedCards(JsonData params) {
		JsonData accountData = DataStore.getInstance().getData("UserData");
		ApiResponse apiResponse;
		if (accountData != null && !accountData.isEmpty()) {
			// The fixed values run the steps in order: resolve the cards path against params, set
			// the URL, set member auth, then add params. step ends at 14, so the request is sent.
			HttpRequest req = new HttpRequest(HttpRequest.HttpMethod.GET);
			String state = "0";
			int flag = Integer.parseInt("0");
			String nextState = "15";
			String urlState;
			String path;
			int step;
			if (flag != 0) {
				urlState = "0";
				req = null;
				path = null;
				step = 6;
			} else {
				path = "members/|~ UserData.accountNumber ~|/cards";
				step = 4;
				urlState = "15";
			}
			if (step != 0) {
				path = ContentUtils.resolveWithData(path, params);
				urlState = "0";
				step = 0;
			} else {
				step += 14;
			}
			if (Integer.parseInt(urlState) != 0) {
				step += 5;
			} else {
				req.setUrl(HttpRequest.buildUrl(path).toString());
				step += 12;
				urlState = "15";
			}
			if (step != 0) {
				req.setAuthType("memberAuthType");
				urlState = "0";
				step = 0;
			} else {
				step += 8;
			}
			if (Integer.parseInt(urlState) != 0) {
				step += 7;
			} else {
				addQueryAndPostParams(req, params);
				step += 14;
			}
			String responseStr = step != 0 ? SessionManager.getInstance().request(req) : null;
			apiResponse = new ApiResponse(responseStr);
			// Only a successful reply is split and cached; any other reply is returned untouched.
			if (apiResponse.isSuccess()) {
				// New lists are passed down through achCards. The first ends as paymentCards, the
				// second as frCards, the third as loyaltyCards, and the fourth stays achCards, so
				// each category gets a list of its own.
				List achCards = new ArrayList<>();
				List paymentCards;
				String listState;
				int listStep;
				if (Integer.parseInt("0") != 0) {
					listState = "0";
					listStep = 9;
					paymentCards = null;
				} else {
					List created = new ArrayList<>();
					listState = "15";
					listStep = 6;
					paymentCards = achCards;
					achCards = created;
				}
				List frCards;
				if (listStep != 0) {
					List created = new ArrayList<>();
					listState = "0";
					listStep = 0;
					frCards = achCards;
					achCards = created;
				} else {
					listStep += 5;
					frCards = null;
				}
				List loyaltyCards;
				if (Integer.parseInt(listState) != 0) {
					listStep += 10;
					loyaltyCards = null;
				} else {
					List created = new ArrayList<>();
					listStep += 8;
					loyaltyCards = achCards;
					achCards = created;
				}
				List cardList;
				if (listStep != 0) {
					cardList = apiResponse.getList("retailerCards");
				} else {
					achCards = null;
					cardList = null;
				}
				for (Object item : cardList) {
					int cardStep;
					JsonData card;
					String value;
					if (Integer.parseInt("0") != 0) {
						cardStep = 12;
						card = null;
						value = null;
					} else {
						// value first holds the cardType. The next branch, taken since cardStep is
						// 10, moves it to cardType and puts the retailerId into value.
						card = (JsonData) item;
						value = card.getStringOrEmpty("cardType");
						cardStep = 10;
					}
					String cardType;
					if (cardStep != 0) {
						String retailerId = card.getStringOrEmpty("retailerId");
						cardType = value;
						value = retailerId;
					} else {
						cardType = null;
					}
					// Tests run in order, so cardType wins over retailer id. {cardType:"ACH",
					// retailerId:"10001"} goes to achCards, {cardType:"", retailerId:"10001"} goes
					// to frCards, and a card matching no test goes to loyaltyCards. Comparisons
					// ignore case.
					if (!TextUtils.isEmpty(cardType) && "payment".equalsIgnoreCase(cardType)) {
						paymentCards.add(card);
						continue;
					}
					if (!TextUtils.isEmpty(cardType) && "ACH".equalsIgnoreCase(cardType)) {
						achCards.add(card);
						continue;
					}
					if (!TextUtils.isEmpty(value) && "10001".equalsIgnoreCase(value)) {
						frCards.add(card);
						continue;
					}
					loyaltyCards.add(card);
				}
				// The split lists replace retailerCards in the reply; cardList still holds the
				// original entries for the cache below.
				apiResponse.remove("retailerCards");
				String putState;
				int putStep;
				// The condition is false, so all four lists are put in the order loyalty, payment,
				// FR, ACH, and state stays "0", so workParams is created.
				if (Integer.parseInt("0") != 0) {
					putState = "0";
					putStep = 7;
				} else {
					apiResponse.putList("loyaltyCards", loyaltyCards);
					putState = "15";
					putStep = 6;
				}
				int putStep2;
				if (putStep != 0) {
					apiResponse.putList("paymentCards", paymentCards);
					putState = "0";
					putStep2 = 0;
				} else {
					putStep2 = putStep + 5;
				}
				int putStep3;
				if (Integer.parseInt(putState) != 0) {
					putStep3 = putStep2 + 12;
					nextState = putState;
				} else {
					apiResponse.putList("frCards", frCards);
					putStep3 = putStep2 + 10;
				}
				if (putStep3 != 0) {
					apiResponse.putList("achCards", achCards);
				} else {
					state = nextState;
				}
				JsonData workParams;
				if (Integer.parseInt(state) != 0) {
					workParams = null;
				} else {
					workParams = new JsonData();
				}
				// The complete, unsplit list is cached under "cards".
				workParams.putList("cards", cardList);
				CacheStore.store(workParams);
			}
		} else {
			apiResponse = null;
		}
		return apiResponse;
	}

	/**
	 * GET counterpart of postUrl: it reads the action's "url", resolves it and sends it with the
	 * member token, without a UserData check.
	 */
	private ApiResponse fetchUrl(JsonData params) {
		String state = "0";
		int flag = Integer.parseInt("0");
		String nextState = "38";
		String noResponse = null;
		HttpRequest req;
		String urlState;
		int step;
		// flag is 0, so the GET is created with step 3. url is read, resolved (step1 3) and set.
		// urlState "0" then sets auth with step2 10, which adds params, and state stays "0" for
		// the send.
		if (flag != 0) {
			urlState = "0";
			step = 14;
			req = null;
		} else {
			req = new HttpRequest(HttpRequest.HttpMethod.GET);
			step = 3;
			urlState = "38";
		}
		int step2 = 0;
		String url;
		if (step != 0) {
			url = params.getStringOrEmpty("url");
			urlState = "0";
			step = 0;
		} else {
			step += 15;
			req = null;
			url = null;
		}
		int step1;
		String resolvedUrl;
		if (Integer.parseInt(urlState) != 0) {
			step1 = step + 14;
			resolvedUrl = null;
		} else {
			resolvedUrl = ContentUtils.resolveWithData(url, null);
			step1 = step + 3;
			urlState = "38";
		}
		if (step1 != 0) {
			req.setUrl(HttpRequest.buildUrl(resolvedUrl).toString());
			urlState = "0";
		} else {
			step2 = step1 + 6;
		}
		if (Integer.parseInt(urlState) != 0) {
			step2 += 13;
			nextState = urlState;
		} else {
			req.setAuthType("memberAuthType");
			step2 += 10;
		}
		if (step2 != 0) {
			addQueryAndPostParams(req, params);
		} else {
			state = nextState;
		}
		String responseStr = Integer.parseInt(state) == 0 ? SessionManager.getInstance().request(req) : noResponse;
		return new ApiResponse(responseStr);
	}

	/**
	 * GETs members/{account}/rewardsInProgress with rewardsInProgress=Y and earnFlag=N under
	 * combined auth. Unlike getNearbyRewards it adds no location params. Returns null without
	 * UserData.
	 */
	private ApiResponse updateRewardsInProgress(JsonData params) {
		JsonData accountData = DataStore.getInstance().getData("UserData");
		String noResponse = null;
		ApiResponse apiResponse = null;
		if (accountData != null && !accountData.isEmpty()) {
			HttpRequest req = new HttpRequest(HttpRequest.HttpMethod.GET);
			String state = "0";
			int flag = Integer.parseInt("0");
			String nextState = "21";
			int step;
			String path;
			String urlState;
			// flag is 0, so the path is resolved against params with step 6 and the URL is set
			// (step 8). rewardsInProgress is added, urlState "0" adds earnFlag with step 2, step 2
			// sets auth, and state "0" adds params before the send.
			if (flag != 0) {
				step = 10;
				req = null;
				path = null;
				urlState = "0";
			} else {
				urlState = "21";
				step = 6;
				path = "members/|~ UserData.accountNumber ~|/rewardsInProgress";
			}
			int step2 = 0;
			if (step != 0) {
				path = ContentUtils.resolveWithData(path, params);
				urlState = "0";
				step = 0;
			} else {
				step += 11;
			}
			if (Integer.parseInt(urlState) != 0) {
				step += 9;
			} else {
				req.setUrl(HttpRequest.buildUrl(path).toString());
				step += 8;
				urlState = "21";
			}
			if (step != 0) {
				req.addParam("rewardsInProgress", "Y");
				urlState = "0";
				step = 0;
			} else {
				step += 14;
			}
			if (Integer.parseInt(urlState) != 0) {
				step += 11;
				nextState = urlState;
			} else {
				req.addParam("earnFlag", "N");
				step += 2;
			}
			if (step != 0) {
				req.setAuthType("combinedAuthType");
			} else {
				step2 = step + 8;
				state = nextState;
			}
			if (Integer.parseInt(state) != 0) {
				step2 += 13;
			} else {
				addQueryAndPostParams(req, params);
				step2 += 4;
			}
			String responseStr = step2 != 0 ? SessionManager.getInstance().request(req) : noResponse;
			apiResponse = new ApiResponse(responseStr);
		}
		return apiResponse;
	}

	
 	/**
 	 * GETs members/{account}/txnhistory with combined auth, adding pageNumber and pageSize only
 	 * when given; returns null without UserData.
 	 */
 	private ApiResponse fetchTransactionHistory(JsonData req, String pageNo, String itemsPerPage  ) {
		JsonData userData = DataStore.getInstance().getData(USER_DATA);
		ApiResponse result = null;
		
		if(userData != null && !userData.isEmpty()) {
			final HttpRequest request = new HttpRequest(HttpMethod.GET);
			request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/txnhistory", req)).toString());
			// Paging params go in before the action's own queryParams are added.
			addPagingParams(pageNo, itemsPerPage, request);		
			request.setAuthType("combinedAuthType");
			addQueryAndPostParams(request, req);
			String response =  SessionManager.getInstance().request(request);
			result = new ApiResponse(response);				
		}
	
		return result;
	}

 	/**
 	 * Each value is added only when non-empty. TextUtils.isEmpty treats null as empty, so callers
 	 * may pass null or "" to leave a value out.
 	 */
 	private void addPagingParams(String pageNo, String itemsPerPage, final HttpRequest request) {
		if(!TextUtils.isEmpty(pageNo)) {
			request.addParam("pageNumber", pageNo);
		}
		if(!TextUtils.isEmpty(itemsPerPage)) {
			request.addParam("pageSize", itemsPerPage);
		}
	}
	
 	/**
 	 * PUTs a card link to the "cardlink" service path with the API token; returns null without
 	 * UserData.
 	 */
 	private ApiResponse updateCardLink(JsonData req, JsonData carditem) {
		JsonData userData = DataStore.getInstance().getData(USER_DATA);
		 ApiResponse response = null; 
		
		if(userData != null && !userData.isEmpty()) {
			final HttpRequest request = new HttpRequest(HttpMethod.PUT);
			request.setUrl(HttpRequest.buildServiceUrl("cardlink").toString());
			request.setAuthType("apiAuthType");
			
			// With no form data no body is set here; addQueryAndPostParams later creates one if
			// carditem carries postParams.
			if(req != null){	
				// The form is renamed through addressFieldMap, then accountNumber from UserData is
				// added to the result.
				req = req.copyWithKeyMap(addressFieldMap);
				req.putString(ACCOUNT_NUMBER, userData.getString(ACCOUNT_NUMBER)); 
				request.setBody(req);
			}
			addQueryAndPostParams(request, carditem);
			String result = SessionManager.getInstance().request(request);
			 response = new ApiResponse(result);
			
			// The service reports its outcome in linkResult. LINKED in any case becomes
			// responseCode SUCCESS, and any other value adds error "ERROR". A reply without
			// linkResult is left as received.
			if(response.hasKey(LOYALTY_CARD_LINK_RESULT)){
				if(LINKED.equalsIgnoreCase(response.getString(LOYALTY_CARD_LINK_RESULT))){
					
					 response.putString(RESPONSE_CODE,SUCCESS);
				}else{
					response.putString(ERROR, "ERROR");
				}
			}
			// After a successful link, the stored matching card range and its selection counter
			// are dropped.
			if(response.isSuccess()){
				DataStore.getInstance().put(MATCHING_LOYALTY_CARD_RANGE, null, "no");
				VariableStore.getInstance().removeCounter(MATCHING_LOYALTY_CARD_RANGE + SELECTED_PATH);
			}
		}	
		
		return response;
	}
 	
 	/**
 	 * Copies referral data from the DataStore into the request's params. Entries prefixed "$exc_"
 	 * lose the prefix, and the grouped partner attributes, if there are any, go in as a list under
 	 * key.
 	 */
 	private void addReferringParams(final HttpRequest request, final String key) {
		final DataStore repository = DataStore.getInstance();
	
		final JsonData branchReferringData = repository.getData(BRANCH_DATA);
				
		final JsonData queryParams = request.getParams();
		
		if(branchReferringData != null && !branchReferringData.isEmpty()) {
			
			final Iterator i = branchReferringData.keys();
			
			// copy the prefixed referring params into the query, without their prefix
			while(i.hasNext()) {
				final String name = (String)i.next();
				// For example, an entry "$exc_campaign":"x" is added as campaign=x; entries
				// without the prefix are not copied here.
				if(name.startsWith("$exc_")) {
					final String value = branchReferringData.getString(name);
					queryParams.putString(name.replace("$exc_", ""), value);
				}
			}
			
			final ArrayList urls = AppBootstrap.BootstrapUtils.groupPartnerAttributes(branchReferringData);
		
			// An empty group adds nothing, so key is absent rather than holding an empty list.
			if(urls.size() > 0) {
				queryParams.putList(key, urls);
			}
		}
	}
 	
	/**
	 * Maps enrollment form fields onto request field names in accountData and returns it. A null
	 * form returns accountData unchanged, even when accountData is null.
	 */
	private JsonData mapEnrollmentFields(JsonData req, JsonData accountData) {
		if(req == null) {
			return accountData;
		}
	
		// A new object is made only for a null target. Otherwise fields are written into the
		// caller's object, so verifyAccount sees them without using the return value.
		if(accountData == null) {
			accountData = new JsonData();
		}
		
		if(req.hasKey(FIRST_NAME_INPUT)) {
			accountData.putString(FIRST_NAME, req.getString(FIRST_NAME_INPUT));
		}
		
		if(req.hasKey(LAST_NAME_INPUT)) {
			accountData.putString(LAST_NAME, req.getString(LAST_NAME_INPUT));
		}

		//MiddleNameInput-> middleName
		if(req.hasKey(MIDDLE_NAME_INPUT)) {
			accountData.putString("middleName", req.getString(MIDDLE_NAME_INPUT));
		}
	
		//GenderInput-> gender
		if(req.hasKey(GENDER_INPUT)) {
			accountData.putString("gender", req.getString(GENDER_INPUT));
		}
		
		//DateOfBirthInput-> dateOfBirth
		if(req.hasKey(DATE_OF_BIRTH_INPUT)) {
			accountData.putString("dateOfBirth", req.getString(DATE_OF_BIRTH_INPUT));
		}
		
		//EmailAddressInput ->emailAddress
		if(req.hasKey(EMAIL_ADDRESS_INPUT)) {
			accountData.putString("emailAddress", req.getString(EMAIL_ADDRESS_INPUT));
		}
		
		// PhoneInput stores phoneNumber as one object. PrimaryPhoneInput, checked after it,
		// replaces that with a one-entry list, so when both are present the list is kept.
		if(req.hasKey(PHONE_INPUT)) {
			final JsonData phoneObj = new JsonData();
			phoneObj.putString(NUMBER, req.getString(PHONE_INPUT));
			phoneObj.putString(TYPE, MOBILE_TYPE);
			phoneObj.putString(CATEGORY, TYPE_P);
			accountData.putObject(PHONE_NUMBER, phoneObj);
		}

		if(req.hasKey(PRIMARY_PHONE_INPUT)) {
			
			final JsonData phoneNumber = new JsonData();
			phoneNumber.putString(NUMBER, req.getString(PRIMARY_PHONE_INPUT));
			phoneNumber.putString(CATEGORY, TYPE_P);
			phoneNumber.putString(TYPE, MOBILE_TYPE);
			
			//For other
			if( req.hasKey(PRIMARY_PHONE_MOBILE_TYPE_IMAGE) && !req.getBoolean(PRIMARY_PHONE_MOBILE_TYPE_IMAGE)){
				phoneNumber.putString(TYPE, OTHER_TYPE);
			}
			
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		

		
		// The address is added only when zip, state, street1 and city are all present; street2
		// stays optional. Missing any one of the four drops the whole address.
		if(req.hasKey(ZIP_INPUT) && req.hasKey(STATE_INPUT) && req.hasKey(STREET_1_INPUT) && req.hasKey(CITY_INPUT)) {
			
			final JsonData address = new JsonData();
		
			address.putString(STREET1, req.getString(STREET_1_INPUT));
			
			if(req.hasKey(STREET_2_INPUT)) {
				address.putString(STREET2, req.getString(STREET_2_INPUT));
			}
			address.putString(CITY, req.getString(CITY_INPUT));
			address.putString(STATE_CODE, req.getString(STATE_INPUT));
			address.putString(ZIP_CODE, req.getString(ZIP_INPUT));
			accountData.putObject(ADDRESS, address);
		}
			
		return accountData;
	}
	
	/**
	 * POSTs the renamed card form plus accountNumber to members/cardlink with the API token.
	 * Returns null without UserData, and on success clears the matching card range as
	 * updateCardLink does.
	 */
	private ApiResponse linkCard(JsonData accountNumber, JsonData carditem) {
		// The first argument is the card form. It is renamed before the UserData check, so it must
		// be non-null even when no member is stored.
		JsonData linkData = accountNumber.copyWithKeyMap(addressFieldMap);
		JsonData userData = DataStore.getInstance().getData(USER_DATA);
		ApiResponse response = null;
		
		if(userData != null && !userData.isEmpty()) {
			linkData.putString(ACCOUNT_NUMBER, userData.getString(ACCOUNT_NUMBER));
			final HttpRequest request = new HttpRequest(HttpMethod.POST);
			request.setUrl(HttpRequest.buildUrl("members/cardlink").toString());
			request.setAuthType("apiAuthType");
			request.setBody(linkData);
			addQueryAndPostParams(request, carditem);
			
			final String result = SessionManager.getInstance().request(request);
			response = new ApiResponse(result);
			if(response.isSuccess()) {
						DataStore.getInstance().put(MATCHING_LOYALTY_CARD_RANGE, null, "no");
						VariableStore.getInstance().removeCounter(MATCHING_LOYALTY_CARD_RANGE + SELECTED_PATH);
			}
		}
		return response;
	}
	
	/**
	 * Maps profile form fields onto the member update body in accountData and returns it; carditem
	 * is not read. A null form returns accountData unchanged.
	 */
	private JsonData mapProfileFields(JsonData req, JsonData accountData, JsonData carditem) {  
		if(req == null) {
			return accountData;
		}
		
		if(accountData == null) {
			accountData = new JsonData();
		}
		
		if(req.hasKey(EMAIL_ADDRESS_TEXT_INPUT)) {
			accountData.putString(USER_ID, req.getString(EMAIL_ADDRESS_TEXT_INPUT));
		}
		
		// USER_ID_INPUT is read after EMAIL_ADDRESS_TEXT_INPUT, so it wins when both are present.
		if(req.hasKey(USER_ID_INPUT)) {
			accountData.putString(USER_ID, req.getString(USER_ID_INPUT));
		}
				
		// PinInput takes precedence; memberPinInputProfile is used only when PinInput is absent.
		if(req.hasKey(PIN_INPUT)) {
			accountData.putString(MEMBER_PIN, req.getString(PIN_INPUT));
		}else if(req.hasKey(MEMBER_PIN_INPUT_PROFILE)){
			accountData.putString(MEMBER_PIN,req.getString(MEMBER_PIN_INPUT_PROFILE));
		}
		if(req.hasKey(MEMBER_ID_STATUS_TOGGLE)) {
			// The form's own toggle value is rewritten: "true" becomes INACT and "false" becomes
			// ACT, ignoring case. Any other value is sent as it is.
			if(req.getString(MEMBER_ID_STATUS_TOGGLE).equalsIgnoreCase("true")){				
				req.putString(MEMBER_ID_STATUS_TOGGLE, "INACT");
			}else if(req.getString(MEMBER_ID_STATUS_TOGGLE).equalsIgnoreCase("false")){				
				req.putString(MEMBER_ID_STATUS_TOGGLE, "ACT");
			}
			accountData.putString(MEMBER_ID_STATUS, req.getString(MEMBER_ID_STATUS_TOGGLE));
		}

		if(req.hasKey(PROFILE_FNAME_TEXT_INPUT)) {
			accountData.putString(FIRST_NAME, req.getString(PROFILE_FNAME_TEXT_INPUT));
		}
		if(req.hasKey(FIRST_NAME_INPUT)) {
			accountData.putString(FIRST_NAME, req.getString(FIRST_NAME_INPUT));
		}
		
		// Each phone field replaces phoneNumber entirely, so only the last one present counts. The
		// order is mobile, primary, secondary, then PhoneInput, which stores an object instead of
		// a list.
		if(req.hasKey(MOBILE_NUMBER_INPUT)) {
			final JsonData phoneNumber = new JsonData();
			phoneNumber.putString(NUMBER, req.getString(MOBILE_NUMBER_INPUT));
			phoneNumber.putString(TYPE, MOBILE_TYPE);
			phoneNumber.putString(CATEGORY, TYPE_P);
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		
		//Primary Phone
		if(req.hasKey(PRIMARY_PHONE_INPUT)) {
			final JsonData phoneNumber = new JsonData();
			phoneNumber.putString(NUMBER, req.getString(PRIMARY_PHONE_INPUT));
			phoneNumber.putString(CATEGORY, TYPE_P);
			phoneNumber.putString(TYPE, MOBILE_TYPE);
			
			//For other
			if( req.hasKey(PRIMARY_PHONE_MOBILE_TYPE_IMAGE) && !req.getBoolean(PRIMARY_PHONE_MOBILE_TYPE_IMAGE)){
				phoneNumber.putString(TYPE, OTHER_TYPE);
			}
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		
		//Secondary Phone
		if(req.hasKey(SECONDARY_PHONE_INPUT)) {
			final JsonData phoneNumber = new JsonData();
			phoneNumber.putString(NUMBER, req.getString(SECONDARY_PHONE_INPUT));
			phoneNumber.putString(CATEGORY, "S");
			phoneNumber.putString(TYPE, MOBILE_TYPE);
			//For other
			if( req.hasKey(PRIMARY_PHONE_MOBILE_TYPE_IMAGE) && !req.getBoolean(PRIMARY_PHONE_MOBILE_TYPE_IMAGE)){
				// The secondary number takes its O type from the primary phone's toggle, since it
				// has no toggle of its own.
				phoneNumber.putString(TYPE, OTHER_TYPE);
			}
			final List list = new ArrayList();
			list.add(phoneNumber);
			accountData.putList(PHONE_NUMBER, list);
		}
		
		if(req.hasKey(PHONE_INPUT)) {
			final JsonData phoneObj = new JsonData();
			phoneObj.putString(NUMBER, req.getString(PHONE_INPUT));
			phoneObj.putString(TYPE, MOBILE_TYPE);
			phoneObj.putString(CATEGORY, TYPE_P);
			accountData.putObject(PHONE_NUMBER, phoneObj);
		}
		
		//Address
		final JsonData address = new JsonData(); 
		
		// An address entry of type P is always built, even when the form has no address field.
		// Each plain field is read after its Profile variant and wins over it.
		if(req.hasKey(ZIPCODE_INPUT_PROFILE)) {
			address.putString(ZIP_CODE, req.getString(ZIPCODE_INPUT_PROFILE));			
		}
		
		if(req.hasKey(ZIPCODE_INPUT)) {
			address.putString(ZIP_CODE, req.getString(ZIPCODE_INPUT));			
		}
		
		address.putString(TYPE, TYPE_P);
		
		if(req.hasKey(STATE_INPUT_PROFILE)) {
			address.putString(STATE_CODE, req.getString(STATE_INPUT_PROFILE));			
		}
		
		if(req.hasKey(STATE_INPUT)) {
			address.putString(STATE_CODE, req.getString(STATE_INPUT));			
		}
		
		if(req.hasKey(CITY_INPUT_PROFILE)) {
			address.putString(CITY, req.getString(CITY_INPUT_PROFILE));			
		}

		if(req.hasKey(CITY_INPUT)) {
			address.putString(CITY, req.getString(CITY_INPUT));			
		}
		
		if(req.hasKey(STREET_1_INPUT_PROFILE)) {
			address.putString(STREET1, req.getString(STREET_1_INPUT_PROFILE));			
		}
		if(req.hasKey(STREET_1_INPUT)) {
			address.putString(STREET1, req.getString(STREET_1_INPUT));			
		}
		if(req.hasKey(STREET_2_INPUT_PROFILE)) {
			address.putString(STREET2, req.getString(STREET_2_INPUT_PROFILE));			
		}
		if(req.hasKey(STREET_2_INPUT)) {
			address.putString(STREET2, req.getString(STREET_2_INPUT));			
		}
		
		// The address list replaces any earlier address value with this single entry.
		final List list = new ArrayList();
		list.add(address);
		accountData.putList(ADDRESS, list);
		
		//DateOfBirth
		if(req.hasKey(DATE_OF_BIRTH_INPUT_PROFILE)) {
			accountData.putString("dateOfBirth", req.getString(DATE_OF_BIRTH_INPUT_PROFILE));			
		}
		
		if(req.hasKey(DATE_OF_BIRTH_INPUT)) {
			accountData.putString("dateOfBirth", req.getString(DATE_OF_BIRTH_INPUT));			
		}
		
		//LastName
		if(req.hasKey(LAST_NAME_INPUT)) {
			accountData.putString(LAST_NAME, req.getString(LAST_NAME_INPUT));			
		}	
				
		//Gender
		if(req.hasKey(GENDER_INPUT_PROFILE)) {
			accountData.putString("gender", req.getString(GENDER_INPUT_PROFILE));			
		}
		
		if(req.hasKey(GENDER_INPUT)) {
			accountData.putString("gender", req.getString(GENDER_INPUT));			
		}
		
		//Household size
		if(req.hasKey(HOUSEHOLD_SIZE_INPUT_PROFILE)) {
			accountData.putString("householdSize", req.getString(HOUSEHOLD_SIZE_INPUT_PROFILE));			
		}
		
		if(req.hasKey(HOUSEHOLD_SIZE_INPUT)) {
			accountData.putString("householdSize", req.getString(HOUSEHOLD_SIZE_INPUT));			
		}
		
		//Household income
		if(req.hasKey(HOUSEHOLD_INCOME_INPUT_PROFILE)) {
			accountData.putString("householdIncome", req.getString(HOUSEHOLD_INCOME_INPUT_PROFILE));			
		}
		
		if(req.hasKey(HOUSEHOLD_INCOME_INPUT)) {
			accountData.putString("householdIncome", req.getString(HOUSEHOLD_INCOME_INPUT));			
		}
		
		//Shipping Address
		if(req.hasKey(SHIPPING_ZIPCODE_INPUT)) {
			final JsonData shippingAddress = new JsonData();
			if(req.hasKey(SHIPPING_ZIPCODE_INPUT)) {
				shippingAddress.putString(ZIP_CODE, req.getString(SHIPPING_ZIPCODE_INPUT));			
			}
			shippingAddress.putString(TYPE, "S");		
			if(req.hasKey(SHIPPING_STATE_INPUT)) {
				shippingAddress.putString(STATE_CODE, req.getString(SHIPPING_STATE_INPUT));			
			}
			if(req.hasKey(SHIPPING_CITY_INPUT)) {
				shippingAddress.putString(CITY, req.getString(SHIPPING_CITY_INPUT));		
			}
			if(req.hasKey(SHIPPING_STREET_1_INPUT)) {
				shippingAddress.putString(STREET1, req.getString(SHIPPING_STREET_1_INPUT));			
			}
			if(req.hasKey(SHIPPING_STREET_2_INPUT)) {
				shippingAddress.putString(STREET2, req.getString(SHIPPING_STREET_2_INPUT));			
			}
			final List shipping = new ArrayList();
			// The shipping entry is appended to the same list as the profile address, so address
			// ends as [profile address, shipping address].
			list.add(shippingAddress);
			accountData.putList(ADDRESS, list);
		}
		return accountData;
	}

	/**
	 * POSTs to the action's resolved "url" with the API token, adding its headers and params after
	 * prepare(); there is no UserData check.
	 */
	private ApiResponse postToUrl(final JsonData req) {
		final HttpRequest request = new HttpRequest(HttpMethod.POST);
		request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData(req.getString("url"), null)).toString());
		request.setAuthType("apiAuthType");
		request.prepare();
				
		addHeaders(request, req);
		addQueryAndPostParams(request, req);
		
		final String result = SessionManager.getInstance().request(request);
		
		return new ApiResponse(result);
	}

    /**
     * PUTs to the member path with the action's resolved "url" appended, using the member token;
     * for example, a url of "/x" gives members/{account}/x. Returns null without UserData.
     */
    private ApiResponse putMemberAuth(JsonData params) {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|", params) + ContentUtils.resolveWithData(params.getStringOrEmpty("url"), null)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, params);
            apiResponse = new ApiResponse(SessionManager.getInstance().request(request));
        }
        return apiResponse;
    }

  /**
   * POSTs to members/{account}/offerids/{offerId} with the member token and, on success, updates
   * the friction status of that offer; returns null without UserData.
   */
  private ApiResponse addOfferToMember(JsonData params) {
      ApiResponse apiResponse = null;
      JsonData obj = DataStore.getInstance().getData("UserData");
      if (obj != null && !obj.isEmpty()) {
          HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
          // A null params is replaced, so both templates still resolve, only without local data.
          if (params == null) {
              params = new JsonData();
          }
          // The offer id is resolved separately so it can be handed to updateFrictionStatus after
          // the call.
          String offerId = ContentUtils.resolveWithData("|~ Local.pathParams.offerId ~|", params);
          request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", params)).toString());
          request.setAuthType("memberAuthType");
          // An empty body is set first so that postParams, such as the offerOptStatus default from
          // executeAction, are written into it.
          request.setBody(new JsonData());
          addQueryAndPostParams(request, params);
          String responseString = SessionManager.getInstance().request(request);
          apiResponse = new ApiResponse(responseString);
          if (apiResponse.isSuccess()) {
              ResponseManipulator.updateFrictionStatus(offerId);
          }
      }
      return apiResponse;
  }

  /**
   * Adds CustomErrorCodeKey to each entry of the reply's "errors" list: the upper-cased prefix, an
   * underscore and the entry's errorCode. For example, prefix "submitLogin" with errorCode "42"
   * gives "SUBMITLOGIN_42". A null reply, or a missing or empty list, returns the reply unchanged.
   */
  private ApiResponse prefixErrorCodes(ApiResponse response, String prefix) {
      if (!(response == null || response.getList("errors") == null || response.getList("errors").isEmpty())) {
          for (Object errorObj : response.getList("errors")) {
              JsonData error = (JsonData) errorObj;
              StringBuilder errorKey = new StringBuilder();
              errorKey.append(prefix.toUpperCase());
              errorKey.append("_").append(error.getStringOrEmpty("errorCode"));
              error.putString("CustomErrorCodeKey", errorKey.toString());
          }
      }
      return response;
  }

  /**
   * Generic request built only from the action data: requestMethod picks the verb, url is
   * resolved, and headers, response format and params are added. Any requestMethod other than GET,
   * POST, PUT or DELETE returns null without a request.
   */
  private ApiResponse executeRequest(JsonData actionData, DataLoadHelperInterface dlhi) {
      HttpRequest request = null;
      HttpRequest.HttpMethod httpMethod = null;
      // The switch is case-sensitive, so "get" matches nothing and gives null.
      switch (actionData.getStringOrEmpty("requestMethod")) {
          case "GET":
              httpMethod = HttpRequest.HttpMethod.GET;
              break;
          case "POST":
              httpMethod = HttpRequest.HttpMethod.POST;
              break;
          case "PUT":
              httpMethod = HttpRequest.HttpMethod.PUT;
              break;
          case "DELETE":
              httpMethod = HttpRequest.HttpMethod.DELETE;
              break;
      }
      if (httpMethod != null) {
          request = new HttpRequest(httpMethod);
      }
      if (request == null) {
          return null;
      }
      String url = ContentUtils.resolveWithData(actionData.getStringOrEmpty("url"), null);

      // The URL, auth tokens and HTTP error flag come only from the helper; attachAuthTokens
      // returns the request that is used from then on.
      if (dlhi != null) {
          request.setUrl(dlhi.buildUrl(url));
          request = (HttpRequest) AuthTokens.companion.attachAuthTokens(request, actionData, dlhi);
          if (dlhi.isHTTPErrorNeeded()) {
              request.setHttpErrorNeeded();
          }
      }

      request = addHeaders(request, actionData);

      if (actionData.hasKey("responseFormat")) {
          request.setResponseFormat(actionData.getStringOrEmpty("responseFormat"));
      }

      addQueryAndPostParams(request, actionData);

      String responseString = SessionManager.getInstance().request(request);
      // The helper rewrites a non-empty reply into the standard shape, given the action data as a
      // map; null or empty replies are wrapped as received.
      if (responseString != null && responseString.length() > 0 && dlhi != null) {
          responseString = dlhi.standardizeResponse(MapConverter.toMap(actionData), responseString);
      }
      return new ApiResponse(responseString);
  }

  /**
   * DELETEs the action's resolved "url" with the member token and the HTTP error flag. Only the
   * action's headers are added, not its queryParams or postParams. Returns null without UserData.
   */
  private ApiResponse deleteMemberRequest(JsonData actionData) {
      ApiResponse apiResponse = null;
      JsonData obj = DataStore.getInstance().getData("UserData");
      if (obj != null && !obj.isEmpty()) {
          HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.DELETE);
          String resolvedUrl = ContentUtils.resolveWithData(actionData.getStringOrEmpty("url"), null);
          request.setUrl(HttpRequest.buildUrl(resolvedUrl).toString());
          request.setAuthType("memberAuthType");
          request.setHttpErrorNeeded();
          addHeaders(request, actionData);
          String responseString = SessionManager.getInstance().request(request);
          apiResponse = new ApiResponse(responseString);
      }
      return apiResponse;
    }

    /**
     * PUTs {memberIdStatus} to members/{account} with the member token, after turning the toggle
     * in actionData into INACT or ACT. Returns null without UserData.
     */
    private ApiResponse updateMemberIdStatus(JsonData actionData, JsonData srcMap) throws JSONException {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            JSONObject bodyObject = new JSONObject();
            // Without the toggle the body is an empty object, and srcMap's postParams are still
            // added to it.
            if (actionData.hasKey("MemberIdStatusToggle")) {
                // The toggle's boolean state is sent as the server's status code
                if (actionData.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                    actionData.putString("MemberIdStatusToggle", "INACT");
                } else if (actionData.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                    actionData.putString("MemberIdStatusToggle", "ACT");
                }
                bodyObject.put("memberIdStatus", actionData.getStringOrEmpty("MemberIdStatusToggle"));
            }
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            String url = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|", srcMap);
            request.setUrl(HttpRequest.buildUrl(url).toString());
            request.setAuthType("memberAuthType");
            request.setBody(new JsonData(bodyObject));
            addQueryAndPostParams(request, srcMap);
            String responseString = SessionManager.getInstance().request(request);
            apiResponse = new ApiResponse(responseString);
        }
        return apiResponse;
    }

    /**
     * PUTs to members/{account}/paymentcard/opt through buildAltUrl with the member token; only
     * srcMap supplies params. Returns null without UserData.
     */
    private ApiResponse updatePaymentCardOpt(JsonData actionData, JsonData srcMap) {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            String url = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/paymentcard/opt", srcMap);
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            request.setUrl(HttpRequest.buildAltUrl(url).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, srcMap);
            String responseString = SessionManager.getInstance().request(request);
            apiResponse = new ApiResponse(responseString);
        }
        return apiResponse;
    }

    /**
     * POSTs to members/{account}/convert/ with the member token and the action's params; returns
     * null without UserData.
     */
    private ApiResponse convertMember(JsonData actionData) {
        ApiResponse apiResponse = null;
        JsonData obj = DataStore.getInstance().getData("UserData");
        if (obj != null && !obj.isEmpty()) {
            String accountNumber = obj.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            request.setUrl(HttpRequest.buildUrl("members/" + accountNumber + "/convert/").toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, actionData);
            String responseString = SessionManager.getInstance().request(request);
            apiResponse = new ApiResponse(responseString);
        }
        return apiResponse;
    }

    /**
     * POSTs to the action's resolved "url" with the member token, the HTTP error flag, headers and
     * params; there is no UserData check.
     */
    private ApiResponse postUrlRequest(JsonData actionData) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String resolvedUrl = ContentUtils.resolveWithData(actionData.getStringOrEmpty("url"), null);
        request.setUrl(HttpRequest.buildUrl(resolvedUrl).toString());

        request.setAuthType("memberAuthType");
        request.setHttpErrorNeeded();
        addHeaders(request, actionData);
        addQueryAndPostParams(request, actionData);
        String responseString = SessionManager.getInstance().request(request);
        return new ApiResponse(responseString);
    }

    /**
     * GETs "locations" for the member inside a bounding box, sending the stored coordinates,
     * rewardsInProgress=Y and, when given, an offerId. Returns null without UserData or without a
     * stored CurrentLocation.
     */
    private ApiResponse fetchNearbyLocations(String orderByClause, JsonData actionData) {
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        String pgNumber = null;
        String pgSize = null;
        // PageSize is read only alongside PageNumber; with neither, addPagingParams adds nothing.
        if (actionData.hasKey("PageNumber")) {
            pgNumber = actionData.getStringOrEmpty("PageNumber");
            pgSize = actionData.getStringOrEmpty("PageSize");
        }
        LatLngBounds boundVal = null;
        if (actionData.hasKey("latlongBoundForVisibleRegion")) {
            boundVal = AppBootstrap.BootstrapUtils.parseLatLngBounds(actionData.getStringOrEmpty("latlongBoundForVisibleRegion"));
        }

        // The selected map index is cleared before the location check, so it is gone even when the
        // method then returns null.
        DataStore.getInstance().put("selectedMapIndex", null, "no");
        String accountNumber = userData.getStringOrEmpty("accountNumber");
        Location currentLocation = new Location("ccmdCustom");
        JsonData location = DataStore.getInstance().getData("CurrentLocation");
        if (location == null) {
            return null;
        }
        currentLocation.setLatitude(Double.parseDouble(location.getStringOrEmpty("latitude")));
        currentLocation.setLongitude(Double.parseDouble(location.getStringOrEmpty("longitude")));

        GeoBounds bounds;

        // A visible map region, when given, sets the box; otherwise a box of mapRadius kilometres
        // is built around the location.
        if(boundVal != null) {
            bounds = GeoBounds.boxFromBounds(currentLocation, boundVal);
        } else {
          double radius = Double.parseDouble(ConfigManager.getConfigValue("mapRadius"));
          Distance distance = new Distance(Distance.DistanceUnit.KM, radius);
          bounds = GeoBounds.boxAround(currentLocation, distance);
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        addHeaders(request, actionData);

        request.setUrl(HttpRequest.buildUrl("locations").toString());
        request.addParam("accountNumber", accountNumber);
        request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addParam("latitude", location.getStringOrEmpty("latitude"));
        request.addParam("longitude", location.getStringOrEmpty("longitude"));
        request.addParam("rewardsInProgress", "Y");
        // The first argument is sent as offerId; null or empty sends no filter.
        if (!TextUtils.isEmpty(orderByClause)) {
            request.addParam("offerId", orderByClause);
        }
        addPagingParams(pgNumber, pgSize, request);
        request.setAuthType("apiAuthType");

        // Only the queryParams and postParams inside actionsData are added, not the top-level ones
        // of the action.
        addQueryAndPostParams(request, actionData.getObject("actionsData"));
        String responseString = SessionManager.getInstance().request(request);

        return new ApiResponse(responseString);
    }

    /**
     * GETs the action's resolved "url" through buildApiUrl with the API token; there is no
     * UserData check.
     */
    private ApiResponse loadUrlData( JsonData value1 )
    {
        HttpRequest request = new HttpRequest( HttpRequest.HttpMethod.GET);

        String value2 = value1.getStringOrEmpty("url");
        String value3 = ContentUtils.resolveWithData(value2, null);

        request.setUrl(HttpRequest.buildApiUrl(value3).toString());

        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, value1);

        String responseData = SessionManager.getInstance().request(request);

        return new ApiResponse(responseData);
}


        /**
         * POSTs {optin} to members/{account}/preferences/{preferenceId} with the member token;
         * returns null without UserData.
         */
        private ApiResponse updateOptIn(JsonData value1)
        {
            JsonData value31 = value1.getObject("actionsData");
            String value2 = value31.getStringOrEmpty("preferenceId");
            boolean value3 = value31.getBoolean("optInstatus");
            // When actionsData has no preferenceId, the id and the opt-in flag come from its
            // postParams instead, each run through the app evaluator.
            if(value2.isEmpty() && value31.getObject("postParams")!= null){
                JsonData value32= value31.getObject("postParams");
                value2 = value32.getStringOrEmpty("preferenceId");
                value2 = CommonInit.Companion.getEvaluator().evaluate(value2);
                String value33 = value31.getObject("postParams").getStringOrEmpty("optIn");
                value3 = CommonInit.Companion.getEvaluator().evaluateToBool(value33);
            }
            DataStore ds = DataStore.getInstance();
            JsonData value11 = ds.getData("UserData");

            if ( value11!= null  &&  !value11.isEmpty() ){

                String value4 = value11.getStringOrEmpty("accountNumber");
                String value6 = "members/" + value4 + "/preferences/" + value2;
                HttpRequest request = new HttpRequest( HttpRequest.HttpMethod.POST);
                request.setUrl(HttpRequest.buildApiUrl(value6).toString());
                JsonData optin = new JsonData();
                optin.putBoolean("optin",value3);
                request.setBody(optin);
                request.setAuthType("memberAuthType");
                // postParams of actionsData are written into the same body after optin, so their
                // keys are sent as well.
                addQueryAndPostParams(request, value1.getObject("actionsData"));
                String responseData = SessionManager.getInstance().request(request);
                return new ApiResponse(responseData);
            }
            return null;
        }


    /**
     * Registers a member by POSTing the renamed signup form to "members" with referral attributes
     * and device tags. On success it either saves the pending verification or, when the reply
     * carries tokens, logs the new member in. Failures notify TaskRunner.
     */
    private ApiResponse signUp(JsonData value11, JsonData value15) {
        JsonData value2 = value11.copyWithKeyMap(AccountService.formFieldMap);
        // tcAction is always sent as "true".
        value2.putString("tcAction", "true");
        // A phone type is added only with a phone: M by default, O when
        // PrimaryPhoneMobileTypeImage is present and false.
        if (value2.hasKey("primaryPhone")) {
            value2.putString("primaryPhoneType", "M");
            if (value11.hasKey("PrimaryPhoneMobileTypeImage")) {
                if (!value11.getBoolean("PrimaryPhoneMobileTypeImage")) {
                    value2.putString("primaryPhoneType", "O");
                }
            }
        }
        HttpRequest value43 = new HttpRequest(HttpRequest.HttpMethod.POST);

        value43.setUrl(HttpRequest.buildApiUrl("members").toString());


        value43.setAuthType("apiAuthType");
        value43.setBody(value2);

        // Referral data goes into the request's params as partnerAttributes.
        addReferringParams(value43, "partnerAttributes");

        addQueryAndPostParams(value43, value15);
        value43.putHeader("tags", AppBootstrap.BootstrapUtils.getDeviceInfoJson());
        String responseData = SessionManager.getInstance().request(value43);
        ApiResponse value3 = new ApiResponse(responseData);
        if (value3.isSuccess()) {
            // A nextStep of "login" (any case) stores the whole reply as
            // SignupVerificationPendingData; other nextStep values store nothing.
            if (value3.hasKey("nextStep")) {
                String value4 = value3.getStringOrEmpty("nextStep");
                if (value4.equalsIgnoreCase("login")) {
                    DataStore.getInstance().putWithStoredMode(
                            "SignupVerificationPendingData",
                            value3);
                }
            }
            else if(responseData.contains("memberAccessToken") ) {
                // Without nextStep, the raw reply text is searched for memberAccessToken. When
                // found, the tokens are saved before session data is cleared, biometric login is
                // turned off, and the signup e-mail becomes lastLoggedInUser.
                AccessTokenStore.getInstance().saveMemberTokens(responseData);
                DataStore.getInstance().clearSessionData();
                String value5 = value11.getStringOrEmpty("EmailAddressInput");
                DataStore.getInstance().setSystemFlag("biometricAuthenticationEnabled", false);
                DataStore.getInstance().setSystemValue("lastLoggedInUser", value5);
                BiometricLoginHelper.saveLoginForm(value11);
            }
            // The event fires for every successful signup, whichever branch ran.
            EventBus.getInstance().post("UserSignedUp", null);
        }
        // isFailure is tested apart from isSuccess; only replies reported as failures reach
        // TaskRunner.onRequestFailed.
        if (value3.isFailure()) {
            TaskRunner.onRequestFailed();
        }
        return value3;
    }

    /**
     * GETs members/{account}/retailers/{participantUDK}/catalog with the member token; returns
     * null without UserData.
     */
    private ApiResponse getRetailerCatalog(JsonData value1) {

        DataStore ds = DataStore.getInstance();
        JsonData value11 = ds.getData("UserData");

        if (value11 != null && !value11.isEmpty()) {
            String value3 = value11.getStringOrEmpty("accountNumber");

            String value6 = ConfigManager.getConfigValue("participantUDK");
            String value2 = "members/" + value3 + "/retailers/" + value6 + "/catalog";
            HttpRequest value4 = new HttpRequest(HttpRequest.HttpMethod.GET);
            value4.setUrl(HttpRequest.buildApiUrl(value2).toString());
            value4.setAuthType("memberAuthType");
            addQueryAndPostParams(value4, value1);

            String responseData = SessionManager.getInstance().request(value4);
            return new ApiResponse(responseData);
        }

    return null;
}

    /**
     * Same as getRetailerCatalog, with /rewards appended to the catalog path.
     */
    private ApiResponse getRewards(JsonData value1) {

        DataStore ds = DataStore.getInstance();
        JsonData value11 = ds.getData("UserData");

        if (value11 != null && !value11.isEmpty()) {
            String value3 = value11.getStringOrEmpty("accountNumber");

            String value6 = ConfigManager.getConfigValue("participantUDK");
            String value2 = "members/" + value3 + "/retailers/" + value6 + "/catalog/rewards";
            HttpRequest value4 = new HttpRequest(HttpRequest.HttpMethod.GET);
            value4.setUrl(HttpRequest.buildApiUrl(value2).toString());
            value4.setAuthType("memberAuthType");
            addQueryAndPostParams(value4, value1);

            String responseData = SessionManager.getInstance().request(value4);
            return new ApiResponse(responseData);
        }

        return null;
    }


    /**
     * POSTs a registration body built from form fields to the action's resolved "url" with the
     * member token; with null form data the body is empty.
     */
    private ApiResponse registerMember(JsonData value31, JsonData value32) {
        JsonData value = new JsonData();
        
        if (value32 != null) {
            if (value32.hasKey("FirstNameInput")) {
                value.putString("firstName", value32.getStringOrEmpty("FirstNameInput"));
            }
            if (value32.hasKey("LastNameInput")) {
                value.putString("lastName", value32.getStringOrEmpty("LastNameInput"));
            }
            if (value32.hasKey("EmailAddressInput")) {
                value.putString("userId", value32.getStringOrEmpty("EmailAddressInput"));
            }
            if (value32.hasKey("MobileNumberInput")) {
                value.putString("phone", value32.getStringOrEmpty("MobileNumberInput"));
            }
            if (value32.hasKey("PrimaryPhoneMobileTypeImage")) {
                value.putString("phoneType", value32.getStringOrEmpty("PrimaryPhoneMobileTypeImage"));
            }
            if (value32.hasKey("CategoryInput")) {
                value.putString("category", value32.getStringOrEmpty("CategoryInput"));
            }
            // termsAcceptance is always present when form data is given: "true" only when
            // TermsOptInImage exists and is true, otherwise "false".
            if (value32.hasKey("TermsOptInImage") && value32.getBoolean("TermsOptInImage")) {
                value.putString("termsAcceptance", "true");
            } else {
                value.putString("termsAcceptance", "false");
            }
            
            // Address
            JsonData addressData = new JsonData();
            if (value32.hasKey("StreetInput")) {
                addressData.putString("street", value32.getStringOrEmpty("StreetInput"));
            }
            if (value32.hasKey("CityInput")) {
                addressData.putString("city", value32.getStringOrEmpty("CityInput"));
            }
            if (value32.hasKey("StateInput")) {
                addressData.putString("state", value32.getStringOrEmpty("StateInput"));
            }
            if (value32.hasKey("ZipcodeInputSignup")) {
                addressData.putString("zip", value32.getStringOrEmpty("ZipcodeInputSignup"));
            }
            // The address object is added only when at least one address field was found.
            if (!addressData.isEmpty()) {
                value.putObject("address", addressData);
            }

            if (value32.hasKey("GenderInput")) {
                value.putString("gender", value32.getStringOrEmpty("GenderInput"));
            }
            if (value32.hasKey("DateOfBirthInput")) {
                value.putString("dateOfBirth", value32.getStringOrEmpty("DateOfBirthInput"));
            }
        }
        
        HttpRequest value4 = new HttpRequest(HttpRequest.HttpMethod.POST);
        String value1 = value31.getStringOrEmpty("url");
        String value2 = ContentUtils.resolveWithData(value1, null);
                
        value4.setUrl(HttpRequest.buildApiUrl(value2).toString());
        value4.setBody(value);
        value4.setAuthType("memberAuthType");
        value4.prepare();

        addQueryAndPostParams(value4, value31);
        String responseData = SessionManager.getInstance().request(value4);
        return new ApiResponse(responseData);
    }

    /**
     * PUTs to the "cardlink" service path with the API token, with only the action's params as
     * body; returns null without UserData.
     */
    private ApiResponse unlinkCardForFr( JsonData value15 ){

        DataStore ds = DataStore.getInstance();
        JsonData value11 = ds.getData("UserData");

        String value2 = "cardlink";
        if (value11 != null && !value11.isEmpty()) {
            HttpRequest value43 = new HttpRequest(HttpRequest.HttpMethod.PUT);
            value43.setUrl(HttpRequest.buildServiceUrl(value2).toString());
            value43.setAuthType("apiAuthType");
            addQueryAndPostParams(value43, value15);
            String responseData = SessionManager.getInstance().request(value43);
            ApiResponse value3 = new ApiResponse(responseData);
            // An "unlinked" result is reported as success; any other link result as an error.
            if(value3.hasKey("linkResult")){
                String linkResult = value3.getStringOrEmpty("linkResult");
                if("unlinked".equalsIgnoreCase(linkResult)){
                    value3.putString("responseCode", "SUCCESS");
                }else{
                    value3.putString("error", "ERROR");
                }
            }
            return value3;
        }
        return null;
    }

    /**
     * Asks the content service for project changes since the stored modification date. When the
     * reply says data changed, it stores the new project content, components and date in the
     * default SharedPreferences. Needs init to have set the context.
     */
    public ApiResponse checkProjectUpdates()
    {


        String value2;
        DataStore ds = DataStore.getInstance();
        String value21 = "";
        SharedPreferences mPrefs;
        SharedPreferences.Editor prefsEditor;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to an empty string when nothing is stored.
        value21 = mPrefs.getString("projectModificationDate", value21);

        // The stored value is read as date and time separated by one space. An empty value splits
        // into a single part, so no date or time is sent.
        String[] value22 = value21.split(" ");
        HttpRequest value24 = new HttpRequest(HttpRequest.HttpMethod.GET);
        value24.setUrl(HttpRequest.buildContentUrl().toString());
        value24.setAuthType("contentAuthType");
        value24.putHeader("Content-Type", "application/json");
        // Date and time are sent only when there are exactly two parts, SettingsData is stored,
        // and its isCoreVersion is false.
        if (value22.length == 2 && ds.getData("SettingsData") != null && !ds.getData("SettingsData").getBoolean("isCoreVersion")) {
            value24.addQueryParam("date", value22[0]);
            value24.addQueryParam("time", value22[1]);
        }

        value24.addQueryParam("version", AppBootstrap.BootstrapUtils.getVersion());
        value24.setTimeout(5000);


        String responseData = SessionManager.getInstance().request(value24);
        ApiResponse value3 = new ApiResponse(responseData);
        // Preferences are left untouched unless the call succeeded and dataChanged is true.
        if (value3.isSuccess() && value3.getBoolean("dataChanged")) {
            JsonData value31 = value3.getObject("projectDetails").getObject("projectContent");
            // Components are read from the project details, beside the project content.
            JsonData value25 = value3.getObject("projectDetails").getObject("components");
            if (value25 == null) {
                value25 = new JsonData();
            }

            // modified_on becomes the next projectModificationDate, which the next check splits
            // and sends as date and time.
            value2 = value3.getObject("projectDetails").getStringOrEmpty("modified_on");
            prefsEditor = mPrefs.edit();
            prefsEditor.putString("projectData", value31.toString());
            prefsEditor.putString("componentData", value25.toString());
            prefsEditor.putString("projectModificationDate", value2);
            // commit writes synchronously and returns after the values are stored.
            prefsEditor.commit();
        }
        return value3;
    }
    /**
     * Builds the offers-by-category data: fetches the categories, appends extra ones from app
     * content, and attaches each category's offers as OffersData. Page numbers above 1 skip all of
     * that and fetch only the next page of offers.
     */
    public ApiResponse loadCategories(JsonData p) {
        ApiResponse rc;
        JsonData actionsData;
        List categories;
        String oName;
        String urlStr;
        String jsonData;
        String categoryStr = "";
        String pageNumber = p.hasKey("PageNumber") ? p.getStringOrEmpty("PageNumber"):"";

        // Integer.parseInt throws NumberFormatException for a non-numeric PageNumber. From page 2
        // on, offers are fetched for the categoryIds already in actionsData.queryParams.
        if (!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1){
            return getOffersByCategory(p.getPathString("actionsData.queryParams.categoryIds"),p);
        }

        actionsData = p.getObject("actionsData");

        rc = fetchCategories(actionsData);

        categories = rc.getList("categories");
        // A reply without a categories list is returned as is, without extra categories or offers.
        if (categories == null) {
            return rc;
        }

//Fetches all other additional categories content and add to the categories record.
        categoryStr = ContentUtils.resolve("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");

        // Each child of the content holds a list of name/value properties. For example,
        // [{name:"id",value:"A"},{name:"jsonURL",value:"U"}] becomes the category {id:"A",
        // jsonURL:"U"}.
        if (!TextUtils.isEmpty(categoryStr)){
            JsonData ac = new JsonData(categoryStr);
            List children = ac.getChildren();
            for (Object o : children) {
                List properties = ((JsonData) o).getChildren();
                JsonData additionalCategory = new JsonData();
                for (Object property : properties) {
                    String nm = ((JsonData)property).getStringOrEmpty("name");
                    String vl = ((JsonData)property).getStringOrEmpty("value");
                    additionalCategory.putString(nm,vl);
                }
                categories.add(additionalCategory);
            }
        }

        // One request per category runs in sequence. A category with jsonURL is fetched from that
        // URL with a plain GET; any other goes through getOffersByCategory with its id.
        for (Object o : categories) {

            oName =  ((JsonData) o).getStringOrEmpty("id");
            JsonData category = (JsonData) o;

            if (category.hasKey("jsonURL")) {
                urlStr = category.getStringOrEmpty("jsonURL");
                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
                request.setUrl(urlStr);
                request.putHeader("Content-Type", "application/json");
                jsonData = SessionManager.getInstance().request(request);
                category.putObject("OffersData", new JsonData(jsonData));
            } else{
                category.putObject("OffersData", getOffersByCategory(oName, p));
            }
        }

        // The list is put back under the same key after being filled in place.
        rc.remove("categories");
        rc.putList("categories", categories);

        return rc;
    }

    /**
     * POSTs member attributes when referral data is stored or postParams are non-empty, adding
     * fixed audit fields and referral params. Without either, it returns a local SUCCESS reply and
     * sends nothing.
     */
    public ApiResponse updateMemberAttributes(JsonData p) {
        ApiResponse response = null;

        JsonData referringParams = DataStore.getInstance().getData("Internal_BranchReferringParamData");
        JsonData postParms = p.getObject("postParams");
        if(referringParams != null || (postParms != null && !postParms.isEmpty())) {
            JsonData userData = DataStore.getInstance().getData("UserData");
            // With no stored member the result is null, even though the send conditions were met.
            if(userData != null && !userData.isEmpty()) {
                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
                String urlStr;
                urlStr = ContentUtils.resolveWithData("members/attributes", p);
                request.setUrl(HttpRequest.buildUrl(urlStr).toString());
                request.setAuthType("apiAuthType");
                addQueryAndPostParams(request, p);

                // The fixed fields are written after the action's postParams, so they replace any
                // field of the same name.
                JsonData body = request.getBody();
                body.putString("accountNumber", DataStore.getInstance().getData("UserData").getStringOrEmpty("accountNumber"));
                body = request.getBody();
                body.putString("attributeId", "14");
                body = request.getBody();
                body.putString("auditUserId", "");
                body = request.getBody();
                body.putString("auditUser", "");
                body = request.getBody();
                body.putString("reasonCode", "Mobile");
                if (referringParams != null) {
                    addReferringParams(request, "memberAttributes");
                }
                String result = SessionManager.getInstance().request(request);
                response = new ApiResponse(result);
                // The referral data has been sent, so it is cleared from the store
                if (response.isSuccess() && referringParams != null) {
                    DataStore.getInstance().put("Internal_BranchReferringParamData", (JsonData)null, "persist");
                }
            }

            return response;
        }


        // Local success reply; no request is made.
        response = new ApiResponse("{\"responseCode\":\"SUCCESS\"}");

        return response;

    }

    /**
     * GETs the "target" URL exactly as given, with no auth type. An empty reply becomes {} with
     * responseCode ERROR, and any other reply is marked SUCCESS whatever it holds. Without target,
     * an empty reply with no responseCode is returned.
     */
    public ApiResponse fetchTarget(JsonData p) {
        ApiResponse rc;
        String urlStr;
        String responseData;
        if(p.hasKey("target")) {
            urlStr = p.getStringOrEmpty("target");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.putHeader("Content-Type", "application/json");
            request.setAuthType((String)null);
            request.setUrl(urlStr);
            addQueryAndPostParams(request, p);
            responseData = SessionManager.getInstance().request(request);
            if(responseData == null || TextUtils.isEmpty(responseData)) {
                rc = new ApiResponse("{}");
                rc.putString("responseCode", "ERROR");
                return rc;
            }

            rc = new ApiResponse(responseData);
            rc.putString("responseCode", "SUCCESS");
        } else {
            rc = new ApiResponse("{}");
        }

        return rc;
    }

    /**
     * POSTs the security answers to members/security/questions/validate with the API token. The
     * body starts as postParams, and addQueryAndPostParams then writes each postParams key into it
     * again.
     */
    public ApiResponse validateSecurityQuestions(JsonData p) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        request.setUrl(HttpRequest.buildUrl("members/security/questions/validate").toString());
        request.setAuthType("apiAuthType");
        request.setBody(p.getObject("postParams"));
        addQueryAndPostParams(request, p);
        String result = SessionManager.getInstance().request(request);
        return new ApiResponse(result);
    }

    /**
     * Locations without an offer filter.
     */
    public ApiResponse loadDefaultOffers(JsonData p) {
        return fetchNearbyLocations(null, p);
    }

    /**
     * GETs members/{account}/attributes with the member token; returns null without UserData.
     */
    public ApiResponse getMemberAttributes(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/attributes", p)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            // The full reply is logged at error level under the PageFragment tag.
            DebugLog.logError("PageFragment", "MemberAttributes = " + responseStr);
            rc = new ApiResponse(responseStr);
        }

        return rc;
    }

    /**
     * GETs members/{account}/balances with the member token; returns null without UserData.
     */
    public ApiResponse getMemberBalances(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/balances", p)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            rc = new ApiResponse(responseStr);
        }

        return rc;
    }

    /**
     * GETs members/{account}/balance/details with the member token; returns null without UserData.
     */
    public ApiResponse getBalanceDetails(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl(ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/balance/details", p)).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            rc = new ApiResponse(responseStr);
        }

        return rc;
    }

    /**
     * GETs members/{account} with the member token and removes any token field from the reply
     * before returning it; returns null without UserData.
     */
    public ApiResponse getMemberInfo(JsonData p) {
        ApiResponse rc = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl("members/" + accountNumber).toString());
            request.setAuthType("memberAuthType");
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            rc = new ApiResponse(responseStr);
            if(rc.hasKey("token")) {
                rc.remove("token");
            }
        }

        return rc;
    }

    /**
     * GETs "offers" for a site with rewardsInProgress=Y and paging; returns null for an empty
     * account number.
     */
    public ApiResponse getOffers(String accountNumber, String siteId, JsonData p, String pageSize, String pageNumber) {
        if(!TextUtils.isEmpty(accountNumber)) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.buildUrl("offers").toString());
            request.addQueryParam("accountNumber", accountNumber);
            request.addQueryParam("siteId", siteId);
            request.addQueryParam("rewardsInProgress", "Y");
            request.setAuthType("apiAuthType");
            addPagingParams(pageSize, pageNumber, request);
            addQueryAndPostParams(request, p);
            String responseStr = SessionManager.getInstance().request(request);
            return new ApiResponse(responseStr);
        } else {
            return null;
        }
    }


    /**
     * GETs "offers" around the stored location, filtered by categoryId when one is given. Returns
     * null without UserData or without a stored CurrentLocation.
     */
    public ApiResponse getOffersByCategory(String categoryId, JsonData actionsData)
    {
        ApiResponse result = null;

        JsonData userData = DataStore.getInstance().getData("UserData");
        if ( ( userData != null ) && ( !userData.isEmpty()) )
        {
            String pageNumber = "";
            String pageSize = "";
            // PageSize is read only together with PageNumber.
            if(actionsData.hasKey("PageNumber"))
            {
                pageNumber = actionsData.getStringOrEmpty("PageNumber");
                pageSize = actionsData.getStringOrEmpty("PageSize");
            }
            LatLngBounds latlongBoundForVisibleRegion = null;
            if(actionsData.hasKey("latlongBoundForVisibleRegion"))
            {
               latlongBoundForVisibleRegion = AppBootstrap.BootstrapUtils.parseLatLngBounds(actionsData.getStringOrEmpty("latlongBoundForVisibleRegion"));
            }

            final String accountNumber = userData.getStringOrEmpty("accountNumber");
            Location gpsLocation = new Location("ccmdCustom");

            JsonData locationObject = DataStore.getInstance().getData("CurrentLocation");
            if ( locationObject != null )
            {
                gpsLocation.setLatitude(Double.parseDouble(locationObject.getStringOrEmpty("latitude")));
                gpsLocation.setLongitude(Double.parseDouble(locationObject.getStringOrEmpty("longitude")));

                // boundary box around location, or the visible map region when given
                GeoBounds box;
                if ( null == latlongBoundForVisibleRegion )
                {
                    Distance distance = new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius")));
                    box = GeoBounds.boxAround(gpsLocation, distance);
                }
                else
                {
                    box = GeoBounds.boxFromBounds(gpsLocation, latlongBoundForVisibleRegion);
                }

                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
                request.setUrl(HttpRequest.buildUrl("offers").toString());
                request.addParameter("accountNumber", accountNumber);
                // Bounds and coordinates go in as query params through addLocationParams.
                addLocationParams(locationObject, box, request);
                request.addParameter("rewardsInProgress","Y");

                // only apply category filter when a category is given
                if( categoryId != null && !categoryId.isEmpty())
                {
                    request.addParameter("categoryIds", categoryId);
                }

                addPagingParams(pageNumber, pageSize, request);

                request.setAuthType("apiAuthType");

                addQueryAndPostParams(request, actionsData);

                String responseSt = SessionManager.getInstance().request(request);
                // The page number and raw reply are written to the debug log.
                DebugLog.logDebug("paginationDebuging", " Offers by Cat PageNumbe :" + pageNumber);
                DebugLog.logDebug("paginationDebuging", " Offers by Cat response :" + responseSt);

                result = new ApiResponse(responseSt);
            }
        }

        return result;
    }

    // Retailer offers, with paging support
    public ApiResponse getRetailerOffers(JsonData actionsData, String pageNumber, String pageSize)
    {
        // GETs retailer/offers with paging and the API token. The account number comes from
        // template resolution, and there is no UserData check.
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setUrl(HttpRequest.buildUrl("retailer/offers").toString());

        String accountNumber = ContentUtils.resolve("|~ UserData.accountNumber ~|");
        request.addParameter("accountNumber", accountNumber);
        addPagingParams(pageNumber, pageSize, request);
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, actionsData);

        String responseSt = SessionManager.getInstance().request(request);
        return new ApiResponse(responseSt);
    }

    public ApiResponse getOfferDetails(JsonData actionsData)
    {
        // GETs offers/{offerId} with the API token; the id comes from pathParams, which
        // executeAction fills from the selected offer when it is missing.
        final DataStore dataStore = DataStore.getInstance();
        // Stored offer details are cleared before the request, so they hold nothing from an
        // earlier offer during this call.
        dataStore.put("OfferDetailsData",null, "no");
        String pathExpression = "offers/|~ Local.pathParams.offerId ~|";

        String path = ContentUtils.resolveWithData(pathExpression, actionsData);
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setUrl(HttpRequest.buildUrl(path).toString());
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, actionsData);

        String responseSt = SessionManager.getInstance().request(request);
        ApiResponse response = new ApiResponse(responseSt);

        DebugLog.logDebug("frictionDebugging*** ", "offerdetails request " + request.getSummary());
        DebugLog.logDebug("frictionDebugging*** ", "offerdetails response " + response.toString());

        return response;
    }

    public ApiResponse getCardConfig(JsonData actionsData)
    {
        // GETs card/config from the root path with no auth type.
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.putHeader("Content-Type", "application/json");

        // No auth
        request.setAuthType(null);
        request.setUrl(HttpRequest.buildRootPath("card/config").toString());

        if (actionsData == null)
        {
            actionsData = new JsonData();
        }

        addQueryAndPostParams(request, actionsData);

        String responseSt = SessionManager.getInstance().request(request);
        return new ApiResponse(responseSt);
    }

    public ApiResponse getPaymentCardTerms(JsonData actionsData)
    {
        // GETs paymentcard/terms and reshapes the terms list through mapRetailerTerms.
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setUrl(HttpRequest.buildRootPath("paymentcard/terms").toString());
        request.setAuthType("apiAuthType");
        addQueryAndPostParams(request, actionsData);
        String responseSt = SessionManager.getInstance().request(request);

        return mapRetailerTerms(new ApiResponse(responseSt));
    }
    /**
     * GETs members/{account}/personalprice with member auth and a location box. Returns null
     * without UserData, and also without a stored CurrentLocation, in which case no request is
     * made.
     */
    public ApiResponse getPersonalPrice(JsonData actionsData)
    {
        ApiResponse response = null;

        JsonData userData = DataStore.getInstance().getData("UserData");
        if ( ( userData != null ) && ( !userData.isEmpty() ) )
        {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String pathExpression = "members/|~ UserData.accountNumber ~|/personalprice";
            String path = ContentUtils.resolveWithData(pathExpression, actionsData);

            request.setUrl(HttpRequest.buildUrl(path).toString());
            request.setAuthType("memberAuthType");

            // bounding box, "latitude" and "longitude" as query parameters.
            Location gpsLocation = new Location("ccmdCustom");

            JsonData locationObject = DataStore.getInstance().getData("CurrentLocation");
            if ( locationObject != null )
            {
                gpsLocation.setLatitude(Double.parseDouble(locationObject.getStringOrEmpty("latitude")));
                gpsLocation.setLongitude(Double.parseDouble(locationObject.getStringOrEmpty("longitude")));

                // boundary box around location
                Distance distance = new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius")));
                GeoBounds box = GeoBounds.boxAround(gpsLocation, distance);
                request.addParameter("minLatitude", String.valueOf(box.getMinLatitude()));
                request.addParameter("maxLatitude", String.valueOf(box.getMaxLatitude()));
                request.addParameter("minLongitude", String.valueOf(box.getMinLongitude()));
                request.addParameter("maxLongitude", String.valueOf(box.getMaxLongitude()));

                request.addParameter("latitude", locationObject.getStringOrEmpty("latitude"));
                request.addParameter("longitude", locationObject.getStringOrEmpty("longitude"));

                // Params are added only inside the location branch, just before the send.
                addQueryAndPostParams(request, actionsData);

                final String responseSt = SessionManager.getInstance().request(request);
                response = new ApiResponse(responseSt);
            }
        }

        return response;
    }

    /**
     * GETs the retailer whose id is at actionsData.pathParams.retailerId, the layout
     * cacheRetailerDetails builds, and marks a reply holding retailerId as SUCCESS.
     */
    public ApiResponse getRetailer(JsonData actionsData)
    {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        String resolved = "retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|";
        String resolvedPath = ContentUtils.resolveWithData( resolved, actionsData);

        request.setUrl(HttpRequest.buildRetailerUrl(resolvedPath).toString());
        request.setAuthType("apiAuthType");

        addQueryAndPostParams(request, actionsData);

        final String responseSt = SessionManager.getInstance().request(request);
        ApiResponse result = new ApiResponse(responseSt);

        if ( result.hasKey("retailerId"))
        {
            result.putString("responseCode", "SUCCESS");
        }

        return result;
    }

    /**
     * GETs retailers near the stored location through buildRetailerUrl with the API token. When
     * the reply has retailers, marks it SUCCESS and loads and caches details for each one. Returns
     * null without CurrentLocation.
     */
    public ApiResponse getNearbyRetailers(JsonData actionsData, final DataLoadHelperInterface dataLoader) throws JSONException
    {
        ApiResponse result = null;

        final HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");

        final JsonData dataObject = DataStore.getInstance().getData("CurrentLocation");
        if ( dataObject != null )
        {
            String pathExpression = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";
            // The path is resolved against the nested actionsData object, and its params are the
            // ones added.
            String path = ContentUtils.resolveWithData(pathExpression, actionsData.getObject("actionsData"));

            request.setUrl(HttpRequest.buildRetailerUrl(path).toString());

            addQueryAndPostParams(request, actionsData.getObject("actionsData"));

            final String responseSt = SessionManager.getInstance().request(request);
            result = new ApiResponse(responseSt);
            if ( result.hasKey("retailers"))
            {
                result.putString("responseCode", "SUCCESS");
                // This issues one more request per retailer, through executeAction with
                // GETRETAILERDETAILS, before the method returns.
                cacheRetailerDetails(result.getList("retailers"), dataLoader);
            }
        }

        return result;
    }

    // =========================================================================
    // Initialization
    // =========================================================================

    public void init(Context context)
    {
        // Only the application context is kept, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
        // Each call puts the same pairs again, so a repeated init leaves the maps unchanged.
        this.populateFieldMaps();
        // Cached responses from before init are dropped.
        CacheStore.INSTANCE.clear();
    }

    /**
     * Fills the static maps that rename screen fields to request fields. copyWithKeyMap and
     * mapFields copy only the keys found in the map, so a field missing here is not sent. The
     * request names are the ones this class writes elsewhere (mapEnrollmentFields,
     * mapProfileFields, submitPaymentCard, changePassword).
     */
    private void populateFieldMaps()
    {
        // login
        attributeMap.put("EmailAddressInput", "userId");
        attributeMap.put("PasswordInput", "password");

        // signup; signUp sets primaryPhoneType when primaryPhone is present
        formFieldMap.put("FirstNameInput", "firstName");
        formFieldMap.put("LastNameInput", "lastName");
        formFieldMap.put("EmailAddressInput", "userId");
        formFieldMap.put("PasswordInputSignup", "password");
        formFieldMap.put("MobileNumberInput", "primaryPhone");
        formFieldMap.put("PrimaryPhoneInput", "primaryPhone");
        formFieldMap.put("ZipcodeInputSignup", "zipCode");
        formFieldMap.put("DateOfBirthInput", "dateOfBirth");
        formFieldMap.put("GenderInput", "gender");

        // loyalty card link and card order
        addressFieldMap.put("CardNumberInput", "cardNumber");
        addressFieldMap.put("FirstNameInput", "firstName");
        addressFieldMap.put("LastNameInput", "lastName");
        addressFieldMap.put("Street1Input", "street1");
        addressFieldMap.put("Street2Input", "street2");
        addressFieldMap.put("CityInput", "city");
        addressFieldMap.put("StateInput", "stateCode");
        addressFieldMap.put("ZipcodeInput", "zipCode");

        // payment card; submitPaymentCard turns singleSwipe into an enrollment status
        billingFieldMap.put("CardNumberInput", "cardNumber");
        billingFieldMap.put("ExpirationMonthInput", "expirationMonth");
        billingFieldMap.put("ExpirationYearInput", "expirationYear");
        billingFieldMap.put("SingleSwipeToggle", "singleSwipe");

        // password change; the userId is added from ChangePasswordUserIdData
        fieldMap.put("SecurityCodeInput", "securityCode");
        fieldMap.put("NewPasswordInput", "newPassword");

        // security code request; the mapped form is kept as ChangePasswordUserIdData
        detailCache.put("EmailAddressInput", "userId");
    }

    // =========================================================================
    // Authentication
    // =========================================================================

    /**
     * Login with email and password.
     * @param loginForm  JsonData with the "EmailAddressInput" field and the other login fields
     * @param callData   extra params and the "isFingerprintLogin" flag
     * @return ApiResponse with login result
     */
    public ApiResponse login(JsonData loginForm, JsonData callData)
    {
        // The form is renamed through attributeMap for the body; callData adds only its
        // queryParams and postParams.
        JsonData convertedData = loginForm.copyWithKeyMap(attributeMap);
        HttpRequest req = new HttpRequest(HttpMethod.POST);
        req.setUrl(HttpRequest.apiUrl("login").toString());
        req.setAuthType("apiAuthType");
        req.setBody(convertedData);
        this.addQueryAndPostParams(req, callData);
        // Device info is sent as the "tags" header, as in signUp and changePassword.
        String headerString = AppBootstrap.BootstrapUtils.getDeviceInfoJson();
        req.putHeader("tags", headerString);
        String result = SessionManager.getInstance().request(req);
        ApiResponse apiResponse = new ApiResponse(result);

        if (apiResponse.isSuccess())
        {
            // Store the member token for subsequent member-scoped API calls
            AccessTokenStore.getInstance().saveMemberTokens(result);

            // Enable DataStore broadcast now that login is complete
            DataStore.getInstance().enableBroadcast();

            // callData is read in both branches, so it must be non-null.
            if (!callData.getBoolean("isFingerprintLogin"))
            {
                // A login by another user than the last one drops the stored login
                String prevEmail = ContentUtils.resolve("|~ SystemData.lastLoggedInUser ~|");
                String newEmail = loginForm.getString("EmailAddressInput");
                // equals is case-sensitive, so logging in with the same address in another case
                // also clears the stored login. The current form is then saved on every successful
                // non-fingerprint login.
                if (!prevEmail.equals(newEmail))
                {
                    BiometricLoginHelper.clearStoredLogin();
                }
                BiometricLoginHelper.saveLoginForm(loginForm);
            }
            // Clear stale response cache after login success
            this.clearCache();
        }
        else if (!apiResponse.isSuccess())
        {
            // Clear stored credentials when a fingerprint login fails
            if (callData.getBoolean("isFingerprintLogin"))
            {
                BiometricLoginHelper.clearStoredLogin();
            }
        }

        // Runs for replies reported as failures, whichever branch ran above.
        if (apiResponse.isFailure())
        {
            TaskRunner.reset();
        }

        return apiResponse;
    }

    // =========================================================================
    // Payment Cards
    // =========================================================================

    /**
     * Update the member's single swipe setting.
     * @param params optional extra params
     * @return ApiResponse with the update result, or null without user data
     */
    public ApiResponse updateSingleSwipe(JsonData params)
    {
        ApiResponse response = null;

        DataStore dataStore = DataStore.getInstance();

        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty())
        {

            // The variable holds the whole resolved path, members/{account}/cards/singleswipe,
            // which is passed to serviceUrl.
            String accountNumber = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/cards/singleswipe", params);
            HttpRequest req = new HttpRequest(HttpMethod.PUT);
            req.setUrl(HttpRequest.serviceUrl(accountNumber).toString());
            req.setAuthType("memberAuthType");
            this.addQueryAndPostParams(req, params);
            String result = SessionManager.getInstance().request(req);
            response = new ApiResponse(result);
        }

        return response;
    }

    // =========================================================================
    // Header Management
    // =========================================================================

    /**
     * Add headers to an HttpRequest from a JsonData headers object.
     * @param req HttpRequest to add headers to
     * @param params JsonData with "headers" key
     * @return the HttpRequest (mutated in place)
     */
    public HttpRequest addHeaders(HttpRequest req, JsonData params)
    {
        if (params != null && !params.isEmpty() && params.hasKey("headers"))
        {
            JsonData headersObj = params.getObject("headers");
            Iterator<String> it = headersObj.keys();
            while (it.hasNext())
            {
                String key = it.next();
                String value = headersObj.getString(key);
                // Header values are resolved as templates; for example, a value of |~
                // UserData.accountNumber ~| sends the stored account number. Keys are used as
                // given.
                req.putHeader(key, ContentUtils.resolve(value));
            }
        }
        // The same object is returned, so callers may ignore the result or reassign it, as
        // executeRequest does.
        return req;
    }

    // =========================================================================
    // Transactions
    // =========================================================================

    /**
     * Get transaction detail for a specific reference ID.
     * @param params JsonData with pathParams.referenceId
     * @return ApiResponse with transaction detail
     */
    public ApiResponse getTransactionDetail(JsonData params)
    {
        ApiResponse response = null;

        DataStore dataStore = DataStore.getInstance();

        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty())
        {
            // referenceId comes from pathParams, which executeAction fills from the selected
            // transaction when it is missing.
            String txnPath = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|", params);
            HttpRequest req = new HttpRequest(HttpMethod.GET);
            req.setUrl(HttpRequest.apiUrl(txnPath).toString());
            req.setAuthType("memberAuthType");
            this.addQueryAndPostParams(req, params);
            String result = SessionManager.getInstance().request(req);
            response = new ApiResponse(result);
        }

        return response;
    }


    // =========================================================================
    // Location
    // =========================================================================

    /**
     * Add the search bounds and the client's latitude and longitude to a request.
     */
    public void addLocationParams(JsonData clientData, GeoBounds searchBounds, HttpRequest req)
    {
        req.addQueryParam("minLatitude", String.valueOf(searchBounds.getMinLatitude()));
        req.addQueryParam("maxLatitude", String.valueOf(searchBounds.getMaxLatitude()));
        req.addQueryParam("minLongitude", String.valueOf(searchBounds.getMinLongitude()));
        req.addQueryParam("maxLongitude", String.valueOf(searchBounds.getMaxLongitude()));
        req.addQueryParam("latitude", clientData.getString("latitude"));
        req.addQueryParam("longitude", clientData.getString("longitude"));
    }

    // =========================================================================
    // Session Token Get
    // =========================================================================

    /**
     * Get a session transaction token for the current member.
     * @param params JsonData with account info
     * @return ApiResponse with txn token
     */
    public ApiResponse getTxnToken(JsonData params)
    {
        ApiResponse response = null;

        DataStore dataStore = DataStore.getInstance();

        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty())
        {
            // Resolved against params and built with serviceUrl; the LINKPAYMENTCARD action in
            // executeAction is served by this call.
            String path = ContentUtils.resolveWithData("members/|~ UserData.accountNumber ~|/txntoken", params);
            HttpRequest req = new HttpRequest(HttpMethod.GET);
            req.setUrl(HttpRequest.serviceUrl(path).toString());
            req.setAuthType("memberAuthType");
            this.addQueryAndPostParams(req, params);
            String result = SessionManager.getInstance().request(req);
            response = new ApiResponse(result);
        }

        return response;
    }

    /**
     * Add query string parameters and POST parameters to a request.
     * Handles template resolution (|~ UserData.accountNumber ~|),
     * fixed query values for the Generic config, and JsonData post params.
     */
    // Puts a number, boolean or null as it is, keeping its JSON type.
    private static void putValue(JsonData data, String key, Object value)
    {
        try
        {
            // In org.json, a null value removes the key, and a NaN or infinite number throws
            // JSONException, which is swallowed, so such values are left out. A JSON null from opt
            // arrives as JSONObject.NULL and is kept.
            data.getJson().put(key, value);
        }
        catch (JSONException ignored)
        {
        }
    }

    public void addQueryAndPostParams(HttpRequest req, JsonData params)
    {
        // Nothing to add without both a request and params
        if (req == null || params == null) return;

        // Query Data
        if (params.hasKey("queryParams"))
        {
            // Each query value is resolved as a template before it is added.
            JsonData queryObj = params.getObject("queryParams");
            Iterator<String> qIt = queryObj.keys();
            while (qIt.hasNext())
            {
                String key = qIt.next();
                String value = queryObj.getString(key);
                value = ContentUtils.resolveWithData(value, null);
                req.addQueryParam(key, value);

                // Fixed categories, offer types and retailer for the Generic config
                if (ConfigManager.getConfigValue("configName").equalsIgnoreCase("Generic"))
                {
                    if (key.equalsIgnoreCase("categoryIds"))
                    {
                        req.addQueryParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");
                    }
                    if (key.equalsIgnoreCase("offerType"))
                    {
                        req.addQueryParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT");
                    }
                    if (key.equalsIgnoreCase("retailerUdk"))
                    {
                        req.addQueryParam(key, "1P_Smittyscr");
                    }
                }
            }
        }

        // POST parameters
        if (params.hasKey("postParams"))
        {
            JsonData postParams = params.getObject("postParams");

            Iterator<String> postIt = postParams.keys();

            // Create the request body if it has none yet
            JsonData postData = req.getBody();
            // An existing body, such as one set by the caller, is kept and extended; a new one is
            // made only when none exists.
            if (postData == null)
            {
                req.setBody(new JsonData());

                postData = req.getBody();
            }

            while (postIt.hasNext())
            {
                String key = postIt.next();

                // Type order matters. Lists are copied as lists, strings as they are without
                // further resolution, other scalars through putValue keeping their type, and
                // objects as resolved text parsed back. For example, {n:3, s:"a", o:{k:"|~
                // UserData.accountNumber ~|"}} gives n as the number 3, s as "a", and o with the
                // account number filled in.
                if (postParams.isArray(key))
                {
                    // This element is declared as a list
                    postData.putList(key, postParams.getList(key));
                }
                else if (postParams.getJson().opt(key) instanceof String)
                {
                    postData.putString(key, postParams.getString(key));
                }
                else if (!(postParams.getJson().opt(key) instanceof JSONObject))
                {
                    putValue(postData, key, postParams.getJson().opt(key));
                }
                else
                {
                    // Otherwise the resolved value is parsed as an object, or kept as text if that is empty
                    String postValue = postParams.getString(key);
                    postValue = ContentUtils.resolveWithData(postValue, null);
                    JsonData postSubData = new JsonData(postValue);

                    if (postSubData.isEmpty())
                    {
                        postData.putString(key, postValue);
                    }
                    else
                    {
                        postData.putObject(key, postSubData);
                    }
                }
            }
        }
    }

    // =========================================================================
    // Payment Cards (additional)
    // =========================================================================

    /**
     * Submit a payment card for linking.
     * Fields are mapped from screen field names to backend API POST fields.
     * @param inputData raw screen fields
     * @param callData extra params used for path resolution and request params
     */
    public ApiResponse submitPaymentCard(JsonData inputData, JsonData callData)
    {

    /* Input Parameter Acquisition */
        JsonData postParms = inputData.copyWithKeyMap(billingFieldMap);

    /* Construct User Flow */
        ApiResponse response = null;
        // Returns null without UserData; the card fields are renamed through billingFieldMap
        // before that check.
        DataStore dataStore = DataStore.getInstance();
        JsonData userData = dataStore.getData("UserData");
        if (userData != null && !userData.isEmpty())
        {
            String resolvedPath;
            String urlPath = null;

            // Base path
            urlPath = "members/|~ UserData.accountNumber ~|/paymentcard/link";

            resolvedPath = ContentUtils.resolveWithData(urlPath, callData);

            // Authentication: always use member token for POST /members/{accountNumber}/paymentcard/link

            // The singleSwipe flag is sent as an enrollment status
            JsonData enrollmentStatus = new JsonData();
            // singleSwipe "TRUE" gives enrollmentStatus {singleSwipe:"OptIn"} and "false" gives
            // OptOut. Any other value still removes singleSwipe and sends an empty
            // enrollmentStatus.
            if (postParms.hasKey("singleSwipe")){

                if(postParms.getString("singleSwipe").equalsIgnoreCase("true")){
                    enrollmentStatus.putString("singleSwipe", "OptIn");

                }else if(postParms.getString("singleSwipe").equalsIgnoreCase("false")){
                    enrollmentStatus.putString("singleSwipe", "OptOut");
                }
                postParms.remove("singleSwipe");
                postParms.putObject("enrollmentStatus",enrollmentStatus);
            }
                // Build and make the request
                HttpRequest req = new HttpRequest(HttpMethod.POST);
                req.setUrl(HttpRequest.serviceUrl(resolvedPath).toString());
                req.setAuthType("memberAuthType");
                // The mapped card fields become the body before callData's postParams are merged
                // into it.
                req.setBody(postParms);
                this.addQueryAndPostParams(req, callData);
                String result = SessionManager.getInstance().request(req);
                response = new ApiResponse(result);
        }
        // With no UserData the log shows "null" and null is returned.
        DebugLog.logDebug("frictionDebugging*** ", "submit payment card response " + response);
        return response;
    }

    // =========================================================================
    // User Requests
    // =========================================================================

    /**
     * User-request API call for the given sub path.
     */
    public ApiResponse sendUserRequest(String subPath, JsonData params)
    {
        // Forwards to fetchNearbyLocations, where subPath is sent as the offerId filter.
        return this.fetchNearbyLocations(subPath, params);
    }

    // =========================================================================
    // Session Management
    // =========================================================================


    public void clearCache()
    {
        // Empties the shared response cache; login calls it after a successful sign-in, and init
        // calls it at start.
        CacheStore.INSTANCE.clear();
    }

    // =========================================================================
    // Retailer Terms Mapping
    // =========================================================================

    /**
     * Moves each entry of the response's "terms" list to a key of its own:
     * the payment retailer key from SettingsData where one is configured for
     * its "retailerId", else the "retailerId" itself. The "terms" list is then removed.
     */
    public ApiResponse mapRetailerTerms(ApiResponse apiResponse)
    {
        DataStore dataStore = DataStore.getInstance();
        JsonData settingsData = dataStore.getData("SettingsData");
        // SettingsData must be stored, since getObject is called on it before any check.
        JsonData mapData =   settingsData.getObject("paymentRetailers");
        if(apiResponse.hasKey("terms")) {
            List<JsonData> terms = apiResponse.getList("terms");
            if (terms != null && terms.size() > 0) {
                for (int i = 0; i < terms.size(); i++) {
                    String retailerId = terms.get(i).getString("retailerId");
                    // For example, terms [{retailerId:"R1"}] with paymentRetailers {"R1":"P1"}
                    // puts that term under "P1"; with no mapping it goes under "R1". When two
                    // terms land on the same key, only the later one is kept.
                    if (mapData != null && mapData.hasKey(retailerId)) {
                        String paymentRetailerId = mapData.getString(retailerId);
                        apiResponse.putObject(paymentRetailerId, terms.get(i));
                    }
                    else{
                        apiResponse.putObject(retailerId, terms.get(i));
                    }
                }
                // A null or empty terms list is left in place; only a non-empty one is removed.
                apiResponse.remove("terms");
            }
        }

        return apiResponse;
    }

    // =========================================================================
    // Promo Code Validation
    // =========================================================================

    /**
     * Activate a rewards/promo code entered by the user.
     *
     * @param screenData  resolved screen form data
     * @param callData    call data used for template resolution and request params
     * @return ApiResponse, or null without user data
     */
    public ApiResponse activateRewardCode(JsonData screenData, JsonData callData)
    {
        ApiResponse response = null;
        DataStore dataStore = DataStore.getInstance();
        JsonData userData = dataStore.getData("UserData");
        if (userData == null || userData.isEmpty())
        {
            // Returns null before touching callData when no member is stored.
            return response;
        }

        /* Input Parameter Acquisition */
        callData.putObject("formData", screenData);
        /* Construct User Flow */

        // Build URL from template variables
        String urlPath = ContentUtils.resolveWithData("promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|", callData);

        // The code from formData.RewardCodeInput goes into the promotion path, which is sent with
        // a GET under the API token.
        HttpRequest req = new HttpRequest(HttpMethod.GET);
        req.setUrl(HttpRequest.promotionUrl(urlPath).toString());
        req.setAuthType("apiAuthType");
        this.addQueryAndPostParams(req, callData);

        String result = SessionManager.getInstance().request(req);
        ApiResponse apiResponse = new ApiResponse(result);

        // A valid code is reported as a successful response
        if (apiResponse.hasKey("ValidCode") && apiResponse.getBoolean("ValidCode"))
        {
            apiResponse.putString("responseCode", "SUCCESS");
        }

        return apiResponse;
    }

    // =========================================================================
    // Security Questions
    // =========================================================================

    /**
     * Get the security questions list.
     * GET members/security/questions
     */
    public ApiResponse getSecurityQuestions(JsonData callData)
    {
        ApiResponse response = null;

        // There is no UserData check; executeAction adds userId from UserData.emailAddress to
        // queryParams when it is missing.
        HttpRequest req = new HttpRequest(HttpMethod.GET);
        req.setUrl(HttpRequest.apiUrl("members/security/questions").toString());
        req.setAuthType("apiAuthType");
        this.addQueryAndPostParams(req, callData);
        String result = SessionManager.getInstance().request(req);
        response = new ApiResponse(result);

        return response;
    }







    /**
     * Loads retailer details for each entry of the given list (read by its "retailerId" key) and
     * stores them, keyed by retailer id, under the data manager key configured for GETRETAILERDETAILS.
     * @param retailerIds
     * @param helper
     * @throws JSONException
     */
    public void cacheRetailerDetails(List retailerIds, DataLoadHelperInterface helper) throws JSONException {

        // read the cache settings of the retailer details action
        JsonData cachedDetailInformation = new JsonData(String.valueOf(DataLoader2.Companion.getInstance().getApiAction("GETRETAILERDETAILS")));

        // The GETRETAILERDETAILS action definition supplies the DataStore key and cache type for
        // the collected details.
        JsonData requestData = new JsonData();
        String requestDataManagerKey = cachedDetailInformation.getStringOrEmpty("dataManagerKey");
        String requestDataCacheType = cachedDetailInformation.getStringOrEmpty("cacheType");
        JsonData pathParams = new JsonData();

        Bundle data = new Bundle();

        // A null or empty list stores nothing, which leaves any earlier details in place.
        if(retailerIds != null && retailerIds.size() > 0) {

            // reusing this data structure here as a page of data
            JsonData detailPage = new JsonData();
            for (int i = 0; i < retailerIds.size(); i++) {
                String retailerId = ((JsonData)retailerIds.get(i)).getStringOrEmpty("retailerId");

                JsonData pathParam = new JsonData();
                pathParam.putString("retailerId", retailerId);

                // pathParams and requestData are reused for every retailer; each pass replaces
                // their pathParams and actionsData before the call.
                pathParams.putObject("pathParams", pathParam);

                requestData.putObject("actionsData", pathParams);
                requestData.putString("actionName", "GETRETAILERDETAILS");

                // get the detail and if it was loaded successfully, push onto page
                ApiResponse retailerDetailed = getInstance().executeAction(requestData, helper);
                if (retailerDetailed != null && retailerDetailed.isSuccess()) {
                    detailPage.putObject(retailerId, retailerDetailed);
                }
            }

            // out of pages, send to data store
            DataStore.getInstance().put(requestDataManagerKey, detailPage, requestDataCacheType);
        }

    }



    /**
     * Orders a card for the stored user, shipped to the address given in the card data.
     * Returns null when no user data is stored.
     * @param cardData
     * @param postParams
     * @return
     */
    public ApiResponse orderFrCard(JsonData cardData, JsonData postParams) {

        // The form is renamed through addressFieldMap before the UserData check, so it must be
        // non-null.
        JsonData queryParams = cardData.copyWithKeyMap(AccountService.addressFieldMap);

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        request.setUrl(HttpRequest.getEndpointUrl("cardfulfillment").toString());
        request.setAuthType("apiAuthType");

        if (postParams == null) {
            postParams = new JsonData();
        }

        JsonData userJD = DataStore.getInstance().getData("UserData");
        if (userJD != null && !userJD.isEmpty()) {

            String accountNumber = userJD.getStringOrEmpty("accountNumber");
            // Fixed order fields: program NA, one card and the shipping address type, plus the
            // stored account number.
            queryParams.putString("programId", "NA");
            queryParams.putString("accountNumber", accountNumber);
            queryParams.putString("cardQuantity", "1");
            queryParams.putString("addressType", "Shipping");
            // The same field object is the body and also replaces the action's postParams.
            // addQueryAndPostParams therefore writes those fields into the body again, and any
            // postParams the action brought are not sent.
            postParams.putObject("postParams", queryParams);
            request.setBody(queryParams);
            addReferringParams(request, "partnerAttributes");
            addQueryAndPostParams(request, postParams);
            String response = SessionManager.getInstance().request(request);

            ApiResponse apiResponse = new ApiResponse(response);
            // Success is read from the "Card Order Status" text: "Successful order" in any case
            // sets responseCode SUCCESS and stamps FRCardOrderedTimeStamp with SystemData "now".
            if (apiResponse.hasKey("Card Order Status") && apiResponse.getStringOrEmpty("Card Order Status").equalsIgnoreCase("Successful order")) {
                apiResponse.putString("responseCode", "SUCCESS");
                String currentTime = DataStore.getInstance().getSystemData().getStringOrEmpty("now");
                apiResponse.putString("FRCardOrderedTimeStamp", currentTime);
            }
            return apiResponse;
        }
        else {
            return null;
        }








    }

    /**
     * Central dispatcher: resolves the request data, fills in default params for some actions,
     * runs the builder for actionName, and post-processes the reply. Returns an empty reply for a
     * missing action name, and null when the builder returned null.
     */
    public ApiResponse executeAction(JsonData requestData, DataLoadHelperInterface helper) throws JSONException {

        String pageNumber = "";
        String pageSize = "";

        String actionName = "";

        // verify action name given
        if (requestData.hasKey("actionName")){
            actionName = requestData.getStringOrEmpty("actionName");
        }

        if (TextUtils.isEmpty(actionName)) {
            // An empty actionName returns an empty reply, with no request and no error-code
            // prefixing.
            ApiResponse emptyResponse = new ApiResponse("");
            return emptyResponse;
        }

        // get the page size and number if given
        if (requestData.hasKey("PageNumber")){
            // PageSize is taken only together with PageNumber.
            pageNumber = requestData.getStringOrEmpty("PageNumber");
            pageSize = requestData.getStringOrEmpty("PageSize");
        }

        // we want to be sure we don't change the original request data object in place
        JsonData successHandlingDefinition = requestData.getObject("successHandling");
        JsonData errorHandlingDefinition = requestData.getObject("errorHandling");

        // The whole request is turned into text, resolved as one template against itself and
        // parsed back, so templates anywhere inside are filled in one pass. successHandling and
        // errorHandling are saved first and restored, so they keep their unresolved form.
        String jsonRequestData = requestData.toString();
        String jsonRequestDataText = ContentUtils.resolveWithData(jsonRequestData, requestData);

        JsonData resolvedRequestData = new JsonData(jsonRequestDataText);

        // add in those bits that need to be the same as the original
        if (successHandlingDefinition != null){
            resolvedRequestData.putObject("successHandling", successHandlingDefinition);
        }

        if (errorHandlingDefinition != null){
            resolvedRequestData.putObject("errorHandling", errorHandlingDefinition);
        }

        // Missing pathParams, queryParams and postParams are added as empty objects so the cases
        // below can write defaults into them.
        JsonData pathParams = resolvedRequestData.getObject("pathParams");
        if (pathParams == null) {
            // create pathParams if missing, likewise the query and post params below
            pathParams = new JsonData("{}");
            resolvedRequestData.putObject("pathParams", pathParams);
        }

        JsonData queryParams = resolvedRequestData.getObject("queryParams");
        if (queryParams == null) {
            queryParams = new JsonData("{}");
            resolvedRequestData.putObject("queryParams", queryParams);
        }

        JsonData postParams = resolvedRequestData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
            resolvedRequestData.putObject("postParams", postParams);
        }

        /*****************************************************************************************************************************************/
        // Any code below must access the merged data structure, not the original action data, so as to get data merged from the CMS.
        // Failure to use resolvedRequestData below could result in dropped parameters.
        /*****************************************************************************************************************************************/

        ApiResponse accountResponse = null;

        switch(actionName) {
            case "SUBMITSWEEPSTAKE":
                // formData is read from the original requestData, as in the other form-based
                // cases.
                accountResponse = registerMember(resolvedRequestData, requestData.getObject("formData"));
                break;
            case "SUBMITCHECKIN":
                accountResponse = callUrl(resolvedRequestData);
                break;

            case "GETLOCATIONS":
                accountResponse = loadDefaultOffers(requestData);
                break;
            case "LOCATIONCLICK":
                accountResponse = postToUrl(resolvedRequestData);
                break;
            case "REPORTPERMISSIONS":
                accountResponse = postUrlRequest(resolvedRequestData);
                break;
            case "GETTRANSACTIONSHISTORY":
                accountResponse = fetchTransactionHistory(resolvedRequestData, pageNumber, pageSize);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                // The selected earned offer's id filters the locations; the in-progress case below
                // does the same with the selected in-progress offer.
                accountResponse = sendUserRequest(ContentUtils.resolveWithData("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|", null), requestData);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                accountResponse = sendRequest(ContentUtils.resolve("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|"), requestData);
                break;
            case "GETLOCATIONOFFERS": {
                String accountNumber = ContentUtils.resolve("|~ UserData.accountNumber ~|");
                // A siteId in queryParams wins; otherwise the selected location's id is used.
                String siteId = queryParams.hasKey("siteId") ? queryParams.getStringOrEmpty("siteId") : ContentUtils.resolve("|~ LocationsData.locations[selected].id ~|");
                accountResponse = getOffers(accountNumber, siteId, resolvedRequestData, pageNumber, pageSize);
                break;
            }
            case "GETEARNEDREWARDS":
                // Earned rewards use earnFlag=Y with location bounds; in-progress rewards use
                // earnFlag=N without them.
                accountResponse = getNearbyRewards(resolvedRequestData);
                break;
            case "GETREWARDSINPROGRESS":
                accountResponse = updateRewardsInProgress(resolvedRequestData);
                break;
            case "GETOFFERSBYCATEGORY":
                // The category id comes from the selected category, not from the request.
                accountResponse = getOffersByCategory(ContentUtils.resolveWithData("|~ CategoriesData.categories[selected].id ~|", null), resolvedRequestData);
                break;
            case "GETOFFERSBYRETAILER":
                accountResponse = getRetailerOffers(resolvedRequestData, pageNumber, pageSize);
                break;
            case "GETFROFFERS":
                // loadCategories gets the original requestData; the default branch also sends any
                // other name containing GETFROFFERS there, with resolved data.
                accountResponse = loadCategories(requestData);
                break;
            case "LINKRETAILERCARD":
                JsonData linkRetailerCardPostParams = requestData.getObject("formData");
                // The form becomes the link body, and the resolved data supplies the extra params.
                accountResponse = getInstance().linkCard(linkRetailerCardPostParams, resolvedRequestData);
                break;
            case "UNLINKRETAILERCARD":
                accountResponse = unlinkCard(resolvedRequestData);
                break;
            case "LINKRETAILERCARDFORFR":
                linkRetailerCardPostParams = requestData.getObject("formData");
                accountResponse = getInstance().updateCardLink(linkRetailerCardPostParams, resolvedRequestData);
                break;
            case "UNLINKRETAILERCARDFORFR":
                accountResponse = unlinkCardForFr(resolvedRequestData);
                break;
            case "GETMEMBERPROFILE":
                accountResponse = getMemberInfo(resolvedRequestData);
                break;
            case "GETOFFERDETAILS":
                // Defaults are added only when missing: the selected offer's id, the stored
                // account number and an empty siteId.
                if(!pathParams.hasKey("offerId")) {
                    pathParams.putString("offerId", ContentUtils.resolveWithData("|~OffersData.offers[selected].id ~|", null));
                }
                if(!queryParams.hasKey("accountNumber")) {
                    queryParams.putString("accountNumber", DataStore.getInstance().getString("UserData.accountNumber"));
                }
                if(!queryParams.hasKey("siteId")) {
                    queryParams.putString("siteId", "");
                }
                accountResponse = getOfferDetails(resolvedRequestData);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                JsonData frictionData = DataStore.getInstance().getData("Internal_FrictionData");
                // Without stored friction data the method returns null at once, skipping both
                // post-processing and error-code prefixing.
                if(frictionData != null && !frictionData.isEmpty()) {
                    JsonData activateOfferDetails = frictionData.getObject("activateOfferActionData");
                    JsonData actionPathParams = activateOfferDetails.getObject("pathParams");
                    String offerId = actionPathParams.getStringOrEmpty("offerId");
                    // siteId is derived by text replacement, so "a.id" becomes "a.location.id"; an
                    // offerId without ".id" is used unchanged.
                    String siteId = offerId.replace(".id", ".location.id");

                    pathParams.putString("offerId", offerId);

                    queryParams.putString("siteId", siteId);
                    queryParams.putString("accountNumber", DataStore.getInstance().getString("UserData.accountNumber"));

                    accountResponse = getOfferDetails(resolvedRequestData);
                    // The offer details reply is passed to updateRequirements before the common
                    // post-processing below.
                    ResponseManipulator.updateRequirements(accountResponse);
                } else {
                    return null;
                }
                break;
            case "SUBMITPROFILEUPDATE":
                accountResponse = updateMember(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETCATEGORIES":
                accountResponse = fetchCategories(resolvedRequestData);
                break;
            case "GETRETAILERCARDS":
                accountResponse = getSortedCards(resolvedRequestData);
                break;
            case "GETLOYALTYCARDS":
                accountResponse = fetchRetailerCard(resolvedRequestData);
                break;
            case "GETUSERPREFERENCES":
                accountResponse = getPreferences(resolvedRequestData);
                break;
            case "SETUSERPREFERENCES":
                // updateOptIn reads the actionsData of the original requestData.
                accountResponse = updateOptIn(requestData);
                break;
            case "SUBMITPASSWORDCHANGE":
                // changePassword takes the userId saved by a successful sendSecurityCode, so a
                // security code action has to run first.
                accountResponse = changePassword(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GENERATESECURITYCODEEMAIL":
                accountResponse = sendSecurityCode(requestData.getObject("formData"), "email", resolvedRequestData);
                break;
            case "GENERATESECURITYCODESMS":
                accountResponse = sendSecurityCode(requestData.getObject("formData"), "sms", resolvedRequestData);
                break;
            case "SUBMITLOGIN":
                accountResponse =  login(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "SUBMITSIGNUP":
                accountResponse = signUp(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETMEMBERATTRIBUTES":
                accountResponse = getMemberAttributes(resolvedRequestData);
                break;
            case "UPDATEMEMBERATTRIBUTES":
                accountResponse = updateMemberAttributes(resolvedRequestData);
                break;
            case "GETMEMBERBALANCE":
                accountResponse = getMemberBalances(resolvedRequestData);
                break;
            case "GETMEMBERBALANCEDETAILS":
                accountResponse = getBalanceDetails(resolvedRequestData);
                break;
            case "GETCATALOG":
                accountResponse = getRetailerCatalog(requestData);
                break;
            case "GETCATALOGREWARDS":
                accountResponse = getRewards(requestData);
                break;
            case "REDEEMPOINTS":
                accountResponse = convertMember( requestData);
                break;
            case "GETTRANSACTIONDETAIL":
                // The referenceId defaults to the selected transaction's when none is given.
                if(!pathParams.hasKey("referenceId")) {
                    pathParams.putString("referenceId", ContentUtils.resolveWithData("|~ TransactionsHistoryData.transactions[selected].referenceId ~|", null));
                }
                accountResponse = getTransactionDetail(resolvedRequestData);
                break;
            case "SUBMITMEMBERIDSTATUS":
                accountResponse = updateMemberIdStatus(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "SUBMITREWARDCODEACTIVATION":
                accountResponse = activateRewardCode(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "ORDERFRCARD":
                accountResponse = orderFrCard(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETPAYMENTTERMS":
                accountResponse = getPaymentCardTerms(resolvedRequestData);
                break;
            case "GETRETAILERS":
                accountResponse = getNearbyRetailers(resolvedRequestData, helper);
                break;
            case "GETRETAILERDETAILS":
                accountResponse = getRetailer(resolvedRequestData);
                break;
            case "GETPERSONALPRICE":
                accountResponse = getPersonalPrice(resolvedRequestData);
                break;
            case "VALIDATEREWARDCODE":
                accountResponse = validateRewardCode(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETAPISETTINGS":
                accountResponse = fetchSettings(resolvedRequestData);
                break;
            case "VALIDATEEMAIL":
                accountResponse = verifyEmail(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "VALIDATEPHONE":
                accountResponse = verifyPhone(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETSECURITYQUESTIONS":
                // userId defaults to the stored member e-mail.
                if(!queryParams.hasKey("userId")) {
                    queryParams.putString("userId", DataStore.getInstance().getString("UserData.emailAddress"));
                }
                accountResponse = getSecurityQuestions(resolvedRequestData);
                break;
            case "VALIDATESECURITYANSWERS":
                JsonData securityAnswerInput = requestData.getObject("formData");
                if(!postParams.hasKey("userId")) {
                    postParams.putString("userId", DataStore.getInstance().getString("UserData.emailAddress"));
                }
                JsonData questionAndAnswerJD = new JsonData();
                // Only the first stored security question is answered; Integer.parseInt throws
                // NumberFormatException when its id is missing or not a number.
                int id = Integer.parseInt(DataStore.getInstance().getString("SecurityQuestionsData.questions[0].id"));
                questionAndAnswerJD.putInt("questionId", id);
                questionAndAnswerJD.putString("answer", securityAnswerInput.getStringOrEmpty("SecurityAnswerInput"));
                List questionsAndAnswers = new ArrayList<>();
                questionsAndAnswers.add(questionAndAnswerJD);
                // The single question-answer pair goes into postParams, which
                // validateSecurityQuestions uses as the body.
                postParams.putList("questionsAndAnswers", questionsAndAnswers);
                accountResponse = validateSecurityQuestions(resolvedRequestData);
                break;
            case "OFFEROPTIN":
                // offerOptStatus defaults to OPTIN.
                if(!postParams.hasKey("offerOptStatus")) {
                    postParams.putString("offerOptStatus", "OPTIN");
                }
                accountResponse = addOfferToMember(resolvedRequestData);
                break;
            case "GETPAYMENTCARDCONFIG":
                accountResponse = getCardConfig(resolvedRequestData);
                break;
            case "OPTCARDFORSINGLESWIPE":
                accountResponse = updateSingleSwipe(resolvedRequestData);
                break;
            case "VERIFYELIGIBILITY":
                accountResponse = verifyAccount(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "GETJSONFROMURL":
                accountResponse = fetchTarget(resolvedRequestData);
                break;
            case "MWSREPLACEZIPLINECARD":
                accountResponse = putMemberAuth(resolvedRequestData);
                break;
            case "GENERATEACHCARD":
                accountResponse = loadUrlData(resolvedRequestData);
                break;
            case "OPTPAYMENTCARD":
                accountResponse = updatePaymentCardOpt(requestData.getObject("formData"), resolvedRequestData);
                break;
            case "LINKPAYMENTCARD":
                // LINKPAYMENTCARD only fetches a transaction token.
                accountResponse = getTxnToken(resolvedRequestData);
                break;
            case "UNLINKPAYMENTCARD":
                accountResponse = unlinkPaymentCard(resolvedRequestData);
                break;
            case "SUBMITPAYMENTCARD":
                // The card fields come from secureFormData, not from formData.
                accountResponse = submitPaymentCard(requestData.getObject("secureFormData"), resolvedRequestData);
                break;
            case "GETRETAILERRULES":
                accountResponse = fetchUrl(resolvedRequestData);
                break;
            case "UPDATERETAILERRULES":
                accountResponse = postUrl(resolvedRequestData);
                break;
            case "DELETEACCOUNT":
                accountResponse = deleteMemberRequest(resolvedRequestData);
                break;
            default:
                // Unmatched names containing GETFROFFERS load categories; all others become a
                // generic request built from the action data.
                if(actionName.contains("GETFROFFERS")) {
                    accountResponse = loadCategories(resolvedRequestData);
                }
                else {
                    accountResponse = executeRequest(resolvedRequestData, helper);
                }
                break;
        }

        if(accountResponse != null) {
            // successful responses are post-processed, all others get their error codes prefixed
            if( accountResponse.isSuccess()) {
                // manipulateResponse gets the action name and the helper, and its result is parsed
                // into a fresh ApiResponse.
                JsonData processedResponseData = ResponseManipulator.manipulateResponse(actionName, accountResponse, helper);
                return new ApiResponse(processedResponseData.toString());
            }
            else {
                return prefixErrorCodes(accountResponse, actionName);
            }
        }
        else {
            // A null result also goes through prefixErrorCodes, which returns null.
            return prefixErrorCodes(accountResponse, actionName);
        }










    }




    public ApiResponse changePassword(JsonData formData, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        JsonData userData = null;
        // PUTs the renamed form, holding the security code and new password, to members/password
        // with the API token and device tags.
        JsonData mapped = formData.copyWithKeyMap(fieldMap);
        DataStore ds = null;
        String response = null;

        ds = DataStore.getInstance();
        userData = ds.getData("ChangePasswordUserIdData");
        
        req = new HttpRequest(HttpMethod.PUT);
        req.setUrl(HttpRequest.buildUrl("members/password").toString());
        req.setAuthType("apiAuthType");

        // userId comes from ChangePasswordUserIdData, which a successful sendSecurityCode stores;
        // without it no userId is added.
        if(userData != null && !userData.isEmpty()) {
            mapped.putString("userId", userData.getStringOrEmpty("userId"));
        }

        req.setBody(mapped);
        addQueryAndPostParams(req, config);
        req.putHeader("tags", AppBootstrap.BootstrapUtils.getDeviceInfoJson());

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        // On success, the stored login form, when one exists, gets the new password.
        if (resp.isSuccess() && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            DataStore.getInstance().getData("Internal_Login_FormData").putString("PasswordInput", formData.getStringOrEmpty("NewPasswordInput"));
        }
        resp.isSuccess();

        return resp;

    }



    public ApiResponse sendSecurityCode(JsonData formData, String response_type, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        JsonData mapped = formData.copyWithKeyMap(detailCache);
        DataStore ds = null;
        String response = null;

        // Only "sms", ignoring case, selects SMS; any other value, "email" included, sends channel
        // email.
        if(response_type.equalsIgnoreCase("sms")){
            mapped.putString("channel", "sms");
        }
        else{
            mapped.putString("channel", "email");
        }

        req = new HttpRequest(HttpMethod.POST);
        req.setUrl(HttpRequest.buildUrl("members/password/securitycode").toString());
        req.setAuthType("apiAuthType");
        req.setBody(mapped);
        addQueryAndPostParams(req, config);

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        // The mapped userId and channel are kept for changePassword only after a successful
        // request.
        if (resp.isSuccess()) {
            ds = DataStore.getInstance();
            ds.put("ChangePasswordUserIdData", mapped, "persist");
        }

        return resp;

    }



    public ApiResponse verifyPhone(JsonData formData, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String phoneNumber = null;
        String response = null;
        JsonData localData = null;

        req = new HttpRequest(HttpMethod.GET);
        req.setAuthType("apiAuthType");

        localData = new JsonData();
        localData.putObject("formData", formData);

        // The form is wrapped as formData in a local object so the Local.formData.PhoneInput
        // template resolves against it.
        phoneNumber = ContentUtils.resolveWithData("members/phone/|~ Local.formData.PhoneInput ~|", localData);

        req.setUrl(HttpRequest.buildEncodedUrl(phoneNumber).toString());

        addQueryAndPostParams(req, config);

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        // Any reply holding "status" is marked SUCCESS, whatever the status value is.
        if(resp.hasKey("status"))
            resp.putString("responseCode", "SUCCESS");

        return resp;
    }

    public ApiResponse updateMember(final JsonData formData, final JsonData params) {
        JsonData userData = null;
        JsonData vars = null;
        HttpRequest req = null;
        ApiResponse apiResponse = null;
        JsonData postData = null;
        String path = null;
        final DataStore ds = DataStore.getInstance();
        userData = ds.getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return apiResponse;
        }
        vars = new JsonData();
        // The body is built in a new object, so it holds only the fields taken from the form, plus
        // the address entry that mapProfileFields always adds.
        postData = mapProfileFields(formData, vars, userData);
        req = new HttpRequest(HttpMethod.PUT);
        path = "members/|~UserData.accountNumber~|";
        path = ContentUtils.resolveWithData(path, params);
        req.setUrl(HttpRequest.buildUrl(path).toString());
        req.setAuthType("memberAuthType");
        req.setBody(postData);

        addQueryAndPostParams(req, params);
        apiResponse = new ApiResponse(SessionManager.getInstance().request(req));
        // After a successful e-mail change, the stored login form and lastLoggedInUser get the new
        // address, so the next login with it matches and keeps the saved login.
        if (apiResponse.isSuccess() && formData.hasKey("EmailAddressTextInput") && ds.getData("Internal_Login_FormData") != null) {
            JsonData loginData = ds.getData("Internal_Login_FormData");
            loginData.putString("EmailAddressInput", formData.getStringOrEmpty("EmailAddressTextInput"));
            DataStore.getInstance().put("Internal_Login_FormData", loginData, "secure");
            DataStore.getInstance().setSystemValue("lastLoggedInUser", formData.getStringOrEmpty("EmailAddressTextInput"));

        }

        return apiResponse;
    }


    public ApiResponse verifyAccount(final JsonData formData, final JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;
        String accountId = null;
        JsonData userData = null;
        JsonData postParams = params.getObject("postParams");
        DataStore ds = DataStore.getInstance();


        userData = ds.getData("UserData");
        // Enrollment fields are mapped into the postParams of params before the UserData check,
        // whatever its outcome; addQueryAndPostParams later sends them as the body.
        mapEnrollmentFields(formData,postParams);

        // Returns null without UserData, after the mapping has already changed params.
        if(userData != null && !userData.isEmpty()) {

            accountId = userData.getStringOrEmpty("accountNumber");

            req = new HttpRequest(HttpMethod.PUT);
            req.setUrl(HttpRequest.buildUrl("members/" + accountId + "/verify").toString());
            req.setAuthType("memberAuthType");
            addQueryAndPostParams(req, params);

            response = SessionManager.getInstance().request(req);
            resp = new ApiResponse(response);

        }

        return resp;

    }


    public ApiResponse verifyEmail(JsonData formData, JsonData config) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String email = null;
        String response = null;
        JsonData localData = null;

        req = new HttpRequest(HttpMethod.GET);
        req.setAuthType("apiAuthType");

        localData = new JsonData();
        localData.putObject("formData", formData);

        // Works like verifyPhone, with the EmailInput field in the members/mail path.
        email = ContentUtils.resolveWithData("members/mail/|~ Local.formData.EmailInput ~|", localData);

        req.setUrl(HttpRequest.buildEncodedUrl(email).toString());

        addQueryAndPostParams(req, config);

        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);

        // Any reply holding "status" is marked SUCCESS, whatever the status value is.
        if(resp.hasKey("status"))
            resp.putString("responseCode", "SUCCESS");

        return resp;
    }

    public ApiResponse validateRewardCode(JsonData formData, JsonData params) {
        ApiResponse apiResponse = null;
        String response = null;
        String path = null;
        HttpRequest req = null;
        req = new HttpRequest(HttpMethod.GET);
        // the form data goes into the request params so the path template can resolve against it
        params.putObject("formData", formData);
        path = "promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|";
        path = ContentUtils.resolveWithData(path, params);
        req.setUrl(HttpRequest.buildEncodedUrl(path).toString());
        req.setAuthType("apiAuthType");
        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);
        apiResponse = new ApiResponse(response);

        // A true ValidCode marks the reply SUCCESS; unlike activateRewardCode, this method makes
        // no UserData check.
        if(apiResponse.hasKey("ValidCode") && apiResponse.getBoolean("ValidCode")) {
            apiResponse.putString("responseCode", "SUCCESS");
        }

        return apiResponse;

    }

    public ApiResponse fetchSettings(JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;

        req = new HttpRequest(HttpMethod.GET);
        req.setAuthType("apiAuthType");
        req.setUrl(HttpRequest.buildUrl("settings").toString());

        // A null params is replaced here. The version and OS go into the query string, since
        // addQueryAndPostParams sends only the queryParams and postParams of params.
        if(params == null) {
            params = new JsonData();
        }
        // The app version is read through the context that init sets.
        req.addQueryParam("versionNumber", CcmdApplication.getAppVersionName(context));
        req.addQueryParam("deviceOS", "Android");

        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);

        resp = new ApiResponse(response);

        return resp;

    }

    public ApiResponse callUrl(JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;
        String path = null;
        req = new HttpRequest(HttpMethod.POST);
        path = params.getStringOrEmpty("url");
        path = ContentUtils.resolveWithData(path, null);
        req.setUrl(HttpRequest.buildUrl(path).toString());
        req.setAuthType("memberAuthType");
        // The POST gets an empty body before params are merged, so postParams, if any, are written
        // into it.
        req.setEmptyBody();
        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);
        return resp;

    }

    public ApiResponse fetchCategories(JsonData params) {
        HttpRequest req = null;
        ApiResponse resp = null;
        String response = null;
        // GETs "categories" with the API token and the action's params; both loadCategories and
        // the GETCATEGORIES action use it.
        req = new HttpRequest(HttpMethod.GET);
        req.setUrl(HttpRequest.buildUrl("categories").toString());
        req.setAuthType("apiAuthType");
        addQueryAndPostParams(req, params);
        response = SessionManager.getInstance().request(req);
        resp = new ApiResponse(response);
        return resp;

    }
}
