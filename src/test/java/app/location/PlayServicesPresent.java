/*
 * A Robolectric shadow for GoogleApiAvailability whose availability check always returns
 * ConnectionResult.SUCCESS. LocationTest installs it through @Config, so the app takes its Play
 * services location path instead of reporting the services as missing.
 */
package app.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device with Play services installed, which the Robolectric device lacks. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
