/*
 * Keeps a process-wide map from integer ids to live action dispatchers, plus a second map from an
 * action's id to a stored state number. addAction hands out ids 0, 1, 2… from a counter that clear
 * resets. setPending ties the two maps together by recording a state, marking that state's action
 * as waiting and then executing the given action.
 */
package app.action;

import com.quaridor.ccmd.ui.ActionDispatcher;

import java.util.HashMap;
import java.util.Map;

public class ActionRegistry {

    private abstract static class Holder {
        public static final ActionRegistry instance = new ActionRegistry();
    };

    public static ActionRegistry getInstance() {
        return Holder.instance;
    }

    /**
     * Static, so every caller shares these maps whatever instance it holds.
     */
    private static Map actionsById = new HashMap();
    private static Map stateById = new HashMap();
    private static int lastId = -1;

    public int addAction(ActionDispatcher action) {
        ++lastId;
        actionsById.put(lastId, action);
        return lastId;
    }

    /**
     * Resets ids to start at 0 again but leaves stateById untouched.
     */
    public void clear() {
        actionsById.clear();
        lastId = -1;
    }

    public void removeAction(ActionDispatcher action) {
        actionsById.remove(action.getActionId());
    }

    /**
     * Expects actionId to be registered; getAction gives null otherwise.
     */
    public void updateAction(int actionId, String status) {
        ActionDispatcher action = getAction(actionId);
        action.reportStatus(status);
    }

    public ActionDispatcher getAction(int actionId) {
        return actionsById.containsKey(actionId) ?
            (ActionDispatcher) actionsById.get(actionId) : null;
    }

    public void removeState(int nextActionId) {
        stateById.remove(nextActionId);
    }

    /**
     * Returns -1 when no state is stored for the id.
     */
    public int getState(int nextActionId) {
        return stateById.containsKey(nextActionId) ?
            (int)(Integer) stateById.get(nextActionId) : -1;
    }

    public void setPending(int state, ActionDispatcher action) {
        stateById.put(action.getActionId(), state);
        updateAction(state, "waiting");
        action.execute(null);
    }
}
