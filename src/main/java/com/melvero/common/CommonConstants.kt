/*
 * Declares the shared string constants used across the package, plus one integer: container names,
 * payload and action attribute keys, command names, permission and status values, and fixed dialog
 * text. Because each is a `const val`, the compiler copies the value into every place that uses
 * it, so changing a value means rebuilding the code that depends on it. Several constants under
 * different names hold identical strings. Lookups through either name therefore reach the same
 * entry, and editing one of them without the other makes them diverge.
 */
package com.melvero.common

const val KEY = "key"
const val TYPE = "type"
const val VALUE = "value"
const val TARGET = "target"
const val PAGE = "page"

// member credentials
const val MEMBER_ACCESS_TOKEN = "memberAccessToken"
const val MEMBER_REFRESH_TOKEN = "memberRefreshToken"
const val MEMBER_ACCESS_TOKEN_EXPIRATION_MILIS = "memberAccessTokenExpiration"
const val MEMBER_ACCESS_TOKEN_CONTAINER = "MemberAccessTokenContainer"

/**
 * These values are capitalised. A case-sensitive comparison against "allow" or "deny" would not
 * match them.
 */
const val TYPE_ALLOW = "Allow"
const val TYPE_DENY = "Deny"

const val EXPIRY = "expiry"
const val SUCCESS = "success"
const val FAILED = "failed"
const val BASE64 = "base64"
const val HTML = "html"
const val PLAIN_TEXT = "plainText"
const val LAT_LONG = "latlong"
const val ADDRESS = "address"

const val STATUS = "status"
const val NOCACHE = "no"
const val PERSIST = "persist"
const val SECURE = "secure"

const val START_INDEX = "start_index"
const val END_INDEX = "end_index"
const val INVALID_INDEX = -99999

/**
 * CMD and ACTION_ATTR_CMD are both "cmd", and each ACTION_ATTR_ value equals a generic key
 * elsewhere in this file. For example, ACTION_ATTR_TARGET equals TARGET and ACTION_ATTR_MESSAGE
 * equals MESSAGE, so both names address the same field.
 */
const val CMD = "cmd"
const val ACTION_ATTR_CMD = "cmd"
const val ACTION_ATTR_VALUE = "value"
const val ACTION_ATTR_TARGET = "target"
const val ACTION_ATTR_TYPE = "type"
const val ACTION_ATTR_KEY = "key"
const val ACTION_ATTR_MESSAGE = "message"

const val ACTION_TRIGGER_LOCATION = "TRIGGERLOCATIONPERMISSIONPROMPT"
const val ACTION_TRIGGER_PRECISE_LOCATION =
    "TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT"
const val ACTION_CLEAR_PAGE_STACK = "CLEARPAGESTACK"

const val ACTION_GOTO = "GOTO"

const val ACTION_SET_DATA = "SETDATA"
const val ACTION_GET_MEMBER_ATTRIBUTES = "GETMEMBERATTRIBUTES"
const val ACTION_UPDATE_MEMBER_ATTRIBUTES = "UPDATEMEMBERATTRIBUTES"

const val ACTION_LOGOUT_AUTH0 = "LOGOUTAUTH0"


// LOcation / Permission flow
private const val LOCATION_PERMISSION_TRIGGER = "LOCATION_PERMISSION_TRIGGER"
private const val PRECISE_LOCATION_PERMISSION_TRIGGER = "PRECISE_LOCATION_PERMISSION_TRIGGER"
const val LOCATION_PERMISSION_AVAILABLE = "LocationPermissionAvailable"
/**
 * Each available or denied value is the trigger text with "Available" or "Denied" appended,
 * written out as a literal. "LOCATION_PERMISSION_TRIGGER" becomes
 * "LOCATION_PERMISSION_TRIGGERDenied", so renaming a trigger requires editing these literals as
 * well.
 */
const val PRECISE_LOCATION_PERMISSION_TRIGGER_AVAILABLE = "PRECISE_LOCATION_PERMISSION_TRIGGERAvailable"
const val LOCATION_PERMISSION_TRIGGER_AVAILABLE = "LOCATION_PERMISSION_TRIGGERAvailable"
const val LOCATION_PERMISSION_TRIGGER_DENIED = "LOCATION_PERMISSION_TRIGGERDenied"
const val PRECISE_LOCATION_PERMISSION_TRIGGER_DENIED = "PRECISE_LOCATION_PERMISSION_TRIGGERDenied"
/**
 * This holds the same value as LOCATION_PERMISSION_ACTION_TARGET. Its "inUse" and "always" values
 * also repeat the LOCATION_PERMISSION_ACTION_TARGET_ ones, so the two name sets resolve to
 * identical keys.
 */
const val LOCATION_PERMISSION_TARGET = "LOCATION_PERMISSION_TARGET"
const val LOCATION_PERMISSION_TARGET_IN_USE = "inUse"
const val LOCATION_PERMISSION_TARGET_ALWAYS_ON = "always"
const val SHOULD_UPDATE_CURRENT_LOCATION = "SHOULD_UPDATE_CURRENT_LOCATION"
const val CURRENT_LOCATION_DATA = "CurrentLocation"
const val LOCATION_UPDATE_EVENT = "LocationUpdateEvent"
const val USER_DATA_UPDATE = "UserDataUpdate"

// Location access
const val LOCATION_SERVICES = "locationServices"
const val LOCATION_RATIONALE = "LocationRationale"
const val LOCATION_ALREADY_GRANTED = "locationsAccessAlreadyGrantedMessage"
const val LOCATION_PERMISSION_STATUS = "locationPermissionStatus"
const val LOCATION_PRECISE_PERMISSION_STATUS = "locationPrecisePermissionStatus"
const val NOTIFICATION_PERMISSION_ALLOWED = "notificationPermissionAllowed"
const val NOTIFICATION_PERMISSION_DENIED = "notificationPermissionDenied"
const val LOCATION_SERVICES_DENIED = "locationServicesDenied"
const val LOCATION_SERVICES_ALLOWED = "locationServicesAllowed"
/**
 * This is a key name, whereas LOCATION_SETTINGS_DENIED_MESSAGE holds literal English text. Passing
 * one where the other is expected yields either the key itself or a failed lookup.
 */
const val LOCATION_SETTINGS_DENIED = "locationSettingsTurnedOffMessage"
const val LOCATION_AUTHORIZATION = "locationAuthorization"
const val LOCATION_SETTINGS_DENIED_MESSAGE = "Please turn on your locations"

const val NOW = "now"
const val USER_DATA = "UserData"

/**
 * HTTP method tokens are case-sensitive and conventionally upper case, so these must stay upper
 * case.
 */
const val PUT = "PUT"
const val GET = "GET"
const val POST = "POST"

const val EMAIL_ADDRESS = "emailAddress"
const val SECURITY_QUESTIONS_DATA = "SecurityQuestionsData"

const val SUCCESS_HANDLING = "successHandling"
const val ERROR_HANDLING = "errorHandling"

/**
 * This path is built from the ERRORS and ERROR_MESSAGE keys with index 0, which selects the
 * message of the first error only. If either key changes, this path has to change with it.
 */
const val ErrorMessagePath = "errors[0].errorMessage"

const val CUSTOM_ERROR_CODE = "CustomErrorCodeKey"
const val ERRORS = "errors"
const val ERROR_MESSAGE = "errorMessage"

const val ACTION = "action"
const val ACTIONS_DATA = "actionsData"

const val HTTP_CODE = "httpCode"
const val RESPONSE_CODE = "responseCode"
const val PATH_PARAMS = "pathParams"
const val QUERY_PARAMS = "queryParams"
const val POST_PARAMS = "postParams"

const val ONE_TIME_CONTENT_DATA = "OneTimeContentData"

const val CONTINUE = "continue"

const val REQUEST_METHOD = "requestMethod"
const val DATA_CONTAINER = "dataContainer"
const val CACHE_TYPE = "cacheType"
const val RESPONSE_FORMAT = "responseFormat"

const val PREF_PROJECT_MODIFICATION_DATE = "projectModificationDate"
const val PREF_PROJECT_DATA = "projectData"
const val PREF_COMPONENT_DATA = "componentData"
const val CONFIG_DATA = "configData"

const val SYSTEM_DATA = "SystemData"
const val SESSION_DATA = "SessionData"
const val MESSAGE_DATA = "MessageData"
const val RETAILER_DATA = "RetailerData"
/**
 * DATA_INSTALL has the same value "InstallData", so both names refer to one container.
 */
const val INSTALL_DATA = "InstallData"
const val ERROR_CODE = "errorCode"
const val SETTINGS_DATA = "SettingsData"
const val DEFAULT_ERROR_PREFIX = "defaultErrorPrefix"

const val DATA_CONTENT = "Content"
const val TXN_TOKEN_DATA = "TxnTokenData"
/**
 * ALERT_DIALOG_MESSAGE and ACTION_ATTR_MESSAGE have the same value.
 */
const val MESSAGE = "message"

// Static data
const val DATA_CURRENT_APP_CONFIG = "CurrentAppConfig"
const val DATA_STATIC_CONTENT = "StaticContent"

const val FORMAT_CURRENCY = "formatCurrency"
const val FORMAT_GAS_PRICE = "formatGasPrice"
const val FORMAT_N_DIGIT_INT = "formatNDigitInt"

/**
 * Every value in this group starts with "Internal_". The _TEMP variant differs from
 * INT_LOGIN_FORM_DATA only by its suffix.
 */
const val INT_SESSION_DATA = "Internal_SessionData"
const val INT_DEFERRED_DEEPLINK_DATA = "Internal_DeferredDeepLinkData"
const val INT_INSTALL_DATA = "Internal_InstallData"
const val INT_MESSAGE_DATA = "Internal_MessageData"
const val INT_MESSAGE_RICH_CONTENT_DATA = "Internal_MessageRichContentData"
const val INT_MESSAGE_STATE = "Internal_LocalMessageState"
const val INT_BRANCH_REF_PARAM_DATA = "Internal_BranchReferringParamData"
const val INT_FRICTION_DATA = "Internal_FrictionData"
const val INT_FINGERPRINT_ENABLED = "Internal_Fingerprint_Enabled"
const val INT_LOGIN_FORM_DATA = "Internal_Login_FormData"
const val INT_LOGIN_FORM_DATA_TEMP = "Internal_Login_FormData_TEMP"


/**
 * These two values differ only in their first letter ("staticParameters" versus
 * "StaticParameters"), so a case-sensitive lookup treats them as different keys.
 */
const val DATA_STATIC_PARAM_EXPR = "staticParameters"
const val DATA_STATIC_PARAM = "StaticParameters"

const val DERIVED_DATA = "derivedData"

const val ALERT_DIALOG_MESSAGE = "message"
const val ALERT_DIALOG_TITLE = "title"


const val ALERT_DIALOG_TITLE_ERROR = "Error"
const val ALERT_DIALOG_MESSAGE_SYSTEM_ERROR = "System Error"
/**
 * The trailing space here and the leading space in the next constant keep words apart when text is
 * joined. For example, "Cant evaluate " + "total" gives "Cant evaluate total", and "total" + " is
 * not included" gives "total is not included".
 */
const val ALERT_DIALOG_MESSAGE_CANT_EVALUATE = "Cant evaluate "
const val ALERT_DIALOG_MESSAGE_IS_NOT_INCLUDED = " is not included"

//================== Persistent field names ============================
const val UINOTIFIED_SESSION_DATA = "UINotifiedSessionData"
const val UINOTIFIED_INSTALL_DATA = "UINotifiedInstallData"
const val DEEPLINK_DATA = "DeepLinkData"
const val CURRENT_LOCATION_AVAILABLE = "CurrentLocationAvailable"
const val PERMISSIONS = "PermissionsData"
const val AVAILABLE = "Available"
private const val DENIED = "Denied"
/**
 * These are upper case, unlike SUCCESS ("success") and FAILED ("failed"), so a case-sensitive
 * comparison between the two pairs fails.
 */
const val TRIGGER_REMOTE_SUCCESS = "SUCCESS"
const val TRIGGER_REMOTE_FAILURE = "FAILURE"
const val CONTENT_REPO_DATA = "ContentRepoData"
const val SIGNUP_VERIFICATION_PENDING_DATA = "SignupVerificationPendingData"
const val CHANGE_PASSWORD_USER_ID_DATA = "ChangePasswordUserIdData"
/**
 * DATA_LOCAL also holds "Local", and LOCAL_DATA is a separate key, "LocalData".
 */
const val LOCAL = "Local"
const val WEB_CALL_BACK_DATA = "WebCallBackData"
const val MEMBER_BALANCE_DATA = "MemberBalanceData"
const val MEMBER_BALANCE_DETAILS_DATA = "MemberBalanceDetailsData"
const val MEMBER_ATTRIBUTES_DATA = "MemberAttributesData"
const val RETAILER_DETAILS_DATA = "RetailerDetailsData"
const val API_ACTIONS_FILENAME = "apiActionsFileName"
const val APP_LAUNCH_ACTIONS_DATA = "AppLaunchActionsData"
const val APP_API_ERROR_SUPPRESSION_DATA = "AppApiErrorSuppressionData"

const val API_RESPONSE_STUBBED_DATA = "APIResponseStubbedData"
const val BRANCH_PARAM_DATA = "BranchParamData"

const val TRANSACTIONS_HISTORY_DATA = "TransactionsHistoryData"
const val TRANSACTION_DETAIL_DATA = "TransactionDetailData"

const val LOCATION_REQUIRED_FLOW_DIALOG = "LOCATION_REQUIRED_FLOW_DIALOG"
const val LOCATION_REQUIRED_FLOW_DIALOG_SHOWN = "LOCATION_REQUIRED_FLOW_DIALOG_SHOWN"

const val OFFER_DETAILS_DATA = "OfferDetailsData"

//================== Persistent field names end ============================

// common
const val RUNNING = "running"
const val INITIALIZED = "initialized"
const val WAITING = "waiting"
const val CLOSED = "closed"

const val ERROR = "error"
const val SESSION = "session"

const val SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE_ACCESS_COARSE_LOCATION = "shouldShowRequestPermissionRationaleAccessCoarseLocation"

// generic
const val CONST_FALSE = "false"
/**
 * These match the text produced by Kotlin's `Boolean.toString()`, so `true.toString() ==
 * CONST_TRUE` holds.
 */
const val CONST_TRUE = "true"

// apps menu
const val CATEGORIES_DATA = "CategoriesData"
const val OFFER_CATEGORIES_DATA = "OfferCategoriesData"
const val OFFERS_DATA = "OffersData"
const val LOCATIONS_DATA = "LocationsData"
const val LOCATIONS_FOR_IN_PROGRESS_OFFER_DATA = "LocationsForInProgressOfferData"
const val LOCATIONS_FOR_EARNED_OFFER_DATA = "LocationsForEarnedOfferData"
const val FR_OFFERS_DATA = "FROffersData"
const val REWARDS_IN_PROGRESS_DATA = "RewardsInProgressData"
const val EARNED_REWARDS_DATA = "EarnedRewardsData"
const val MATCHING_PAYMENT_CARD_RANGE_DATA = "MatchingPaymentCardRangeData"
const val MATCHING_LOYALTY_CARD_RANGE_DATA = "MatchingLoyaltyCardRangeData"

const val RETAILER_CARDS_DATA = "RetailerCardsData"
const val PAYMENT_CARD_CONFIG_DATA = "PaymentCardConfigData"

const val REDEEM_POINTS_DATA = "RedeemPointsData"

// geofence
const val UPDATE_LOCATION = "UpdateLocation"
const val LOCATION_WAIT = "LocationWait"

// Settings
const val LOCAL_DATA = "LocalData"

// Local data keys
const val DATA_LOCAL = "Local"
const val DATA_SYSTEM = "System"

const val LOCATION_PERMISSION_ACTION_TARGET_IN_USE = "inUse"
const val LOCATION_PERMISSION_ACTION_TARGET_ALWAYS_ON = "always"
const val LOCATION_PERMISSION_ACTION_ACCURACY_PRECISE = "precise"
const val LOCATION_PERMISSION_ACTION_ACCURACY_APPROXIMATE = "approximate"

const val LOCATION_PERMISSION_ACTION_DATA = "LOCATION_PERMISSION_ACTION"


const val LOCATION_PERMISSION_ACTION_TARGET = "LOCATION_PERMISSION_TARGET"
const val LOCATION_PERMISSION_ACTION_ACCURACY = "accuracy"

const val LOCATION_PROMPT_SHOWN = "isLocationPromptShown"

const val API_ACCESS_TOKEN_CONTAINER = "ApiAccessTokenContainer"

const val _CONFIG_UPDATE = "ConfigUpdate"
const val _CONFIG_AVAILABLE = "ConfigAvailable"

const val LOGOUT_EVENT = "LogoutEvent"
const val WINDOWS_FOCUS_EVENT = "WindowsFocusEvent"

/**
 * Broadcast receivers match actions by the exact string, so sender and receiver must use this same
 * constant.
 */
const val BROADCAST_ACTION_DATA_CHANGED =
    "com.quaridor.ccmd.data.action.DATA_CHANGED"

const val DATA_INSTALL = "InstallData"

const val THIRD_PARTY_ATTRIBUTES = "thirdPartyAttributes"

const val PIPE = "|"

const val LATITUDE = "latitude"
const val LONGITUDE = "longitude"
const val ZIP_CODE = "zipCode"
const val STATE_ABBREVIATION = "stateAbbreviation"

const val URL = "url"
