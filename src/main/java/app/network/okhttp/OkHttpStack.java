/*
 * Volley stack that runs each request on a freshly built OkHttpClient. executeRequest sets the
 * connect, read and write timeouts to the request's timeout and passes the builder through
 * FrictionResponseData.instance.applyTo. It then copies the request's headers followed by Volley's
 * extra headers and maps the Volley method code through applyRequestMethod. The call runs
 * synchronously via FirebasePerfOkHttpClient.execute, and the OkHttp response becomes Volley's
 * HttpResponse. The bodies come from the Volley request's getBody and getBodyContentType.
 */
package app.network.okhttp;

import app.crypto.XorStringReader;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpStack extends BaseHttpStack {

  /**
   * A null body yields a null RequestBody, and OkHttp rejects POST, PUT and PATCH without a body
   * with an IllegalArgumentException.
   */
  private static RequestBody createRequestBody(com.android.volley.Request r) throws AuthFailureError {
    final byte[] body = r.getBody();
    if (body == null) {
      return null;
    }

    return RequestBody.create(MediaType.parse(r.getBodyContentType()), body);
  }

  /**
   * The cases follow Volley's Request.Method codes: -1 legacy GET-or-POST, 0 GET, 1 POST, 2 PUT, 3
   * DELETE, 4 HEAD, and 7 PATCH.
   */
  private static void applyRequestMethod(Request.Builder builder, com.android.volley.Request request) throws AuthFailureError {
    switch (request.getMethod()) {
      // Becomes a POST only when getPostBody returns bytes; otherwise the builder keeps OkHttp's
      // default GET.
      case -1: {
        final byte[] postBody = request.getPostBody();
        if (postBody != null) {
          builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
        }
        break;
      }
      case 0:
        builder.get();
        break;
      case 1:
        builder.post(createRequestBody(request));
        break;
      case 2:
        builder.put(createRequestBody(request));
        break;
      case 3:
        builder.delete();
        break;
      case 4:
        builder.head();
        break;
      // Codes 5 and 6 send a method name decoded here, with no body.
      case 5: {
        int key = XorStringReader.randomKey();
        builder.method(XorStringReader.decodeRaw(key * 5 % key == 0 ? "" : XorStringReader.decodeRaw("", 87), 4), null);
        break;
      }
      case 6: {
        int key = XorStringReader.randomKey();
        builder.method(XorStringReader.decodeRaw(key * 3 % key == 0 ? "" : XorStringReader.decodeRaw("", 10), 1173), null);
        break;
      }
      case 7:
        builder.patch(createRequestBody(request));
        break;
      // Any other code aborts before a client is built or a call is made.
      default: {
        int key = XorStringReader.randomKey();
        throw new IllegalStateException(XorStringReader.decodeRaw(key * 4 % key == 0 ? "" : XorStringReader.decodeRaw("", 45), 399));
      }
    }
  }

  /**
   * Blocks the calling thread until OkHttp returns or a timeout expires; network failures surface
   * as IOException to Volley.
   */
  @Override public HttpResponse executeRequest(com.android.volley.Request request, Map additionalHeaders)
      throws IOException, AuthFailureError {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    int guard = Integer.parseInt("0");
    int timeoutMs = 1;
    String guardText = "0";
    String stepText;
    int timeout;
    int step;
    if (guard != 0) {
      stepText = "0";
      timeout = 1;
      step = 15;
      builder = null;
    } else {
      // The single request timeout is reused for connect, read and write, so a request with 2500
      // ms waits up to 2500 ms in each phase.
      timeout = request.getTimeoutMs();
      step = 14;
      stepText = "0";
    }
    int callStep = 0;
    OkHttpClient.Builder configured;
    if (step != 0) {
      configured = builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
      stepText = "0";
      step = 0;
      timeoutMs = timeout;
    } else {
      step += 6;
      configured = null;
    }
    int readGuard = Integer.parseInt(stepText);
    int buildStep = 5;
    if (readGuard != 0) {
      step += 5;
    } else {
      configured = builder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
      step += 10;
      stepText = "0";
    }
    int requestStep;
    if (step != 0) {
      configured = builder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
      stepText = "0";
      requestStep = 0;
    } else {
      requestStep = step + 7;
    }
    if (Integer.parseInt(stepText) != 0) {
      requestStep += 12;
    } else {
      // Runs after the timeouts are set, so applyTo may override them; the builder it returns is
      // the one that gets built.
      configured = FrictionResponseData.instance.applyTo(builder);
      requestStep += 15;
      stepText = "0";
    }
    Request.Builder requestBuilder;
    if (requestStep != 0) {
      requestBuilder = new Request.Builder();
      stepText = "0";
      requestStep = 0;
    } else {
      requestStep += 8;
      requestBuilder = null;
      configured = null;
    }
    if (Integer.parseInt(stepText) != 0) {
      requestStep += 7;
      requestBuilder = null;
    } else {
      requestBuilder.url(request.getUrl());
      requestStep += 9;
    }
    Map headers;
    if (requestStep != 0) {
      headers = request.getHeaders();
    } else {
      headers = null;
    }
    // Request headers are added before Volley's additional headers, and addHeader keeps duplicates
    // instead of replacing them. A null value throws a NullPointerException from requireNonNull.
    for (String name : (Set<String>) headers.keySet()) {
      String value = (String) headers.get(name);
      Objects.requireNonNull(value);
      requestBuilder.addHeader(name, value);
    }
    for (String name : (Set<String>) additionalHeaders.keySet()) {
      String value = (String) additionalHeaders.get(name);
      Objects.requireNonNull(value);
      requestBuilder.addHeader(name, value);
    }
    applyRequestMethod(requestBuilder, request);
    String callText;
    OkHttpClient client;
    if (Integer.parseInt("0") != 0) {
      callText = "0";
      client = null;
      buildStep = 7;
    } else {
      client = configured.build();
      callText = "0";
    }
    Request okRequest;
    if (buildStep != 0) {
      okRequest = requestBuilder.build();
      callText = "0";
    } else {
      callStep = buildStep + 7;
      okRequest = null;
    }
    Call call;
    if (Integer.parseInt(callText) != 0) {
      callStep += 8;
      guardText = callText;
      call = null;
    } else {
      call = client.newCall(okRequest);
      callStep += 10;
    }
    Response response;
    if (callStep != 0) {
      // Executes through Firebase Performance's wrapper so the call is recorded, then returns the
      // same OkHttp response.
      response = FirebasePerfOkHttpClient.execute(call);
      guardText = "0";
    } else {
      response = null;
    }
    ArrayList<Header> headerList;
    if (Integer.parseInt(guardText) != 0) {
      response = null;
      headerList = null;
    } else {
      headerList = new ArrayList<>();
    }
    // OkHttp's Headers iterates as name/value Pairs, which are copied in order, duplicates
    // included.
    for (Object header : response.headers()) {
      Header networkHeader;
      if (Integer.parseInt("0") != 0) {
        networkHeader = null;
      } else {
        Pair pair = (Pair) header;
        networkHeader = new Header((String) pair.getFirst(), (String) pair.getSecond());
      }
      headerList.add(networkHeader);
    }

    ResponseBody body = response.body();
    assert body != null;
    // contentLength is -1 when unknown and is narrowed to int. The open body stream passes to
    // Volley, which reads it.
    return new HttpResponse(response.code(), headerList, (int) body.contentLength(), body.byteStream());
  }
}
