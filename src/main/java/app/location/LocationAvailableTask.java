/*
 * Runs a stored action when location becomes available: the task keeps the action data it was
 * built with, and on its event hands that data to a new ActionDispatcher and executes it.
 */
package app.location;

import app.action2.JsonData;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.melvero.common.event.EventTask;

public final class LocationAvailableTask implements EventTask {
	private final JsonData actionData;

	public LocationAvailableTask(JsonData actionData) {
		Intrinsics.checkNotNullParameter(actionData, "actionData");
		this.actionData = actionData;
	}

	@Override
	public void onEvent() {
		ActionDispatcher actionDispatcher = null;

		Log.d("CoreLocationManager", "LocationAvailableTask " + actionData);
		if (true) {
			actionDispatcher = new ActionDispatcher(null, actionData, null, null);
		}
		actionDispatcher.execute(null);
	}
}
