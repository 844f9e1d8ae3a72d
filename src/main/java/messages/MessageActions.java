package messages;

import app.action2.JsonData;
import app.util.Checks;
import app.util.ConstructorMarker;

import com.quaridor.ccmd.ui.Action;

public abstract class MessageActions
{
  public static final MessageActions.Companion instance = new Companion(null);
  
  public MessageActions() {}
  
  /**
   * Static entry point that forwards to the companion's dispatch.
   */
  public static final JsonData dispatch(Action action)
  {
    return instance.dispatch(action);
  }
  
  public static final class Companion
  {
    public Companion(ConstructorMarker marker)
    {
      this();
    }
    
    private Companion() {}
    
    /**
     * Rejects a null action, then routes it through MessageRouter.
     */
    public final JsonData dispatch(Action action)
    {
      Checks.checkNotNullParameter(action, "action");
      return MessageRouter.instance.route(action);
    }
  }
}
