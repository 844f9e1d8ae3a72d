/*
 * Immutable value holding a required crashlyticsInstallId plus an optional installation id and
 * auth token, all exposed through the InstallIdsBase getters. equals accepts any InstallIdsBase
 * and compares it through its getters, not only instances of this class. hashCode mixes the same
 * three fields, so objects that are equal also hash alike.
 */
package app.diagnostics;

final class InstallIds extends InstallIdsBase {
    private final String crashlyticsInstallId;
    private final String firebaseAuthToken;
    private final String firebaseInstallationId;

    /**
     * Only the first argument is checked. A null there throws NullPointerException before any
     * field is set, while the other two may be null.
     */
    InstallIds(String str, String str2, String str3) {
        if (str != null) {
            this.crashlyticsInstallId = str;
            this.firebaseInstallationId = str2;
            this.firebaseAuthToken = str3;
            return;
        }
        throw new NullPointerException("Null crashlyticsInstallId");
    }

    @Override
    public String getCrashlyticsInstallId() {
        return this.crashlyticsInstallId;
    }

    @Override
    public String getFirebaseAuthToken() {
        return this.firebaseAuthToken;
    }

    @Override
    public String getFirebaseInstallationId() {
        return this.firebaseInstallationId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof InstallIdsBase) {
            InstallIdsBase installIdsBase = (InstallIdsBase) obj;
            // crashlyticsInstallId cannot be null after construction, so it is compared directly;
            // the two optional fields below need null-aware checks.
            if (!this.crashlyticsInstallId.equals(installIdsBase.getCrashlyticsInstallId())) {
                return false;
            }
            String str = this.firebaseInstallationId;
            if (str == null) {
                if (installIdsBase.getFirebaseInstallationId() != null) {
                    return false;
                }
            } else if (!str.equals(installIdsBase.getFirebaseInstallationId())) {
                return false;
            }
            String str2 = this.firebaseAuthToken;
            if (str2 == null) {
                if (installIdsBase.getFirebaseAuthToken() != null) {
                    return false;
                }
            } else if (!str2.equals(installIdsBase.getFirebaseAuthToken())) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step XORs in a field's hash and multiplies by 1000003, with a null field
        // contributing 0. As a result, any two objects that equals accepts produce the same value.
        int hashCode = (this.crashlyticsInstallId.hashCode() ^ 1000003) * 1000003;
        String str = this.firebaseInstallationId;
        int hashCode2 = (hashCode ^ (str == null ? 0 : str.hashCode())) * 1000003;
        String str2 = this.firebaseAuthToken;
        return hashCode2 ^ (str2 != null ? str2.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "InstallIds{crashlyticsInstallId=" + this.crashlyticsInstallId + ", firebaseInstallationId=" + this.firebaseInstallationId + ", firebaseAuthenticationToken=" + this.firebaseAuthToken + "}";
    }
}
