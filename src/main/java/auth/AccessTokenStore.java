/*
 * Stores two token sets, one for API calls and one for the member, each as a small JSON container
 * in DataStore under its own key, written with the "secure" option. The save methods turn a
 * successful server response into a container holding the access token, the refresh token and an
 * absolute expiry in milliseconds, computed as now plus the response's lifetime in seconds. The
 * getters and validity checks read these containers back and compare the expiry with the current
 * clock. One instance is shared through getInstance.
 */
package auth;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.action2.ApiResponse;
import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.JsonData;

public class AccessTokenStore implements ConfigListener {
   private AccessTokenStore() {
   }

   /**
    * The holder class is initialized on the first call, which creates the instance exactly once;
    * JVM class initialization makes this lazy creation thread-safe.
    */
   public static AccessTokenStore getInstance() {
      return AccessTokenStore.InstanceHolder.INSTANCE;
   }

   /**
    * Returns null when no container is stored and an empty string when the container lacks the
    * token. It reads with getData, while the refresh-token getters and the validity checks read
    * with loadSecureData.
    */
   public String getAccessToken() {
      JsonData containerJsonData = DataStore.getInstance().getData("ApiAccessTokenContainer");
      return containerJsonData != null ? containerJsonData.getStringOrEmpty("accessToken") : null;
   }

   public String getRefreshToken() {
      JsonData containerJsonData = DataStore.getInstance().loadSecureData("ApiAccessTokenContainer");
      return containerJsonData != null ? containerJsonData.getStringOrEmpty("refreshToken") : null;
   }

   /**
    * Same null-versus-empty rule as getAccessToken, applied to the member container.
    */
   public String getMemberAccessToken() {
      JsonData containerJsonData = DataStore.getInstance().getData("MemberAccessTokenContainer");
      return containerJsonData != null ? containerJsonData.getStringOrEmpty("memberAccessToken") : null;
   }

   public String getMemberRefreshToken() {
      JsonData containerJsonData = DataStore.getInstance().loadSecureData("MemberAccessTokenContainer");
      return containerJsonData != null ? containerJsonData.getStringOrEmpty("memberRefreshToken") : null;
   }

   /**
    * Both containers are overwritten with null under the "secure" option, and then the store
    * registers itself with ConfigManager as a listener, on every call.
    */
   public void clear() {
      DataStore.getInstance().put("ApiAccessTokenContainer", null, "secure");
      DataStore.getInstance().put("MemberAccessTokenContainer", null, "secure");
      ConfigManager.addListener(this);
   }

   /**
    * Valid means a non-empty token and an expiry strictly later than now; no container gives
    * false. Example: saved at 1,000,000 ms with a 3,600 s lifetime, the expiry is 4,600,000, so
    * the check holds up to 4,599,999 ms.
    */
   public boolean hasValidAccessToken() {
      JsonData containerJsonData = DataStore.getInstance().loadSecureData("ApiAccessTokenContainer");
      boolean hasValidAccessToken = false;
      if (containerJsonData != null) {
         hasValidAccessToken = !TextUtils.isEmpty(containerJsonData.getStringOrEmpty("accessToken"));
         hasValidAccessToken = hasValidAccessToken && containerJsonData.getLong("accessTokenExpiration") > System.currentTimeMillis();
      }

      return hasValidAccessToken;
   }

   /**
    * TextUtils.isEmpty counts null as empty, so a missing container and an empty token both give
    * false.
    */
   public boolean hasRefreshToken() {
      return !TextUtils.isEmpty(this.getRefreshToken());
   }

   public boolean hasValidMemberAccessToken() {
      JsonData containerJsonData = DataStore.getInstance().loadSecureData("MemberAccessTokenContainer");
      boolean hasValidAccessToken = false;
      if (containerJsonData != null) {
         hasValidAccessToken = !TextUtils.isEmpty(containerJsonData.getStringOrEmpty("memberAccessToken"));
         hasValidAccessToken = hasValidAccessToken && containerJsonData.getLong("memberAccessTokenExpiration") > System.currentTimeMillis();
      }

      return hasValidAccessToken;
   }

   /**
    * A response that is not a success leaves the stored container as it was and returns false.
    */
   public boolean saveApiTokens(String apiResponse) throws JSONException {
      boolean successful = false;
      ApiResponse response = new ApiResponse(apiResponse);
      if (response.isSuccess()) {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("accessToken", response.getStringOrEmpty("accessToken"));
         jsonObject.put("refreshToken", response.getStringOrEmpty("refreshToken"));
         // Example: expiresIn 3600 adds 3,600,000 ms to the current time.
         jsonObject.put("accessTokenExpiration", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(response.getLong("expiresIn")));
         DataStore.getInstance().put("ApiAccessTokenContainer", new JsonData(jsonObject), "secure");
         successful = true;
      }

      return successful;
   }

   /**
    * Member tokens sit under "token" in the response, with their lifetime in "ttl" seconds. A
    * JSONException is swallowed and reported as false, and because it is raised before the store
    * call, the stored container stays as it was.
    */
   public boolean saveMemberTokens(String tokenResponse) {
      ApiResponse response = new ApiResponse(tokenResponse);
      boolean success = false;

      try {
         if (response.isSuccess()) {
            JsonData tokenJsonData = response.getObject("token");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("memberAccessToken", tokenJsonData.getStringOrEmpty("memberAccessToken"));
            jsonObject.put("memberRefreshToken", tokenJsonData.getStringOrEmpty("memberRefreshToken"));
            jsonObject.put("memberAccessTokenExpiration", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(tokenJsonData.getLong("ttl")));
            DataStore.getInstance().put("MemberAccessTokenContainer", new JsonData(jsonObject), "secure");
            success = true;
         }
      } catch (JSONException ignored) {
      }

      return success;
   }

   private abstract static class InstanceHolder {
      public static final AccessTokenStore INSTANCE = new AccessTokenStore();
   }
}
