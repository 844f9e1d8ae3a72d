package app.action;

import com.quaridor.ccmd.ui.Action;

import java.util.HashMap;
import java.util.Map;

/**
 * One registry is shared app-wide; its maps and counter are static, so every instance reads and
 * writes the same data.
 */
public class ActionRegistry {

    private abstract static class Holder {
        public static final ActionRegistry instance = new ActionRegistry();
    };

    public static ActionRegistry getInstance() {
        return Holder.instance;
    }

    private static Map actionsById = new HashMap();
    private static Map stateById = new HashMap();
    private static int lastId = -1;

    /**
     * Ids start at 0 and only grow until clear(), so -1 never names a registered action.
     */
    public int addAction(Action action) {
        ++lastId;
        actionsById.put(lastId, action);
        return lastId;
    }

    /**
     * Only the actions are reset; stored states stay.
     */
    public void clear() {
        actionsById.clear();
        lastId = -1;
    }

    public void removeAction(Action action) {
        actionsById.remove(action.getActionId());
    }

    public void updateAction(int actionId, String status) {
        Action action = getAction(actionId);
        action.reportStatus(status);
    }

    public Action getAction(int actionId) {
        return actionsById.containsKey(actionId) ?
            (Action) actionsById.get(actionId) : null;
    }

    public void removeState(int nextActionId) {
        stateById.remove(nextActionId);
    }

    /**
     * Returns -1 when no state is stored.
     */
    public int getState(int nextActionId) {
        return stateById.containsKey(nextActionId) ?
            (int)(Integer) stateById.get(nextActionId) : -1;
    }

    /**
     * The state value is also used as an action id, so an action must be registered under it or
     * updateAction throws NullPointerException.
     */
    public void setPending(int state, Action action) {
        stateById.put(action.getActionId(), state);
        updateAction(state, "waiting");
        action.setData(null);
    }
}
