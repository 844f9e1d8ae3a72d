/*
 * Holds three process-wide sets of registered, permission and onboarding modules; each getter
 * returns the live static set itself, so every caller reads and changes the same instance.
 */
package app.bridge;

import java.util.HashSet;

public abstract class ModuleRegistry {
    private static final HashSet registeredModules = new HashSet();
    private static final HashSet permissionModules = new HashSet();
    private static final HashSet onboardingModules = new HashSet();

    public static final HashSet getOnboardingModules() {
        return onboardingModules;
    }

    public static final HashSet getPermissionModules() {
        return permissionModules;
    }

    public static final HashSet getRegisteredModules() {
        return registeredModules;
    }
}
