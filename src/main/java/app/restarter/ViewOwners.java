package app.restarter;

import app.util.Checks;

import android.view.View;

public abstract class ViewOwners {
    public static final void setOwner(View view, StateOwner owner) {
        Checks.checkNotNullParameter(view, "<this>");
        // A keyed tag, so the view's plain setTag value is left untouched.
        view.setTag(ResourceIds.savedStateTagKey, owner);
    }
}
