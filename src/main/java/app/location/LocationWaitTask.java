/*
 * Runs the action tied to waiting for a location, then clears the shared system flag that asks for
 * a current-location update. onEvent builds an ActionDispatcher over the kept action data,
 * executes it, and only afterwards resets the flag in the DataStore.
 */
package app.location;

import app.action2.DataStore;
import app.action2.JsonData;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.melvero.common.event.EventTask;

public final class LocationWaitTask implements EventTask
{
    private final JsonData actionData;

    public LocationWaitTask(JsonData actionData)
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
            Log.d("CoreLocationManager", "LocationWaitTask " + actionData);
            actionDispatcher = new ActionDispatcher(null, actionData, null, null);
        }
        else
        {
            actionDispatcher = null;
        }

        actionDispatcher.execute(null);
        DataStore.getInstance().setSystemFlag("SHOULD_UPDATE_CURRENT_LOCATION", false);
    }
}
