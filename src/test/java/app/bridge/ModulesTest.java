/*
 * Starts the app on push.json, waits for the onboarding modules that the application loads in the
 * background, and checks which module classes ended up in ModuleRegistry and how many action
 * handlers ModuleLoader collected. It then sends TriggerNotificationPermissionPrompt through
 * ActionDispatcher and expects the notification module to request POST_NOTIFICATIONS.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.quaridor.ccmd.ui.ActionDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ModulesTest {
    /**
     * Collects the module class names in a TreeSet, so toString gives a sorted list that can be
     * compared as a fixed string. The registry list is copied first, so the loop runs over a
     * snapshot while the background loading may still add to it.
     */
    private static Set<String> loadedModules() {
        Set<String> names = new TreeSet<>();
        for (Object module : new ArrayList<Object>(ModuleRegistry.getOnboardingModules())) {
            names.add(module.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void modulesLoadAndTheirCommandsReachTheirHandlers() throws Exception {
        AppHarness h = AppHarness.open(new File("src/test/resources/content/push.json"));
        // The application loads the modules in the background: the five absent ones are skipped.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds. Each pass idles the app's loopers through AppHarness and
        // then sleeps briefly, giving the background loader time to run. If the deadline passes,
        // the assertion below reports what did load.
        while (loadedModules().size() < 3 && System.currentTimeMillis() < deadline) {
            AppHarness.idle();
            Thread.sleep(20);
        }
        assertEquals("[CommonInit, PermissionLocationInit, PermissionNotificationInit]", loadedModules().toString());
        // Only two action handlers are expected, although three modules load.
        assertEquals(2, ModuleLoader.Companion.getActionHandlers().size());

        // A null parent and null last argument are enough here; the action is built from JSON
        // only, with the activity as context.
        ActionDispatcher prompt = new ActionDispatcher(null, new JsonData("{\"cmd\":\"TriggerNotificationPermissionPrompt\"}"), h.activity(), null);
        prompt.execute(null);
        h.settle();
        assertEquals("success", prompt.getStatus());
        // The notification module's handler answered: it asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(h.activity()).getLastRequestedPermission().requestedPermissions[0]);
    }
}
