/*
 * Runs the action attached to a location rationale event: the constructor keeps the action data,
 * and onEvent logs it, wraps it in a fresh ActionDispatcher and executes it, so each call builds
 * its own dispatcher.
 */
package app.location;

import app.action2.JsonData;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.melvero.common.event.EventTask;

public final class LocationRationaleTask implements EventTask
{
    private final JsonData actionData;

    public LocationRationaleTask(JsonData actionData)
    {
        Intrinsics.checkNotNullParameter(actionData, "actionData");
        this.actionData = actionData;
    }

    @Override
    public void onEvent()
    {
        ActionDispatcher actionDispatcher;
        if(true)
        {
            Log.d("CoreLocationManager", "LocationRationaleTask " + actionData);
            actionDispatcher = new ActionDispatcher(null, actionData, null, null);
        }
        else
        {
            actionDispatcher = null;
        }

        actionDispatcher.execute(null);
    }
}
