/*
 * A single-method interface, so a lambda can supply the id.
 */
package app.diagnostics;

/**
 * Supplies the installation id that AppInfo.create records.
 */
public interface InstallationIdProvider {
    String getInstallationId();
}
