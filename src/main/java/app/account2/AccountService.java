package app.account2;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.Distance;
import action.GeoBounds;
import app.action2.JsonData;
import cache.CacheStore;
import com.quaridor.ccmd.data.tools.ContentUtils;
import http.HttpRequest;
import app.network.okhttp.SessionManager;

// Builds and sends the account-related server requests (card linking, rewards, cards, preferences).
public class AccountService {

	private static final String TAG = AccountService.class.getSimpleName();

	public static final Map attributeMap = new HashMap();

	public static final Map detailCache = new HashMap();

	public static final Map addressFieldMap = new HashMap();

	public static final Map addressFieldMap2 = new HashMap();

	public static final Map formFieldMap = new HashMap();

	public static final Map billingFieldMap = new HashMap();

	public static final Map fieldMap = new HashMap();

	public static final Map listenerMap = new HashMap();

	private Context context;
	private boolean initialized = false;

	private AccountService() {}

	/**
	 * Returns null, with no request, when UserData is missing or empty. The step and state values
	 * always take one path. The templated path is resolved against params, then POSTed via
	 * buildPaymentUrl rather than buildUrl, with member auth and the caller's params.
	 */
	private ApiResponse unlinkPaymentCard(JsonData params) {
		JsonData accountData = DataStore.getInstance().getData("UserData");
		String noResponse = null;
		ApiResponse apiResponse = null;
		if (accountData != null && !accountData.isEmpty()) {
			String state = "0";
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
			// step2 is always 9 by now, so the request is always sent once UserData exists.
			String responseStr = step2 != 0 ? SessionManager.getInstance().request(req) : noResponse;
			apiResponse = new ApiResponse(responseStr);
		}
		return apiResponse;
	}

	/**
	 * Returns null when UserData is missing or empty. Otherwise it GETs the templated
	 * rewardsInProgress path with combined auth.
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
			if (currentLocation != null) {
				// Coordinates are stored as strings. An empty latitude or longitude makes
				// Double.parseDouble throw NumberFormatException. Without a CurrentLocation entry,
				// the bounds and coordinate params are left out and the request still goes.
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
					// mapRadius must parse as a double and is taken as kilometres. The box around
					// the current point supplies the four min/max params added next.
					geoBounds = GeoBounds.boxAround(targetLocation, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius"))));
					paramStep = 0;
					state = "0";
				} else {
					paramStep = boundsStep + 7;
					geoBounds = null;
				}
				int paramStep2;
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
				req.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
				req.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));
			}
			// This sends earnFlag Y, while updateRewardsInProgress sends N on the same path. This
			// call also adds location bounds and coordinates.
			req.addParam("rewardsInProgress", "Y");
			String flagState;
			if (Integer.parseInt("0") != 0) {
				flagState = "0";
			} else {
				req.addParam("earnFlag", "Y");
				authStep = 7;
				flagState = "13";
			}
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
			apiResponse = null;
		}
		return apiResponse;
	}

	/**
	 * Returns null when UserData is missing or empty. The body holds only the stored
	 * accountNumber. The fixed path carries no account and uses apiAuthType, unlike the member
	 * calls.
	 */
	private ApiResponse unlinkCard(JsonData params) {
		String state = "0";
		int flag = Integer.parseInt("0");
		int step = 13;
		String noResponse = null;
		ApiResponse apiResponse = null;
		int dataStep;
		JsonData data;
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
		// dataStep is always non-zero here, so dataStore and dataKey are always set before this
		// lookup.
		JsonData accountData = dataStore.getData(dataKey);
		if (accountData != null && !accountData.isEmpty()) {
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
			// step2 is 14 by now, so the request is always sent once UserData exists.
			String responseStr = step2 != 0 ? SessionManager.getInstance().request(req) : noResponse;
			apiResponse = new ApiResponse(responseStr);
		}
		return apiResponse;
	}

	/**
	 * There is no UserData check here. params must be non-null, since its url entry is read. The
	 * url is resolved with no data and POSTed with member auth.
	 */
	private ApiResponse postUrl(JsonData params) {
		String state = "0";
		int flag = Integer.parseInt("0");
		String nextState = "26";
		String noResponse = null;
		int step;
		String urlState;
		HttpRequest req;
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

	private ApiResponse sendRequest(String uri, JsonData params) {
		return fetchNearbyLocations(uri, params);
	}

	/**
	 * POSTs to the retailer cards path using the stored accountNumber and the participantUDK
	 * config value as retailer id. On success, only the first returned card's cardNumber is
	 * written into UserData and saved as secure. An empty list leaves UserData untouched.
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
			if (flag != 0) {
				accountNumber = null;
				state = "0";
				step = 10;
			} else {
				step = 6;
				state = "8";
				accountNumber = configKey;
				// From here on, configKey holds the config entry name, and accountNumber holds the
				// value read from UserData.
				configKey = "participantUDK";
			}
			int cardStep = 11;
			String retailerId;
			HttpRequest req;
			int step2;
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
			// apiResponse is non-null here, because nextState is set to 0 whenever the request is
			// sent.
			if (apiResponse.isSuccess()) {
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
					DataStore.getInstance().put("UserData", accountData, "secure");
				}
			}
			card = apiResponse;
		}
		return apiResponse;
	}

	/**
	 * GET of the member's preferences with member auth. accountNumber is concatenated into the
	 * path directly rather than resolved from a template. Returns null when UserData is missing or
	 * empty.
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
		// Returns null when UserData is missing or empty. Otherwise the templated cards path is
		// resolved against params and fetched with member auth. The lists are split only when the
		// response reports success.
		JsonData accountData = DataStore.getInstance().getData("UserData");
		ApiResponse apiResponse;
		if (accountData != null && !accountData.isEmpty()) {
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
			if (apiResponse.isSuccess()) {
				// The four lists end up distinct. paymentCards takes this first list, and each
				// later step hands a fresh one on, giving frCards, loyaltyCards and achCards in
				// that order. Every Integer.parseInt("0") test here is false, so only the branches
				// that assign a list run.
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
					// The order of these tests decides the bucket. A cardType of payment wins
					// first, then ACH (both case-insensitive), then a retailerId of 10001 for
					// frCards, and anything else goes to loyaltyCards. So a payment card with
					// retailerId 10001 still lands in paymentCards.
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
				// retailerCards is dropped from the response, so callers see only the four split
				// lists.
				apiResponse.remove("retailerCards");
				String putState;
				int putStep;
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
				// The cache stores cardList, the list read from retailerCards, under the key
				// cards. The split into four lists only affects the response.
				workParams.putList("cards", cardList);
				CacheStore.store(workParams);
			}
		} else {
			apiResponse = null;
		}
		return apiResponse;
	}

	/**
	 * Same as postUrl but a GET. params must be non-null, and the url is resolved with no data
	 * before building.
	 */
	private ApiResponse fetchUrl(JsonData params) {
		String state = "0";
		int flag = Integer.parseInt("0");
		String nextState = "38";
		String noResponse = null;
		HttpRequest req;
		String urlState;
		int step;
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
	 * Returns null when UserData is missing or empty. This is the rewardsInProgress call with no
	 * location params and earnFlag N, sent with combined auth.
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
}
