/*
 * Drives the location actions through ActionDispatcher against Robolectric's LocationManager, with
 * a fixed last fix on the GPS and network providers. Permission prompts are answered by granting
 * the requested permissions and calling onRequestPermissionsResult directly, after which the main
 * looper is advanced past the fused client's timeout so the device fallback can deliver the fix.
 * Each test starts from FreshProcess.reset and restarts the location module after opening the
 * content, and results are read from the CurrentLocation store and the system data.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import app.action2.DataStore;
import app.action2.JsonData;
import start.AppHarness;
import start.FreshProcess;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CapturingJobScheduler.class, PlayServicesPresent.class})
public class LocationTest {
    // Set by each test when it opens its content; the helpers below use it.
    private AppHarness h;

    @Before
    public void newProcess() throws Exception {
        // Clears process-wide state before every test, so stored locations and permission results
        // do not carry over.
        FreshProcess.reset();
    }

    private ActionDispatcher run(String action) throws Exception {
        ActionDispatcher d = new ActionDispatcher(null, new JsonData(action), h.activity(), null);
        d.execute(null);
        h.settle();
        return d;
    }

    /** The device's last fix on both providers. */
    private void deviceAt(double lat, double lng) {
        // Sets the same fix on both providers, so whichever provider the app asks returns these
        // coordinates. Location must be enabled both globally and per provider.
        LocationManager lm = (LocationManager) h.activity().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLocationEnabled(true);
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(p, true);
            shadowOf(lm).setLastKnownLocation(p, fix);
        }
    }

    /** The user allows the last request; the fix arrives (fused client first, device fallback after its timeout). */
    private String[] allow() throws Exception {
        CcmdActivity a = h.activity();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        h.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        return req.requestedPermissions;
    }

    // Returns null when nothing is stored; otherwise returns "lat,lng" as the stored strings, for
    // example "40.5,-74.25".
    private static String current() {
        JsonData loc = DataStore.getInstance().getData("CurrentLocation");
        return loc == null ? null : loc.getStringOrEmpty("latitude") + "," + loc.getStringOrEmpty("longitude");
    }

    @Test
    public void promptThenUpdateLocation() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/device.json"));
        // Restarts the location module after the content is open, so it starts in the fresh
        // process with the harness ready.
        FreshProcess.restartLocationModule();
        deviceAt(40.5, -74.25);
        ActionDispatcher prompt = run("{\"cmd\":\"TRIGGERLOCATIONPERMISSIONPROMPT\",\"type\":\"Allow\"}");
        // The prompt stays waiting until the permission result arrives.
        assertEquals("waiting", prompt.getStatus());
        // With the Allow type, the prompt asks for coarse location first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, allow()[0]);
        assertEquals("success", prompt.getStatus());
        assertEquals("true", DataStore.getInstance().getSystemData().getStringOrEmpty("locationPermissionStatus"));
        assertEquals("40.5,-74.25", current());
        // once the stored location is cleared, UPDATELOCATION fetches the device's new one (a stored
        // one is not checked to stay: the location module's own updates may replace it at any time)
        deviceAt(41.0, -73.0);
        // Storing null removes the old location, so UPDATELOCATION must fetch the new fix.
        DataStore.getInstance().put("CurrentLocation", null, "no");
        run("{\"cmd\":\"UPDATELOCATION\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("41.0,-73.0", current());
    }

    @Test
    public void precisePromptAsksForFineLocation() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/device.json"));
        FreshProcess.restartLocationModule();
        deviceAt(20.0, 20.0);
        // Coarse location is already granted, so the precise prompt requests only fine location.
        shadowOf(h.activity().getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActionDispatcher prompt = run("{\"cmd\":\"TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT\"}");
        assertEquals("waiting", prompt.getStatus());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, allow()[0]);
        assertEquals("success", prompt.getStatus());
        // After fine location is granted, the system data records the accuracy as precise.
        assertEquals("precise", DataStore.getInstance().getSystemData().getStringOrEmpty("locationAccuracy"));
    }

    @Test
    public void dataLoadWaitsForTheLocation() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/device.json"));
        FreshProcess.restartLocationModule();
        deviceAt(10.0, 10.0);
        shadowOf(h.activity().getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DataStore.getInstance().put("CurrentLocation", null, "no");
        // With locationRequired and no stored location, the load is parked rather than run, so
        // nothing is logged under CoreLocationManager yet.
        run("{\"cmd\":\"GETLOCATIONS\",\"locationRequired\":true}");
        assertTrue(ShadowLog.getLogsForTag("CoreLocationManager").isEmpty());
        run("{\"cmd\":\"UPDATELOCATION\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // the parked load runs again once the location is stored, and the wait flag is cleared
        assertTrue(ShadowLog.getLogsForTag("CoreLocationManager").get(0).msg.startsWith("LocationWaitTask {\"cmd\":\"GETLOCATIONS\""));
        assertEquals(false, DataStore.getInstance().getSystemData().getBoolean("SHOULD_UPDATE_CURRENT_LOCATION"));
    }
}
