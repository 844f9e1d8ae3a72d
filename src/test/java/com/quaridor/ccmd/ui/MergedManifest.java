/*
 * Makes a Robolectric app look like one installed with its libraries' merged manifests, for tests
 * that set up the map. apply must run after the activity exists and before anything reads the Play
 * services version or asks Picasso for its context.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.quaridor.rocketrewards.R;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Adds what the libraries' manifests give the app on a device: the Play services version
 * meta-data (play-services-basement's manifest, which this build does not merge; read once and
 * cached by the library) and the start of Picasso's context provider (Robolectric only makes
 * providers when they are first queried).
 */
final class MergedManifest {
    static void apply(Context context) throws Exception {
        ApplicationInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The meta-data bundle can be null when the manifest declares none, so one is created
        // before writing to it.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // The version comes from the library's own integer resource, so it matches what the
        // library compares it against.
        info.metaData.putInt("com.google.android.gms.version", context.getResources().getInteger(R.integer.google_play_services_version));
        // The library class and field are looked up by name, made accessible, and set to false.
        // The null target is used because the field is static.
        java.lang.reflect.Field read = Class.forName("com.google.android.gms.common.internal.zzah").getDeclaredField("zzb");
        read.setAccessible(true);
        read.set(null, false);
        // Creating the provider now runs its startup immediately instead of waiting for a first
        // query.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }
}
