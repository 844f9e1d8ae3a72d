/*
 * Sets the foreground flag on the application object when it is the app's own application class;
 * any other application context is left untouched, without error.
 */
package startup;

import android.content.Context;

import com.quaridor.ccmd.application.CcmdApplication;

/**
 * Marks the app as in the foreground each time its activity resumes.
 */
public final class AppStarter {
    private AppStarter() {
    }

    public static void start(Context context) {
        if (context.getApplicationContext() instanceof CcmdApplication) {
            ((CcmdApplication) context.getApplicationContext()).setForeground(true);
        }
    }
}
