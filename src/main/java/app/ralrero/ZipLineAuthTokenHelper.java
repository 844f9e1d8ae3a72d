/*
 * Adds HTTP Basic credentials to requests whose auth type is "ZipLine". getNewAuthToken
 * Base64-encodes the configured key and value joined by a colon, and addAuthToken puts "Basic "
 * plus the given token into the Authorization header. Other auth types get an empty token and an
 * untouched request, and isTokenValid reports true for any input.
 */
package app.ralrero;

import android.util.Base64;

import com.quaridor.ccmd.data.tools.ContentUtils;

import com.melvero.common.network.AuthTokenHelperI;
import com.melvero.common.network.BaseHttpRequest;

import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;

public final class ZipLineAuthTokenHelper implements AuthTokenHelperI {
   @Override
   public BaseHttpRequest addAuthToken(BaseHttpRequest request, String authToken, String authType) {
      Intrinsics.checkNotNullParameter((Object)request, "request");
      Intrinsics.checkNotNullParameter((Object)authToken, "authToken");
      Intrinsics.checkNotNullParameter((Object)authType, "authType");
      if (Intrinsics.areEqual((Object)authType, (Object)"ZipLine")) {
         // The token goes into the header as given, so it must already be encoded, the way
         // getNewAuthToken returns it.
         request.putHeader("Authorization", "Basic " + authToken);
      }

      return request;
   }

   @Override
   public String getNewAuthToken(String authType) {
      Intrinsics.checkNotNullParameter((Object)authType, "authType");
      // Basic credentials: the configured key and value joined by ':' and Base64-encoded without line wraps.
      String token = Intrinsics.areEqual((Object)authType, (Object)"ZipLine") ? Base64.encodeToString(ContentUtils.resolve("|~ CurrentAppConfig.zipLineApiAuthKey ~|:|~ CurrentAppConfig.zipLineApiAuthValue ~|").getBytes(Charset.forName("UTF-8")), 2) : "";
      Intrinsics.checkNotNull(token);
      return token;
   }

   @Override
   public boolean isTokenValid(String authType, String token) {
      Intrinsics.checkNotNullParameter((Object)authType, "authType");
      Intrinsics.checkNotNullParameter((Object)token, "token");
      // Both branches give true, so neither argument affects the result.
      return Intrinsics.areEqual((Object)authType, (Object)"ZipLine") ? true : true;
   }
}
