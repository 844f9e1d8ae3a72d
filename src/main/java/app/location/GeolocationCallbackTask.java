/*
 * Answers a WebView geolocation prompt for one origin: the constructor keeps the origin and
 * callback, and onEvent reads the stored location permission status and invokes the callback once,
 * granting or denying.
 */
package app.location;

import app.action2.DataStore;
import app.action2.JsonData;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;
import android.webkit.GeolocationPermissions;

import com.melvero.common.event.EventTask;

public final class GeolocationCallbackTask implements EventTask {
	private final String origin;
	private final GeolocationPermissions.Callback callback;

	public GeolocationCallbackTask(String origin, GeolocationPermissions.Callback callback) {
		Intrinsics.checkNotNullParameter(origin, "origin");
		Intrinsics.checkNotNullParameter(callback, "callback");
		this.origin = origin;
		this.callback = callback;
	}

	@Override
	public void onEvent() {
		Log.d("CoreLocationManager", "LocationAvailableForWebViewTask " + origin);
		JsonData systemData = DataStore.getInstance().getSystemData();
		String string2 = systemData.getStringOrEmpty("locationPermissionStatus");
		// Matching ignores case. A missing status reads as empty and denies. The final false tells
		// the WebView not to retain the answer.
		if (StringsKt.equals("true", string2, true)) {
			callback.invoke(this.origin, true, false);
		} else {
			callback.invoke(origin, false, false);
		}
	}
}
