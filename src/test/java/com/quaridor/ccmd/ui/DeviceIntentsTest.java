/*
 * Checks that each device command, sent as JSON through ActionDispatcher to an activity opened by
 * AppHarness, starts the expected system screen or permission request. The run helper executes one
 * command, lets the harness settle, and then takes the next started activity from Robolectric's
 * shadow. Each assertion therefore sees only the intent of the command just run, or null when that
 * command started nothing. Each test opens its own harness on the device content file, and the
 * @Before hook first resets process-wide state so that singletons left by earlier tests do not
 * carry over.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class DeviceIntentsTest {
    @Before
    public void newProcess() throws Exception {
        // Runs before each test, so the harness a test opens always starts from a fresh process
        // state.
        start.FreshProcess.reset();
    }

    /**
     * Each test assigns this before it calls run, and run dereferences it, so calling run first
     * would throw.
     */
    private AppHarness h;

    private Intent run(String action) throws Exception {
        // The dispatcher receives null for its other arguments and for execute, so the command
        // comes only from the JSON.
        new ActionDispatcher(null, new JsonData(action), h.activity(), null).execute(null);
        // Settling lets posted work finish before the started intent is read.
        h.settle();
        // getNextStartedActivity removes the intent it returns, so a later call never sees an
        // earlier command's intent, and it returns null when nothing was started.
        return shadowOf(h.activity()).getNextStartedActivity();
    }

    @Test
    public void eachCommandStartsItsDeviceScreen() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/device.json"));
        assertEquals("https://example.com/x", run("{\"cmd\":\"OPENURL\",\"target\":\"https://example.com/x\"}").getDataString());
        // The target is URL-encoded into the geo query, so the spaces in the address become %20.
        assertEquals("geo:0,0?q=1%20Main%20St", run("{\"cmd\":\"OPENDIRECTIONS\",\"target\":\"1 Main St\"}").getDataString());
        Intent share = run("{\"cmd\":\"SHARE\",\"subject\":\"Hi\",\"message\":\"Try it\"}");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the share intent, so the message text sits on the inner intent under
        // EXTRA_TEXT and not on the chooser itself.
        assertEquals("Try it", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = run("{\"cmd\":\"SENDSUPPORTEMAIL\",\"target\":\"help@example.com\",\"subjectLine\":\"Help\",\"bodyHeader\":\"Body\"}");
        // The mailto URI carries no address, and the recipient travels as the first element of the
        // EXTRA_EMAIL array.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String pkg = h.activity().getPackageName();
        // The store and settings links are built from the app's own package name, which is why
        // these commands need no target.
        assertEquals("market://details?id=" + pkg, run("{\"cmd\":\"OPENAPPINSTORE\"}").getDataString());
        assertEquals("package:" + pkg, run("{\"cmd\":\"OPENOSSETTINGS\"}").getDataString());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, run("{\"cmd\":\"OPENDEVICELOCATIONSETTINGS\"}").getAction());
        assertEquals(pkg, run("{\"cmd\":\"OPENNOTIFICATIONSETTINGS\"}").getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // an empty target opens nothing
        assertNull(run("{\"cmd\":\"OPENURL\",\"target\":\"\"}"));
    }

    @Test
    public void dialPhoneAsksForTheCallPermissionThenCalls() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/device.json"));
        CcmdActivity a = h.activity();
        // Without the call permission, the first intent started is the permission request rather
        // than the call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", run("{\"cmd\":\"DIALPHONE\",\"target\":\"5551234\"}").getAction());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, req.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand with the permission's grant code, 0 meaning granted,
        // because the shadow does not call back on its own.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        h.settle();
        // The call intent is started only after the permission result has been handled and the
        // harness has settled.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }

    @Test
    public void openDeepLinkOpensOnlyAppSchemeLinks() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/device.json"));
        // A link in another scheme leaves the page unchanged, while the http link on localhost
        // below opens the Offers page, as the page texts show.
        run("{\"cmd\":\"OPENDEEPLINK\",\"target\":\"other://localhost/Offers\"}");
        assertEquals(false, AppHarness.texts(h.activity()).contains("Offers page"));
        run("{\"cmd\":\"OPENDEEPLINK\",\"target\":\"http://localhost/Offers\"}");
        assertEquals(true, AppHarness.texts(h.activity()).contains("Offers page"));
    }
}
