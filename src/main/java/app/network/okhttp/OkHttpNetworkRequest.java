/*
 * Volley request built from an HttpRequest description: the constructor adds the query parameters
 * to the URL and sets a single-attempt retry policy, and Volley then reads getHeaders, getParams,
 * getBody and getBodyContentType to send it. parseNetworkResponse turns a 2xx body into a string,
 * leaves it raw, Base64-encodes it or wraps it in JSON with the status code, depending on the
 * request's response format, and yields null for other statuses. A cache entry is attached only
 * for method code zero with a configured TTL and a matching body. deliverResponse hands the string
 * to the stored listener.
 */
package app.network.okhttp;

import android.util.Base64;

import app.crypto.XorStringReader;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import requests.HttpRequest;

import app.ui2.CryptoUtils;

import app.action2.ConfigManager;
import app.action2.JsonData;

public class OkHttpNetworkRequest extends Request {

  /**
   * Returned by getBodyContentType when the URL does not contain the configured value; the static
   * block builds it once by formatting a decoded pattern with one decoded argument.
   */
  private static final String DEFAULT_CONTENT_TYPE;

  static {
    int formatKey = XorStringReader.randomKey();
    String format = XorStringReader.decodeRaw(formatKey * 5 % formatKey == 0 ? "" : XorStringReader.decodeRaw("", 44), 437);
    Object[] args = new Object[1];
    int argKey = XorStringReader.randomKey();
    args[0] = XorStringReader.decodeRaw(argKey * 3 % argKey != 0 ? XorStringReader.decodeRaw("", 51) : "", 124);
    DEFAULT_CONTENT_TYPE = String.format(format, args);

    int formFormatKey = XorStringReader.randomKey();
    String formFormat = XorStringReader.decodeRaw(formFormatKey * 3 % formFormatKey != 0 ? XorStringReader.decodeRaw("", 24) : "", 5);
    Object[] formArgs = new Object[1];
    int formArgKey = XorStringReader.randomKey();
    formArgs[0] = XorStringReader.decodeRaw(formArgKey * 2 % formArgKey != 0 ? XorStringReader.decodeRaw("", 69) : "", 6);
    FORM_CONTENT_TYPE = String.format(formFormat, formArgs);
  }

  /**
   * Assigned in the static block above, which runs before any instance exists; returned for URLs
   * that contain the configured value.
   */
  private static final String FORM_CONTENT_TYPE;

  /**
   * Supplies the URL, query and post parameters, headers, body, response format and cache TTLs
   * that every override below reads.
   */
  HttpRequest config;
  /**
   * Holds the same int passed to the superclass as the Volley method code, so the zero test in
   * parseNetworkResponse picks out GET requests.
   */
  int timeoutMs;

  private Response.Listener listener;

  /**
   * The RequestFuture serves as both the error listener given to the superclass and the success
   * listener stored here.
   */
  public OkHttpNetworkRequest(HttpRequest config,
      RequestFuture listener, int timeoutMs, int retryTimeoutMs) {
    super(timeoutMs, CryptoUtils.addQueryParams(config.getUrl(), 
        config.getQueryParams()), listener);
    this.config = config;
    this.timeoutMs = timeoutMs;
    this.listener = listener;
    // Zero retries with a 1.0 multiplier: retryTimeoutMs is the timeout of the one attempt, and a
    // timeout fails the request instead of retrying.
    DefaultRetryPolicy policy = new DefaultRetryPolicy(retryTimeoutMs, 0, 1.0f);
    setRetryPolicy(policy);
    // The tag is set only when present, so an untagged request keeps Volley's default tag.
    if(config.getTag() != null)
      setTag(config.getTag());
  }

  /**
   * Text that starts with the given prefix is treated as JSON and gets the status code through
   * appendParams; any other text is stored under a decoded key in a new JsonData built from a
   * decoded literal, without the status code.
   */
  private String buildUrl(NetworkResponse response, String str) {
    
    if (str.startsWith("")) {
      return appendParams(response, str);
    } else {
      int key = XorStringReader.randomKey();
      JsonData json = new JsonData(
          XorStringReader.decodeRaw(key * 4 % key != 0 ? XorStringReader.decodeRaw("", 37) : "", 5));
      int nameKey = XorStringReader.randomKey();
      json.putString(
          XorStringReader.decodeRaw(nameKey * 3 % nameKey != 0 ? XorStringReader.decodeRaw("", 1) : "", 255),
          str
      );

      return json.toString();
    }
  }

  /**
   * Parses str as JSON and adds response.statusCode as an int under a decoded key, so callers see
   * the HTTP status beside the body.
   */
  private String appendParams(NetworkResponse response, String str) {
    JsonData json = new JsonData(str);
    int key = XorStringReader.randomKey();
    json.putInt(XorStringReader.decodeRaw(key * 4 % key != 0 ? XorStringReader.decodeRaw("", 34) : "", 867), response.statusCode);
    return json.toString();
  }

  /**
   * Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, 304 / 100 = 3 fails.
   */
  private boolean isSuccessStatus(NetworkResponse response) {
    return (response.statusCode / 100) == 2 ;
  }

  /**
   * ttl and softTtl are in seconds. Tracing the flags, every step runs in order, so the entry gets
   * data, etag, both expiry times, server date and headers. Example: with now = 1,000,000 ms,
   * softTtl = 30 and ttl = 60, softTtl becomes 1,030,000 and ttl 1,060,000.
   */
  private Cache.Entry buildCacheEntry(NetworkResponse response, long ttl,
      long softTtl) {
    long now = System.currentTimeMillis();

    Map headers = response.headers;
    int dateKey = XorStringReader.randomKey();
    String headerValue = (String) headers.get(XorStringReader.decodeRaw(dateKey * 2 % dateKey == 0 ? "" : XorStringReader.decodeRaw("", 104), 3));
    // A missing header gives a server date of 0 instead of a parse attempt.
    long serverDate = headerValue != null ? HttpHeaderParser.parseDateAsEpoch(headerValue) : 0L;
    int etagKey = XorStringReader.randomKey();
    // This header's value becomes the entry's etag; null if absent.
    Object etagHeader = headers.get(XorStringReader.decodeRaw(etagKey * 3 % etagKey != 0 ? XorStringReader.decodeRaw("", 108) : "", 140));
    String resultText = "0";
    int guard = Integer.parseInt("0");
    Cache.Entry entry = null;
    String lastText = "0";
    String stepText;
    String serverEtag;
    int step;
    long start;
    if (guard != 0) {
      stepText = "0";
      serverEtag = null;
      step = 9;
      start = 0L;
    } else {
      serverEtag = (String) etagHeader;
      step = 11;
      start = now;
      stepText = "0";
    }
    int finalStep = 0;
    long softTtlMs;
    if (step != 0) {
      softTtlMs = softTtl * 1000L;
      stepText = "0";
      step = 0;
    } else {
      step += 10;
      softTtlMs = 0L;
    }
    long softExpire;
    if (Integer.parseInt(stepText) != 0) {
      step += 4;
      now = start;
      softExpire = 0L;
    } else {
      step += 9;
      stepText = "0";
      softExpire = start + softTtlMs;
    }
    long maxAge;
    int entryStep;
    if (step != 0) {
      maxAge = 1000L * ttl;
      stepText = "0";
      entryStep = 0;
    } else {
      entryStep = step + 9;
      maxAge = 0L;
    }
    Cache.Entry newEntry;
    long finalExpire;
    if (Integer.parseInt(stepText) != 0) {
      entryStep += 10;
      newEntry = null;
      finalExpire = 0L;
    } else {
      finalExpire = now + maxAge;
      newEntry = new Cache.Entry();
      entryStep += 15;
      stepText = "0";
    }
    if (entryStep != 0) {
      newEntry.data = response.data;
      stepText = "0";
      entry = newEntry;
      entryStep = 0;
    } else {
      entryStep += 12;
    }
    if (Integer.parseInt(stepText) != 0) {
      entryStep += 5;
      lastText = stepText;
    } else {
      entry.etag = serverEtag;
      entryStep += 2;
    }
    if (entryStep != 0) {
      entry.softTtl = softExpire;
    } else {
      finalStep = entryStep + 12;
      resultText = lastText;
    }
    if (Integer.parseInt(resultText) != 0) {
      finalStep += 15;
    } else {
      entry.ttl = finalExpire;
      finalStep += 5;
    }
    if (finalStep != 0) {
      entry.serverDate = serverDate;
    }
    entry.responseHeaders = headers;

    return entry;
  }

  /**
   * Volley calls this on a worker thread; the Response wraps a String, or null for non-2xx
   * statuses.
   */
  @Override protected Response parseNetworkResponse(NetworkResponse response) {

    String parsed;
    if (isSuccessStatus(response)) {
      // A 204 with an empty body is replaced by a decoded literal so the result is never an empty
      // string.
      if (response.statusCode == 204 && response.data.length == 0) {
        int key = XorStringReader.randomKey();
        parsed = XorStringReader.decodeRaw(key * 2 % key != 0 ? XorStringReader.decodeRaw("", 121) : "", 77);
      } else {
        // Uses the platform default charset, since no charset is passed.
        parsed = new String(response.data);
      }
      HttpRequest request = this.config;
      String format;
      int formatIndex;
      if (Integer.parseInt("0") != 0) {
        format = null;
        formatIndex = 1;
      } else {
        format = request.getResponseFormat();
        formatIndex = -1;
      }
      // map the response format name to 0, 1 or -1 (any other format)
      int hashCode = format.hashCode();
      // The hash test picks a candidate cheaply, and equals confirms it; a hash collision with a
      // different string leaves formatIndex at -1.
      if (hashCode != 3213227) {
        if (hashCode == 1972280855) {
          int key = XorStringReader.randomKey();
          if (format.equals(XorStringReader.decodeRaw(key * 2 % key == 0 ? "" : XorStringReader.decodeRaw("", 87), 132))) {
            formatIndex = 1;
          }
        }
      } else {
        int key = XorStringReader.randomKey();
        if (format.equals(XorStringReader.decodeRaw(key * 2 % key == 0 ? "" : XorStringReader.decodeRaw("", 117), 1425))) {
          formatIndex = 0;
        }
      }
      // Index 0: the body is Base64-encoded and passed to buildUrl. Index 1: the text is kept as
      // is. Anything else: appendParams adds the status code. NO_PADDING drops the trailing '=',
      // so "ab" becomes "YWI" rather than "YWI=", and without NO_WRAP line breaks are still
      // inserted.
      if (formatIndex != 0) {
        if (formatIndex != 1) {
          parsed = appendParams(response, parsed);
        }
      } else {
        parsed = buildUrl(response, Base64.encodeToString(parsed.getBytes(), Base64.NO_PADDING));
      }
    } else {
      parsed = null;
    }

    // A cache entry is attached only when the method code is zero, at least one TTL is positive,
    // the text is non-null and it contains a decoded marker. In every other case the null entry
    // keeps Volley from caching the response.
    if (timeoutMs == 0 && (config.getTtlSeconds() > 0L || config.getSoftTtlSeconds() > 0L) && parsed != null) {
      int key = XorStringReader.randomKey();
      if (parsed.contains(XorStringReader.decodeRaw(key * 4 % key != 0 ? XorStringReader.decodeRaw("", 124) : "", 4))) {
        return Response.success(parsed, buildCacheEntry(response, config.getTtlSeconds(), config.getSoftTtlSeconds()));
      }
    }
    return Response.success(parsed, null);
  }

  protected void deliverString(String response) {
    listener.onResponse(response);
  }

  /**
   * The cast holds because parseNetworkResponse only ever produces a String or null.
   */
  @Override protected void deliverResponse(Object response) {
    deliverString((String) response);
  }

  /**
   * Post parameters take precedence and are form-encoded by Volley's own getBody. Otherwise the
   * body object's toString is encoded with a decoded charset name. With neither, the request goes
   * without a body.
   */
  @Override public byte[] getBody() throws AuthFailureError {
    byte[] bytes = null;
    try {
      Map<String, String> config = getParams();
      if (config != null && config.size() > 0) {
        return super.getBody();
      }
      if (this.config.getBody() != null) {
        HttpRequest request = this.config;
        int key;
        String body;
        if (Integer.parseInt("0") != 0) {
          key = 1;
          body = null;
        } else {
          body = request.getBody().toString();
          key = XorStringReader.randomKey();
        }
        bytes = body.getBytes(XorStringReader.decodeRaw(key * 5 % key != 0 ? XorStringReader.decodeRaw("", 85) : "", -10));
      }
      return bytes;
    } catch (UnsupportedEncodingException uee) {
      int key = XorStringReader.randomKey();
      String message;
      if (key * 4 % key != 0) {
        message = XorStringReader.decodeRaw("", 110);
      } else {
        message = "";
      }
      if (Integer.parseInt("0") == 0) {
        message = XorStringReader.decodeRaw(message, 945);
      }
      Object[] args = new Object[2];
      int bodyIndex;
      HttpRequest request;
      if (Integer.parseInt("0") != 0) {
        bodyIndex = 1;
        request = null;
      } else {
        request = this.config;
        bodyIndex = 0;
      }
      args[bodyIndex] = request.getBody().toString();
      int argKey;
      Object[] logArgs;
      if (Integer.parseInt("0") != 0) {
        argKey = 1;
        logArgs = null;
      } else {
        argKey = XorStringReader.randomKey();
        logArgs = args;
      }
      String argText;
      if (argKey * 2 % argKey == 0) {
        argText = "";
      } else {
        argText = XorStringReader.decodeRaw("", 83);
      }
      logArgs[1] = Integer.parseInt("0") == 0 ? XorStringReader.decodeRaw(argText, 605) : argText;
      VolleyLog.e(message, args);
      return null;
    }
  }

  @Override public String getBodyContentType() {
      HttpRequest request = this.config;
      int key;
      String url;
      if (Integer.parseInt("0") != 0) {
          key = 1;
          url = null;
      } else {
          url = request.getUrl();
          key = XorStringReader.randomKey();
      }
      // The marker is read from ConfigManager under a decoded key, so the content type can change
      // without changing this class.
      if( url.contains( ConfigManager.getConfigValue( XorStringReader.decodeRaw(key * 2 % key != 0 ? XorStringReader.decodeRaw("", 39) : "", -76) ) ) )
          return FORM_CONTENT_TYPE;
      else
          return DEFAULT_CONTENT_TYPE;
  }

  /**
   * Headers come only from the HttpRequest; the superclass defaults are not merged in.
   */
  @Override public Map<String, String> getHeaders() {
    return config.getHeaders();
  }

  /**
   * Volley's getBody form-encodes these when the map is non-empty.
   */
  @Override protected Map<String, String> getParams() {
    return config.getPostParams();
  }

}
