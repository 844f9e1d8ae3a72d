/*
 * Static entry for message actions: dispatch null-checks the action and hands it to MessageRouter,
 * returning whatever JsonData the router produces.
 */
package messages;

import app.action2.JsonData;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.quaridor.ccmd.ui.ActionDispatcher;

public abstract class MessageActions
{
  public static final MessageActions.Companion instance = new Companion(null);
  
  public MessageActions() {}
  
  public static final JsonData dispatch(ActionDispatcher action)
  {
    // Delegates to the companion so that static and companion callers share one code path.
    return instance.dispatch(action);
  }
  
  public static final class Companion
  {
    public Companion(DefaultConstructorMarker marker)
    {
      this();
    }
    
    private Companion() {}
    
    public final JsonData dispatch(ActionDispatcher action)
    {
      Intrinsics.checkNotNullParameter(action, "action");
      return MessageRouter.instance.route(action);
    }
  }
}
