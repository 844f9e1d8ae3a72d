/*
 * Holds a snapshot of client and package details. create reads the package name, installation id
 * and package info from the system, then passes them to the constructor along with the caller's
 * client name, client version, modules and app data.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppInfo {
    public final String clientName;
    public final String clientVersion;
    public final String installationId;
    public final List modules;
    public final String packageName;
    public final String versionCode;
    public final String versionName;
    public final AppData appData;

    public AppInfo(String str, String str2, List list, String str3, String str4, String str5, String str6, AppData appData2) {
        this.clientName = str;
        this.clientVersion = str2;
        this.modules = list;
        this.installationId = str3;
        this.packageName = str4;
        this.versionCode = str5;
        this.versionName = str6;
        this.appData = appData2;
    }

    /**
     * Throws NameNotFoundException when the package manager cannot resolve this app's own package
     * name.
     */
    public static AppInfo create(Context context, InstallationIdProvider installationIdProvider, String str, String str2, List list, AppData appData2) throws PackageManager.NameNotFoundException {
        String packageName2 = context.getPackageName();
        String currentId = installationIdProvider.getInstallationId();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName2, 0);
        String formatVersionCode = formatVersionCode(packageInfo);
        String str3 = packageInfo.versionName;
        // A package without a versionName is recorded as "0.0" rather than null, so versionName is
        // never null when built through create.
        if (str3 == null) {
            str3 = "0.0";
        }
        return new AppInfo(str, str2, list, currentId, packageName2, formatVersionCode, str3, appData2);
    }

    private static String formatVersionCode(PackageInfo packageInfo) {
        // getLongVersionCode carries the major version in its upper 32 bits; for example, major 1
        // with code 5 prints as 4294967301.
        return Long.toString(packageInfo.getLongVersionCode());
    }
}
