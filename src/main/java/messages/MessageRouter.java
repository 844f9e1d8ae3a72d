/*
 * Routes a message action by its command. GETMESSAGES, READMESSAGE and DELETEMESSAGE each go to
 * the matching MessageApi call, and any other command returns the action's own result data.
 */
package messages;

import app.action2.JsonData;
import app.api.ApiActionLoader;
import app.selleza.MessageApi;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.quaridor.ccmd.ui.ActionDispatcher;

public abstract class MessageRouter
{
  public static final MessageRouter.Companion instance = new Companion(null);
  
  public MessageRouter() {}
  
  public static final class Companion
  {
    public Companion(DefaultConstructorMarker marker)
    {
      this();
    }
    
    private Companion() {}
    
    public final JsonData route(ActionDispatcher action)
    {
      Intrinsics.checkNotNullParameter(action, "action");
      String stateKey = "0";
      int step;
      String branchKey;
      JsonData resultData;
      // parseInt("0") is zero, so the else branch always runs. The action's result data is read up
      // front as the fallback, then cmd is read, and stateKey stays "0" so the matcher is loaded.
      if (Integer.parseInt("0") != 0)
      {
        step = 6;
        branchKey = "0";
        resultData = null;
      }
      else
      {
        resultData = action.getResultData();
        branchKey = "5";
        step = 4;
      }
      String cmd;
      if (step != 0)
      {
        cmd = action.getCmd();
      }
      else
      {
        cmd = null;
        stateKey = branchKey;
      }
      ApiActionLoader.PostClientImpl matcher = null;
      if (Integer.parseInt(stateKey) == 0)
      {
        matcher = ApiActionLoader.postClient;
        // A null command throws here rather than reaching the matcher.
        Intrinsics.checkNotNull(cmd);
      }
      if (matcher.matches(cmd, "GETMESSAGES"))
      {
        resultData = MessageApi.instance.getMessages(action);
      }
      else
      {
        ApiActionLoader.PostClientImpl commandMatcher = ApiActionLoader.postClient;
        if (commandMatcher.matches(cmd, "READMESSAGE"))
        {
          resultData = MessageApi.instance.readMessage(action);
        }
        else if (commandMatcher.matches(cmd, "DELETEMESSAGE"))
        {
          resultData = MessageApi.instance.deleteMessage(action);
        }
        else
        {
          // For unmatched commands the action must already carry result data; a null one throws
          // instead of being returned.
          Intrinsics.checkNotNull(resultData);
        }
      }
      return resultData;
    }
  }
}
