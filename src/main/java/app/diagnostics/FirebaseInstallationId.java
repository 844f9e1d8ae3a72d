/*
 * Immutable value pair of an fid and an auth token, with equality, hashing and text all built from
 * both fields, either of which may be null.
 */
package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

public final class FirebaseInstallationId {
    private final String authToken;
    private final String fid;

    public FirebaseInstallationId(String str, String str2) {
        this.fid = str;
        this.authToken = str2;
    }

    public final String getAuthToken() {
        return this.authToken;
    }

    public final String getFid() {
        return this.fid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FirebaseInstallationId)) {
            return false;
        }
        FirebaseInstallationId firebaseInstallationId = (FirebaseInstallationId) obj;
        // Intrinsics.areEqual treats two nulls as equal, so two objects whose fields are both null
        // compare equal.
        return Intrinsics.areEqual(this.fid, firebaseInstallationId.fid) && Intrinsics.areEqual(this.authToken, firebaseInstallationId.authToken);
    }

    @Override
    public int hashCode() {
        String str = this.fid;
        int i = 0;
        // The hash is 31 times the fid's hash plus the token's hash, with null counting as 0; for
        // example, a null fid and a token hash of 7 give 7.
        int hashCode = (str == null ? 0 : str.hashCode()) * 31;
        String str2 = this.authToken;
        if (str2 != null) {
            i = str2.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        return "FirebaseInstallationId(fid=" + this.fid + ", authToken=" + this.authToken + ")";
    }
}
