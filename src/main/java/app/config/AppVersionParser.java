/*
 * Turns a version string into an AppVersion and reads the installed app's version name from the
 * package manager. Neither method throws for a bad version or a missing package: each records the
 * exception to Crashlytics and returns null.
 */
package app.config;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quaridor.ccmd.application.CcmdApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import kotlin.text.StringsKt;

import java.util.List;

public abstract class AppVersionParser {

    /**
     * Only the part before the first '-' or '+' is parsed, so "2.5.1-beta" yields [2, 5, 1]. Two
     * zeros are appended and three items taken, so "2" becomes [2, 0, 0].
     */
    public static final AppVersion parseVersion(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        try {
            // Drop any suffix starting at '-' or '+'.
            int length = str.length();
            for (int index = 0; index < length; index++) {
                if (StringsKt.contains("-+", str.charAt(index), false)) {
                    str = str.substring(0, index);
                    Intrinsics.checkNotNullExpressionValue(str, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    break;
                }
            }
            String versionCore = str;

            // Numeric parts, padded with zeros and limited to three.
            Sequence numbers = StringsKt.splitToSequence(versionCore, new char[]{'.'}, false, 0);
            numbers = SequencesKt.map(numbers, StringToIntFunction.INSTANCE);
            numbers = SequencesKt.plus(numbers, SequencesKt.sequenceOf(new Integer[]{0, 0}));
            // The sequence is lazy, so parts after the third are never converted: "1.2.3.x" still
            // gives [1, 2, 3]. A non-numeric part among the first three throws while the list is
            // built, which leads to the null return.
            List take = SequencesKt.toList(SequencesKt.take(numbers, 3));

            return new AppVersion(take);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Null when the version name is absent, the package lookup fails, or parsing fails.
     */
    public static final AppVersion getCurrentAppVersion() {
        AppVersion appVersion = null;
        try {
            CcmdApplication.Companion companion = CcmdApplication.Companion;
            Context appContext = companion.getInstance();
            Intrinsics.checkNotNull(appContext);
            PackageManager packageManager = appContext.getPackageManager();
            String versionName = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionName;
            if (versionName != null) {
                appVersion = parseVersion(versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return appVersion;
    }
}
