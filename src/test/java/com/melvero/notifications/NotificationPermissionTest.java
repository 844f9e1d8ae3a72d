/*
 * Checks the notification permission flow on a reset process. The prompt command requests
 * POST_NOTIFICATIONS, and a granted result completes the action and stores true in system data. A
 * later pause and resume picks up that notifications were switched off in the device settings and
 * stores false in two places.
 */
package com.melvero.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.action2.DataStore;
import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class NotificationPermissionTest {
    @Before
    public void newProcess() throws Exception {
        // Resets the process state before each test so that nothing from an earlier test is
        // already initialised.
        start.FreshProcess.reset();
    }

    @Test
    public void promptGrantsThenResumeSyncsASettingsChange() throws Exception {
        AppHarness h = AppHarness.open(new File("src/test/resources/content/device.json"));
        CcmdActivity a = h.activity();
        ActionDispatcher prompt = new ActionDispatcher(null, new JsonData("{\"cmd\":\"TriggerNotificationPermissionPrompt\"}"), a, null);
        prompt.execute(null);
        h.settle();
        // The last permission request carries the request code that the result delivered below
        // must echo back.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is granted in the shadow first and then the result is delivered; 0 is
        // PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        h.settle();
        assertEquals("success", prompt.getStatus());
        assertEquals("true", DataStore.getInstance().getSystemData().getString("notificationPermissionStatus", ""));
        // turned off in the device settings: the next resume records it
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // On resume the activity reads the enabled state again. That writes false to
        // notificationPermissionStatus in system data and to
        // isUserGrantedPermissionForNotification in NotificationData.
        h.controller.pause().resume();
        h.settle();
        assertEquals("false", DataStore.getInstance().getSystemData().getString("notificationPermissionStatus", ""));
        assertEquals("false", DataStore.getInstance().getData("NotificationData").getStringOrEmpty("isUserGrantedPermissionForNotification"));
    }
}
