/*
 * Wraps a JSON action description and an activity as an event task; each time the event fires,
 * onEvent builds a new ActionDispatcher from both and runs it at once.
 */
package app.action2;

import kotlin.jvm.internal.Intrinsics;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.melvero.common.event.EventTask;

public final class ActionEventTask implements EventTask {
    private final JsonData actionData;
    private final CcmdActivity activity;

    public ActionEventTask(JsonData actionData, CcmdActivity activity) {
        // Only actionData is required; activity may be null.
        Intrinsics.checkNotNullParameter(actionData, "actionData");
        this.actionData = actionData;
        this.activity = activity;
    }

    @Override
    public void onEvent() {
        ActionDispatcher actionDispatcher = new ActionDispatcher(null, this.actionData, this.activity, null);
        actionDispatcher.execute(null);
    }

}
