/*
 * Sends authenticated HTTP calls through two Volley queues and keeps the API and member tokens in
 * AccessTokenStore current. request() is the entry point: prepareAuth picks header rules by the
 * request's path and refreshes tokens through ensureSession, fetchSession, refreshSession or
 * tryRefresh. executeRequest then sends the call on the primary queue and blocks for the reply.
 * Token calls go through sendSync on the secondary queue, so they carry no auth headers and are
 * not hit by the cancel on the primary queue. init must run first, because both queues stay null
 * until then; the three refresh methods share the singleton's lock.
 */
package app.network.okhttp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.action2.ApiResponse;
import app.action2.DataStore;
import app.action2.JsonData;
import app.crypto.XorStringReader;

import auth.AccessTokenStore;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.exception.InvalidActionException;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import requests.AuthorizedRequest;
import requests.HttpRequest;
import requests.SessionRequest;
import requests.TokenRequest;

/**
 * Process-wide singleton reached through getInstance; every caller shares its queues, context and
 * refresh time.
 */
public class SessionManager {
	/**
	 * Tag set on each request sent by executeRequest, so request() can cancel all of them on the
	 * primary queue at once with cancelAll.
	 */
	private static final Object key;
	private static final String className;
	/**
	 * Queue for ordinary API calls made by executeRequest; created once by init.
	 */
	private RequestQueue primaryCache;
	/**
	 * Used only by sendSync for token calls; its requests carry no tag, so cancelAll(key) leaves
	 * them alone.
	 */
	private RequestQueue secondaryCache;
	private Context context;
	/**
	 * Time of the last throttled renewal in request(); null until the first one, which lets that
	 * first renewal run at once.
	 */
	private Date lastRefresh;

	static {
		int seed = XorStringReader.randomKey();
		key = XorStringReader.decodeRaw(seed * 3 % seed != 0 ? XorStringReader.decodeRaw("", 45) : "", 885);
		className = SessionManager.class.getSimpleName();
	}

	/**
	 * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class.
	 */
	private abstract static class InstanceHolder {
		public static final SessionManager INSTANCE = new SessionManager();
	}

	private SessionManager() {
	}

	/**
	 * Sends an already prepared request on the primary queue and blocks the calling thread until
	 * the future completes, returning the body on success. On failure it returns null unless the
	 * request asks for error handling. In that case a ServerError becomes a JSON string with the
	 * HTTP status added, or an empty string when that data reports empty, and a NoConnectionError
	 * becomes an empty string. Any other failure still gives null.
	 */
	private String executeRequest(HttpRequest request) {
		final RequestFuture responseData = RequestFuture.newFuture();
		Request networkRequest;
		if (Integer.parseInt("0") != 0) {
			networkRequest = null;
		} else {
			networkRequest = new OkHttpNetworkRequest(request, responseData, toMethodCode(request), request.getTimeout());
		}
		networkRequest.setTag(key);
		primaryCache.add(networkRequest);
		String res = null;
		try {
			res = (String) responseData.get();
		} catch (InterruptedException | ExecutionException e) {
			if (request.shouldHandleErrors()) {
				if (e.getCause() instanceof ServerError) {
					Throwable cause = e.getCause();
					ServerError serverException;
					NetworkResponse error = null;
					if (Integer.parseInt("0") != 0) {
						serverException = null;
					} else {
						serverException = (ServerError) cause;
						error = serverException.networkResponse;
					}
					int statusCode = error.statusCode;
					String body = new String(serverException.networkResponse.data);
					int seed = XorStringReader.randomKey();
					JsonData data;
					// A body starting with this marker is not parsed; it is stored whole under a
					// fixed key in a new JsonData, while every other body goes to the JsonData
					// parser.
					if (body.startsWith(XorStringReader.decodeRaw(seed * 5 % seed == 0 ? "" : XorStringReader.decodeRaw("", 100), 4))) {
						data = new JsonData();
						int keySeed = XorStringReader.randomKey();
						data.putString(XorStringReader.decodeRaw(keySeed * 2 % keySeed == 0 ? "" : XorStringReader.decodeRaw("", 42), 1457), body);
					} else {
						data = new JsonData(body);
					}
					if (data.isEmpty()) {
						res = "";
					} else {
						int keySeed = XorStringReader.randomKey();
						// The status goes in under a fixed key, so a 500 reply with non-empty data
						// comes back as that data plus a status field of 500.
						data.putInt(XorStringReader.decodeRaw(keySeed * 3 % keySeed == 0 ? "" : XorStringReader.decodeRaw("", 97), -22), statusCode);
						res = data.toString();
					}
				}
				// Lost connectivity maps to an empty string, which callers can tell apart from the
				// null of an unhandled failure.
				if (e.getCause() instanceof NoConnectionError) {
					res = "";
				}
			}
		}
		return res;
	}

	public static SessionManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Maps the method to Volley's Request.Method codes; a method not listed here gives -1.
	 */
	private int toMethodCode(HttpRequest request) {
		if (HttpRequest.HttpMethod.POST == request.getMethod()) {
			return 1;
		} else if (HttpRequest.HttpMethod.GET == request.getMethod()) {
			return 0;
		} else if (HttpRequest.HttpMethod.PUT == request.getMethod()) {
			return 2;
		} else if (HttpRequest.HttpMethod.DELETE == request.getMethod()) {
			return 3;
		}
		return -1;
	}

	// Adds the authentication headers that belong to the request's path.
	private boolean prepareAuth(HttpRequest request, boolean renew) {
		// Stays true only for a request with a null path; a non-null path that matches none of the
		// four paths returns false, and request() then returns null without sending.
		boolean result = true;
		int seed;
		int divisor;
		int factor;
		if (Integer.parseInt("0") != 0) {
			seed = 1;
			divisor = 1;
			factor = 1;
		} else {
			seed = XorStringReader.randomKey();
			factor = 3;
			divisor = seed;
		}
		String deviceHeaderPath;
		if (seed * factor % divisor != 0) {
			deviceHeaderPath = XorStringReader.decodeRaw("", 14);
		} else {
			deviceHeaderPath = "";
		}
		// The four paths are checked in order and the first match decides; this one gets
		// member-token headers.
		if ((Integer.parseInt("0") == 0 ? XorStringReader.decodeRaw(deviceHeaderPath, 4) : deviceHeaderPath).equals(request.getPath())) {
			result = addDeviceHeaders(request, renew);
			return result;
		}

		int tokenSeed = XorStringReader.randomKey();
		String tokenHeaderPath;
		if (tokenSeed * 5 % tokenSeed == 0) {
			tokenHeaderPath = "";
		} else {
			tokenHeaderPath = XorStringReader.decodeRaw("", 91);
		}
		// This path gets the API access-token headers.
		if ((Integer.parseInt("0") == 0 ? XorStringReader.decodeRaw(tokenHeaderPath, 94) : tokenHeaderPath).equals(request.getPath())) {
			result = addTokenHeaders(request, renew);
			return result;
		}

		int signedSeed = XorStringReader.randomKey();
		String signedHeaderPath;
		if (signedSeed * 2 % signedSeed != 0) {
			signedHeaderPath = XorStringReader.decodeRaw("", 79);
		} else {
			signedHeaderPath = "";
		}
		// This path gets the signed access-token header.
		if ((Integer.parseInt("0") == 0 ? XorStringReader.decodeRaw(signedHeaderPath, 6) : signedHeaderPath).equals(request.getPath())) {
			result = addSignedHeaders(request, renew);
			return result;
		}

		int combinedSeed = XorStringReader.randomKey();
		String combinedHeaderPath;
		if (combinedSeed * 3 % combinedSeed == 0) {
			combinedHeaderPath = "";
		} else {
			combinedHeaderPath = XorStringReader.decodeRaw("", 87);
		}
		// Token headers come first, and device headers are added only if the session step
		// succeeded, so the first failure is what gets returned.
		if ((Integer.parseInt("0") == 0 ? XorStringReader.decodeRaw(combinedHeaderPath, 121) : combinedHeaderPath).equals(request.getPath())) {

			result = addTokenHeaders(request, renew);
			if (result) {
				result = addDeviceHeaders(request, renew);
			}
			return result;
		}
		if (request.getPath() != null) {
			result = false;
		}
		return result;
	}

	/**
	 * Puts the member access token and a fixed header on the request. The headers are set even
	 * when the refresh fails, so only the return value tells prepareAuth whether to send.
	 */
	private boolean addDeviceHeaders(HttpRequest request, boolean renew) {
		boolean contiue = true;
		// Refreshes when the member token is not valid, or always when renew is set, as on the
		// retry path of request().
		if (!AccessTokenStore.getInstance().hasValidMemberAccessToken() || (renew)) {
			contiue = tryRefresh(renew);
		}

		int seed = XorStringReader.randomKey();
		request.putHeader(XorStringReader.decodeRaw(seed * 4 % seed != 0 ? XorStringReader.decodeRaw("", 119) : "", 4), AccessTokenStore.getInstance().getMemberAccessToken());
		int nameSeed = XorStringReader.randomKey();
		String headerName = XorStringReader.decodeRaw(nameSeed * 3 % nameSeed != 0 ? XorStringReader.decodeRaw("", 23) : "", 5);
		int valueSeed = XorStringReader.randomKey();
		request.putHeader(headerName, XorStringReader.decodeRaw(valueSeed * 5 % valueSeed == 0 ? "" : XorStringReader.decodeRaw("", 26), 1457));
		return contiue;
	}

	/**
	 * Makes sure an API session exists, then puts the access token and a fixed second header; the
	 * headers are added whatever the session result, which is returned.
	 */
	private boolean addTokenHeaders(HttpRequest request, boolean renew) {
		boolean contiue = ensureSession(renew);
		int seed = XorStringReader.randomKey();
		request.putHeader(XorStringReader.decodeRaw(seed * 4 % seed != 0 ? XorStringReader.decodeRaw("", 8) : "", 6), AccessTokenStore.getInstance().getAccessToken());
		int nameSeed = XorStringReader.randomKey();
		String headerName = XorStringReader.decodeRaw(nameSeed * 3 % nameSeed != 0 ? XorStringReader.decodeRaw("", 96) : "", 131);
		int valueSeed = XorStringReader.randomKey();
		request.putHeader(headerName, XorStringReader.decodeRaw(valueSeed * 2 % valueSeed != 0 ? XorStringReader.decodeRaw("", 46) : "", -26));
		return contiue;
	}

	/**
	 * Like addTokenHeaders, except the token header value is a fixed prefix followed by the access
	 * token.
	 */
	private boolean addSignedHeaders(HttpRequest request, boolean renew) {
		boolean contiue = ensureSession(renew);
		int seed = XorStringReader.randomKey();
		String s = XorStringReader.decodeRaw(seed * 3 % seed == 0 ? "" : XorStringReader.decodeRaw("", 118), -37);
		StringBuilder builder = new StringBuilder();
		int prefixSeed = XorStringReader.randomKey();
		request.putHeader(s, builder.append(XorStringReader.decodeRaw(prefixSeed * 2 % prefixSeed != 0 ? XorStringReader.decodeRaw("", 3) : "", 17)).append(AccessTokenStore.getInstance().getAccessToken()).toString());
		int nameSeed = XorStringReader.randomKey();
		String headerName = XorStringReader.decodeRaw(nameSeed * 2 % nameSeed == 0 ? "" : XorStringReader.decodeRaw("", 81), 999);
		int valueSeed = XorStringReader.randomKey();
		request.putHeader(headerName, XorStringReader.decodeRaw(valueSeed * 2 % valueSeed != 0 ? XorStringReader.decodeRaw("", 25) : "", -24));
		return contiue;
	}

	/**
	 * Gets API tokens with a SessionRequest and saves them. The token check inside the lock lets a
	 * thread that waited return at once when another thread has already saved fresh tokens. A null
	 * or empty reply, a failed save or a JSONException gives false.
	 */
	private synchronized boolean refreshSession() {
		try {
			if (AccessTokenStore.getInstance().hasValidAccessToken()) {
				return true;
			}
			SessionRequest sessionRequest = new SessionRequest();
			String tokens;
			if (Integer.parseInt("0") != 0) {
				tokens = null;
			} else {
				tokens = sendSync(sessionRequest);
			}
			if (!TextUtils.isEmpty(tokens)) {
				return AccessTokenStore.getInstance().saveApiTokens(tokens);
			}
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * Acts only when the API token is not valid or renew is set. With a refresh token it tries
	 * fetchSession first and falls back to refreshSession; without one it goes straight to
	 * refreshSession. refreshSession returns true while the stored token is still valid, so a
	 * renew that fetchSession fails ends there.
	 */
	private boolean ensureSession(boolean renew) {
		boolean result = true;
		if (AccessTokenStore.getInstance().hasValidAccessToken() == false || renew) {
			if (AccessTokenStore.getInstance().hasRefreshToken()) {
				if (fetchSession(renew) == false) {
					result = refreshSession();
				}
			} else {
				result = refreshSession();
			}
		}
		return result;
	}

	/**
	 * Renews the member tokens with the member refresh token, holding the instance lock for the
	 * whole exchange.
	 */
	private synchronized boolean tryRefresh(boolean renew) {
		boolean res = false;

		AccessTokenStore tokenStore = AccessTokenStore.getInstance();
		if (tokenStore.hasValidMemberAccessToken() && renew == false) {
			return true;
		}
		// With no member refresh token there is nothing to renew, so false is returned without a
		// network call.
		if (TextUtils.isEmpty(tokenStore.getMemberRefreshToken())) {
			return false;
		}
		// While offline no call is made; only a stored Boolean.TRUE counts as success, so null or
		// false gives false.
		if (OfflineState.isOffline()) {
			return Boolean.TRUE.equals(OfflineState.getOfflineValue());
		}
		// The renewal call needs a valid API access token, sent in an extra header next to the
		// member refresh token.
		if (ensureSession(false)) {
			HttpRequest request = new AuthorizedRequest(tokenStore.getMemberRefreshToken());
			int seed = XorStringReader.randomKey();
			request.putHeader(XorStringReader.decodeRaw(seed * 2 % seed == 0 ? "" : XorStringReader.decodeRaw("", 101), 14), tokenStore.getAccessToken());
			String tokens = sendSync(request);
			// sendSync gives null on any failure, which leaves res false.
			if (tokens != null) {
				res = tokenStore.saveMemberTokens(tokens);
				// When the reply can't be saved, parses as a failure and carries a non-empty error
				// code, the user is logged out on the UI thread if the activity instance exists;
				// an empty code leaves the session alone.
				if (res == false) {
					ApiResponse apiResponse = new ApiResponse(tokens);
					if (apiResponse.isFailure()) {
						if ("".equalsIgnoreCase(apiResponse.getErrorCode()) == false) {
							Activity activity = CcmdActivity.instance;
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										CcmdActivity.instance.logout(null);
									}
								});
							}

						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Must run before request or sendSync. Both queues share one OkHttpStack and are created only
	 * on the first call; later calls only replace the stored context.
	 */
	public void init(Context ctx) {
		this.context = ctx;
		OkHttpStack stack;
		try {
			stack = new OkHttpStack();
		} catch (Exception e) {
			stack = new OkHttpStack();
		}
		this.context = ctx;
		if (primaryCache == null) {
			primaryCache = Volley.newRequestQueue(ctx, stack);
			secondaryCache = Volley.newRequestQueue(ctx, stack);
		}
	}

	/**
	 * Gets API tokens with a TokenRequest on the refresh-token route of ensureSession. Unlike
	 * refreshSession, renew skips the early return, so a valid token is replaced. tryRefresh
	 * reaches this method through ensureSession while already holding the same lock, which Java's
	 * reentrant monitors allow.
	 */
	synchronized boolean fetchSession(boolean renew) {
		boolean res = false;
		try {
			if (AccessTokenStore.getInstance().hasValidAccessToken() && renew == false) {
				return true;
			}

			String tokens;
			TokenRequest tokenRequest = new TokenRequest();
			if (Integer.parseInt("0") != 0) {
				tokens = null;
			} else {
				tokens = sendSync(tokenRequest);
			}

			if (TextUtils.isEmpty(tokens) == false) {
				res = AccessTokenStore.getInstance().saveApiTokens(tokens);
			}
		} catch (JSONException e) {
		}
		return res;
	}

	/**
	 * Adds the headers for the request's path and sends it, then may renew the credentials and
	 * send once more, depending on markers in the reply. Returns null when the headers can't be
	 * prepared or the send fails without handling.
	 */
	public String request(HttpRequest request) {
		String result;
		boolean continueDecode = prepareAuth(request, false);
		if (continueDecode) {
			result = executeRequest(request);
			if (result != null) {
				int n = XorStringReader.randomKey();
				// Both later checks run only when the reply contains this first marker; the second
				// marker asks for a renewal and a resend.
				if (result.contains(XorStringReader.decodeRaw(n * 2 % n != 0 ? XorStringReader.decodeRaw("", 22) : "", 136))) {
					int m = XorStringReader.randomKey();
					boolean retry = result.contains(XorStringReader.decodeRaw(m * 2 % m != 0 ? XorStringReader.decodeRaw("", 27) : "", 220));
					// Renews the credentials and repeats the request; outside the immediate-retry path at most once a minute.
					if (retry) {
						int q = XorStringReader.randomKey();
						String immediateRetryPath;
						if (q * 3 % q != 0) {
							immediateRetryPath = XorStringReader.decodeRaw("", 117);
						} else {
							immediateRetryPath = "";
						}
						if (Integer.parseInt("0") == 0) {
							immediateRetryPath = XorStringReader.decodeRaw(immediateRetryPath, 34);
						}
						// For this one path the renewal and resend always happen, with no time
						// limit.
						if (immediateRetryPath.equalsIgnoreCase(request.getPath())) {
							continueDecode = prepareAuth(request, true);
							if (continueDecode) {
								result = executeRequest(request);
							}
						} else {
							boolean refresh;
							if (lastRefresh != null) {
								Date now = new Date();
								long nowMs;
								Date previous;
								if (Integer.parseInt("0") != 0) {
									nowMs = 0L;
									previous = null;
								} else {
									nowMs = now.getTime();
									previous = lastRefresh;
								}
								long diffInMs = nowMs - previous.getTime();
								// Counts whole minutes, rounded down: a gap of 59,999 ms gives 0,
								// which skips the renewal and keeps the first reply, while 60,000
								// ms gives 1.
								refresh = TimeUnit.MILLISECONDS.toMinutes(diffInMs) >= 1L;
							} else {
								refresh = true;
							}

							if (refresh) {
								// The time is stored before renewing, so a failed renewal also
								// starts the one-minute wait.
								lastRefresh = new Date();
								continueDecode = prepareAuth(request, true);
								if (continueDecode) {
									result = executeRequest(request);
								}
							}
						}
					}

					int p = XorStringReader.randomKey();
					// A reply, first or resent, that carries this marker halts work. Pending
					// primary-queue requests are cancelled, context is logged to Crashlytics, an
					// exception is recorded and TaskRunner is stopped, and the reply is still
					// returned.
					if (result != null && result.contains(XorStringReader.decodeRaw(p * 3 % p != 0 ? XorStringReader.decodeRaw("", 39) : "", 3))) {
						RequestQueue cache = primaryCache;
						FirebaseCrashlytics crashlyticsCache;
						if (Integer.parseInt("0") != 0) {
							crashlyticsCache = null;
						} else {
							cache.cancelAll(key);
							crashlyticsCache = FirebaseCrashlytics.getInstance();
						}

						StringBuilder message = new StringBuilder();
						int messageSeed = Integer.parseInt("0") != 0 ? 1 : XorStringReader.randomKey();
						String messagePrefix = messageSeed * 2 % messageSeed == 0 ? "" : XorStringReader.decodeRaw("", 51);
						if (Integer.parseInt("0") == 0) {
							messagePrefix = XorStringReader.decodeRaw(messagePrefix, 49);
						}
						message.append(messagePrefix);
						DataStore store = DataStore.getInstance();
						int dataSeed = XorStringReader.randomKey();
						String dataKey = dataSeed * 4 % dataSeed == 0 ? "" : XorStringReader.decodeRaw("", 32);
						// The first log line joins a fixed prefix with a value read from the
						// DataStore entry under a fixed key.
						JsonData dataStore = store.getData(Integer.parseInt("0") == 0 ? XorStringReader.decodeRaw(dataKey, 35) : dataKey);
						int valueSeed = XorStringReader.randomKey();
						String valueKey = valueSeed * 4 % valueSeed == 0 ? "" : XorStringReader.decodeRaw("", 45);
						if (Integer.parseInt("0") == 0) {
							valueKey = XorStringReader.decodeRaw(valueKey, 1403);
						}
						String storeMessage = message.append(dataStore.getStringOrEmpty(valueKey)).toString();

						StringBuilder builderStore = null;
						if (Integer.parseInt("0") == 0) {
							crashlyticsCache.log(storeMessage);
							crashlyticsCache = FirebaseCrashlytics.getInstance();
							builderStore = new StringBuilder();
						}
						int k = XorStringReader.randomKey();
						String requestLabel = k * 2 % k == 0 ? "" : XorStringReader.decodeRaw("", 18);
						if (Integer.parseInt("0") == 0) {
							requestLabel = XorStringReader.decodeRaw(requestLabel, 589);
						}
						builderStore.append(requestLabel);
						// The request is logged through its toString.
						builderStore.append(request);
						if (Integer.parseInt("0") == 0) {
							crashlyticsCache.log(builderStore.toString());
							crashlyticsCache = FirebaseCrashlytics.getInstance();
						}

						StringBuilder refreshBuilder = new StringBuilder();
						int refI = Integer.parseInt("0") != 0 ? 1 : XorStringReader.randomKey();
						String tokenLinePrefix = refI * 5 % refI == 0 ? "" : XorStringReader.decodeRaw("", 98);
						if (Integer.parseInt("0") == 0) {
							tokenLinePrefix = XorStringReader.decodeRaw(tokenLinePrefix, 3);
						}
						refreshBuilder.append(tokenLinePrefix);
						refI = XorStringReader.randomKey();
						String tokenLineLabel = refI * 2 % refI == 0 ? "" : XorStringReader.decodeRaw("", 4);
						if (Integer.parseInt("0") == 0) {
							tokenLineLabel = XorStringReader.decodeRaw(tokenLineLabel, 6);
						}
						refreshBuilder.append(tokenLineLabel);
						String memberToken = AccessTokenStore.getInstance().getMemberAccessToken();
						// Only the presence of the member token is logged, never its value.
						crashlyticsCache.log(refreshBuilder.append(TextUtils.isEmpty(memberToken) ? "" : "***").toString());

						int exceptionSeed = XorStringReader.randomKey();
						FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(XorStringReader.decodeRaw(exceptionSeed * 4 % exceptionSeed != 0 ? XorStringReader.decodeRaw("", 61) : "", 116)));
						// Stops only after every log line and the exception have been recorded.
						TaskRunner.stop();
					}
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Sends the request on the secondary queue as it is, adding no auth headers, and blocks until
	 * it finishes. Callers see every failure only as a null result, because any exception is
	 * swallowed.
	 */
	public String sendSync(HttpRequest request) {
		final RequestFuture responseData = RequestFuture.newFuture();
		Request networkRequest;
		if (Integer.parseInt("0") == 0) {
			networkRequest = new OkHttpNetworkRequest(request, responseData, toMethodCode(request), request.getTimeout());
		} else {
			networkRequest = null;
		}

		// Untagged, so the cancelAll(key) in request() never cancels it.
		secondaryCache.add(networkRequest);
		String result = null;
		try {
			result = (String) responseData.get();
		} catch (Exception e) {
		}

		return result;
	}
}
