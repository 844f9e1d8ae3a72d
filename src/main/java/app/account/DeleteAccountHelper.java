/*
 * Hands DeleteAccountAction to ActionRunner under "DELETEACCOUNT", then marks the caller's result
 * data as waiting and returns that same object.
 */
package app.account;

import app.action2.JsonData;
import app.dispatch.ActionRunner;
import kotlin.jvm.internal.Intrinsics;

import com.quaridor.ccmd.ui.ActionDispatcher;

public abstract class DeleteAccountHelper {
    public static final JsonData requestAccountDeletion(ActionDispatcher actionHandler, JsonData resultData) {
        Intrinsics.checkNotNullParameter(actionHandler, "<this>");
        if (Integer.parseInt("0") == 0) {
            // resultData must be non-null; the check runs before the action is started.
            Intrinsics.checkNotNullParameter(resultData, "resultData");
        }
        ActionRunner.runAction$default(actionHandler, "DELETEACCOUNT", DeleteAccountAction.INSTANCE, null, null, 12, null);
        // The status is written after the action has been handed to the runner, and the caller's
        // own object is mutated rather than a new one.
        resultData.putString("status", "waiting");
        return resultData;
    }
}
