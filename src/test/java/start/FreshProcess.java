/*
 * Clears process-wide statics through reflection before each test's app starts, setting each named
 * field to null, so that no earlier test's activity, receivers or preferences carry over.
 * restartLocationModule is separate from reset because it can run only once the new activity
 * exists.
 */
package start;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvero.permissionlocation.PermissionLocationInit;
import com.melvero.permissionlocation.UserLocationHelper;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.lang.reflect.Field;

import app.action2.DataStore;

/**
 * Drops what an earlier test's application left in process-wide statics, as a new process would:
 * its activity's broadcast receivers (which would navigate that activity on the next content load),
 * the current activity the location module takes its context from, and the store's encrypted
 * preferences opened on the old application.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    /**
     * Clears the broadcast manager's singleton, the store's preferences and the activity's static
     * instance, so each is built afresh for the new application.
     */
    public static void reset() throws Exception {
        set(LocalBroadcastManager.class, null, "mInstance");
        set(DataStore.class, DataStore.getInstance(), "prefs");
        CcmdActivity.instance = null;
    }

    /**
     * Sets the location module up again, as its init does, once this application's activity
     * exists: an init that ran while an earlier test's activity was current holds that context.
     */
    public static void restartLocationModule() {
        // reset does not call this; the caller runs it after the new activity has been created.
        PermissionLocationInit.Companion.setLocationHelper(UserLocationHelper.invoke());
    }

    private static void set(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The owner is null for static fields and the store's instance for its prefs field, and
        // the value written is always null.
        field.set(owner, null);
    }
}
