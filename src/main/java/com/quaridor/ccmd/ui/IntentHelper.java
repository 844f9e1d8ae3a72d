/*
 * Wraps each device action in an Intent and starts it from the activity in CcmdActivity.instance.
 * Every public method ends in start, which holds the single try/catch, so a missing activity, an
 * unhandled intent or a denied permission all come back as false instead of throwing. The argument
 * checks before it only turn empty input into false. The singleton holds no state, so calls may
 * come in any order.
 */
package com.quaridor.ccmd.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Starts the device intents of the action commands (settings screens, store, browser, maps, share,
 * e-mail, phone) from the current CcmdActivity. Each call returns whether an activity was started.
 */
public final class IntentHelper {

    private static final IntentHelper instance = new IntentHelper();

    private IntentHelper() {
    }

    public static IntentHelper getInstance() {
        return instance;
    }

    public static String getAppLabel(Context context) {
        // Reads the label from the manifest's application entry and converts it to a String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public boolean openLocationSettings() {
        return start(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public boolean openNotificationSettings() {
        CcmdActivity activity = CcmdActivity.instance;
        if (activity == null) {
            return false;
        }
        // Before Android O the app notification settings action does not exist, so the general app
        // details screen is shown instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return openAppSettings();
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package extra tells the notification screen which app to show.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        return start(intent);
    }

    public boolean openAppSettings() {
        CcmdActivity activity = CcmdActivity.instance;
        if (activity == null) {
            return false;
        }
        // The package: URI selects this app's own details page.
        return start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * Opens the app's store page, in the store app when there is one, else in the browser.
     */
    public boolean openAppInStore() {
        CcmdActivity activity = CcmdActivity.instance;
        if (activity == null) {
            return false;
        }
        String packageName = activity.getPackageName();
        // The market: scheme fails when no store app is installed, which start reports as false,
        // so the https page is tried next; || skips it when the first start succeeds.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                || openUrl("https://play.google.com/store/apps/details?id=" + packageName);
    }

    public boolean openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows the destination (an address or "lat,long") in a maps app.
     */
    public boolean openNavigation(String destination) {
        if (TextUtils.isEmpty(destination)) {
            return false;
        }
        // geo:0,0 with a q parameter asks the maps app to search; Uri.encode escapes the text,
        // e.g. "52.1,4.3" becomes geo:0,0?q=52.1%2C4.3.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(destination))));
    }

    public boolean shareText(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks the user for a target every time and is titled with the subject.
        return start(Intent.createChooser(intent, subject));
    }

    public boolean sendSupportEmail(String address, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: limits the choice to e-mail apps; the address goes in
        // as an array because EXTRA_EMAIL takes one.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (!TextUtils.isEmpty(address)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return start(intent);
    }

    /**
     * Needs the CALL_PHONE permission, which the caller requests first.
     */
    public boolean callPhone(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Uri.fromParts escapes the number; a missing call permission raises SecurityException,
        // which start turns into false.
        return start(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
    }

    private boolean start(Intent intent) {
        CcmdActivity activity = CcmdActivity.instance;
        if (activity == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
