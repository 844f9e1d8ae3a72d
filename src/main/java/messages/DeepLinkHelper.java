/*
 * Companion helpers for incoming links and for notification permission state. rewriteUri keeps
 * links already in the app's configured scheme and reroutes any other non-empty link. The original
 * link is saved as SessionData.url through a dispatched SetData command, and the link becomes the
 * scheme's WebViewContainer address. syncNotificationPermission compares the system's current
 * notification setting with the stored one. When a stored value differs, it updates that value and
 * seeds NotificationData if none exists.
 */
package messages;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.quaridor.ccmd.ui.CcmdActivity;

import kotlin.text.StringsKt;

import app.action.ActionDispatcher;

import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.JsonData;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONObject;

public abstract class DeepLinkHelper
{
  public static final DeepLinkHelper.Companion instance = new Companion(null);
  
  public DeepLinkHelper() {}
  
  public static final class Companion
  {
    public Companion(DefaultConstructorMarker marker)
    {
      this();
    }
    
    private Companion() {}
    
    public final Uri rewriteUri(Uri uri, CcmdActivity ccmdActivity)
    {
      Intrinsics.checkNotNullParameter(uri, "uri");
      // Integer.parseInt("0") is zero, so the else branch always runs; following the same fixed
      // keys, the steps below always read uri.toString(), load ConfigManager.loader and fetch the
      // "ccmdScheme" string.
      int guard = Integer.parseInt("0");
      String stateKey = "41";
      int step;
      String branchKey;
      if (guard != 0)
      {
        branchKey = "0";
        step = 8;
      }
      else
      {
        Intrinsics.checkNotNullParameter(ccmdActivity, "ccmdActivity");
        branchKey = "41";
        step = 10;
      }
      JsonData emptyCommand = null;
      String uriString;
      String target;
      int counter;
      if (step != 0)
      {
        uriString = uri.toString();
        target = uriString;
        branchKey = "0";
        counter = 0;
      }
      else
      {
        uriString = null;
        counter = step + 10;
        target = null;
      }
      if (Integer.parseInt(branchKey) != 0)
      {
        counter += 8;
        stateKey = branchKey;
      }
      else
      {
        Intrinsics.checkNotNullExpressionValue(uriString, "toString(...)");
        counter += 9;
      }
      ConfigManager.ConfigLoader configLoader;
      String schemeKey;
      if (counter != 0)
      {
        configLoader = ConfigManager.loader;
        stateKey = "0";
        schemeKey = "ccmdScheme";
        counter = 0;
      }
      else
      {
        counter += 12;
        configLoader = null;
        target = null;
        schemeKey = null;
      }
      int defaultsMask;
      if (Integer.parseInt(stateKey) != 0)
      {
        counter += 10;
        defaultsMask = 1;
      }
      else
      {
        counter += 9;
        defaultsMask = 2;
      }
      String scheme;
      if (counter != 0) {
        // defaultsMask is 2 on the path taken, which marks the second argument for its declared
        // default, so the null passed in that slot is not used.
        scheme = ConfigManager.ConfigLoader.getConfigString$default(configLoader, schemeKey, null, defaultsMask, null);
      } else {
        scheme = null;
      }
      // Links outside the app scheme are saved as the session URL and opened in the web view container
      if ((target.length() > 0) && (!StringsKt.startsWith(target, scheme, false)))
      {
        // JSONObject.quote escapes the link into a JSON string literal, so quotes or backslashes
        // in it cannot break the command's JSON.
        String command = "{\"cmd\":\"SetData\",\"key\":\"SessionData.url\",\"value\":" + JSONObject.quote(target) + "}";
        ActionDispatcher.dispatchAction(Integer.parseInt("0") == 0 ? new JsonData(command) : emptyCommand);
        target = scheme + "://localhost/WebViewContainer";
      }
      Uri result = Uri.parse(target);
      Intrinsics.checkNotNullExpressionValue(result, "parse(...)");
      return result;
    }
    
    public final void syncNotificationPermission(Context context)
    {
      Intrinsics.checkNotNullParameter(context, "context");
      try
      {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // guard is zero, so the current setting and the system data are always read, using the
        // "notificationPermissionStatus" key.
        int guard = Integer.parseInt("0");
        JsonData notificationData = null;
        int step;
        String stateKey;
        boolean enabled;
        DataStore dataStore;
        if (guard != 0)
        {
          step = 12;
          stateKey = "0";
          enabled = true;
          dataStore = null;
        }
        else
        {
          enabled = notificationManager.areNotificationsEnabled();
          dataStore = DataStore.getInstance();
          step = 5;
          stateKey = "38";
        }
        JsonData storedData;
        String statusKey;
        if (step != 0)
        {
          storedData = dataStore.getSystemData();
          stateKey = "0";
          statusKey = "notificationPermissionStatus";
        }
        else
        {
          storedData = null;
          statusKey = null;
        }
        String storedStatus;
        if (Integer.parseInt(stateKey) != 0) {
          storedStatus = null;
        } else {
          storedStatus = storedData.getString(statusKey, "");
        }
        // No stored status means nothing to compare against, so a first run writes nothing; a
        // stored "true" or "false" matching the current setting in any letter case also returns
        // early.
        if ((TextUtils.isEmpty(storedStatus)) || (StringsKt.equals(String.valueOf(Boolean.valueOf(enabled)), storedStatus, true))) {
          return;
        }
        String status = enabled ? "true" : "false";
        DataStore statusStore = DataStore.getInstance();
        if (Integer.parseInt("0") == 0) {
          statusStore.setSystemValue("notificationPermissionStatus", status);
        }
        JsonData existingData = DataStore.getInstance().getData("NotificationData");
        // The stored status is already updated; NotificationData is created only when missing or
        // empty, so an existing record keeps its old isUserGrantedPermissionForNotification value.
        if ((existingData != null) && (!existingData.isEmpty())) {
          return;
        }
        JsonData newData = new JsonData();
        if (Integer.parseInt("0") == 0)
        {
          newData.putString("isUserGrantedPermissionForNotification", status);
          notificationData = newData;
        }
        DataStore.getInstance().put("NotificationData", notificationData, "persist");
      }
      catch (Exception e)
      {
        // Any failure, including a null from DataStore or its system data, is printed and
        // swallowed, leaving whatever was already written in place.
        e.printStackTrace();
      }
    }
  }
}
