/*
 * Abstract accessors for three install-related ids, each supplied by a subclass.
 */
package app.diagnostics;

/**
 * The three install ids; InstallIds is the value implementation.
 */
public abstract class InstallIdsBase {
    public abstract String getCrashlyticsInstallId();

    public abstract String getFirebaseAuthToken();

    public abstract String getFirebaseInstallationId();
}
