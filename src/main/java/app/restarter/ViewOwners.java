/*
 * Stores a saved-state owner on a view as a tag under the ResourceIds key; a later call replaces
 * the earlier owner.
 */
package app.restarter;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

public abstract class ViewOwners {
    public static final void setOwner(View view, SavedStateRegistryOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(ResourceIds.savedStateTagKey, owner);
    }
}
