/*
 * Sets up the outcome handling of a load, then starts it through the given block.
 */
package app.dispatch;

import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.ui.ActionDispatcher;

import kotlin.jvm.functions.Function1;

/**
 * Runs a data load for an action: the action's status follows the load's "<api>SUCCESS" or
 * "<api>FAILURE" event, then the block starts the load.
 */
public final class ActionRunner {
    private ActionRunner() {
    }

    /** The form Kotlin callers compile to when both trailing optional arguments are left out. */
    public static void runAction$default(final ActionDispatcher action, final String apiName, Function1 block,
            Object unused1, Object unused2, int mask, Object marker) {
        // Both handlers are queued before the block runs, so a load that finishes at once still
        // finds them; each clears the opposite event before reporting.
        EventManager.addEventTask(apiName + "SUCCESS", () -> {
            EventManager.clearEvent(apiName + "FAILURE");
            action.reportStatus("success");
        });
        EventManager.addEventTask(apiName + "FAILURE", () -> {
            EventManager.clearEvent(apiName + "SUCCESS");
            action.reportStatus("failed");
        });
        // The block receives the action itself and is expected to start the load for apiName.
        block.invoke(action);
    }
}
