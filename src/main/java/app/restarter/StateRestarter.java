/*
 * Wraps a fresh SavedStateRegistry for one SavedStateRegistryOwner and drives it through attach,
 * restore and save. Instances come from the static Factory through create. performAttach must run
 * while the owner's lifecycle is still INITIALIZED. performRestore attaches on demand and must run
 * before STARTED. saveState writes the registry into an outgoing Bundle. The attached field is the
 * state these calls share, and it keeps performRestore from attaching a second time.
 */
package app.restarter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

public final class StateRestarter {
    /**
     * Set only after a successful attach. performRestore checks it to skip a second attach, which
     * would throw once the lifecycle has left INITIALIZED.
     */
    private boolean attached;
    private final SavedStateRegistryOwner owner;
    private final SavedStateRegistry registryController;

    public static final StateRestarter.Factory FACTORY;

    /**
     * The marker argument is ignored; this public overload lets Factory reach the private
     * constructor.
     */
    public StateRestarter(SavedStateRegistryOwner owner, DefaultConstructorMarker marker) {
        this(owner);
    }

    private StateRestarter(SavedStateRegistryOwner owner) {
        super();
        this.owner = owner;
        this.registryController = new SavedStateRegistry();
    }

    public static final StateRestarter create(SavedStateRegistryOwner owner) {
        return StateRestarter.FACTORY.create(owner);
    }

    public final SavedStateRegistry getController() {
        return this.registryController;
    }

    /**
     * Succeeds only while lifecycle.getCurrentState() is INITIALIZED and throws otherwise. Adds a Recreator
     * observer, then hands the lifecycle to the controller.
     */
    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        if(lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {

        }
        else {
            lifecycle.addObserver(new Recreator(this.owner));
            this.registryController.performAttach$savedstate_release(lifecycle);
            this.attached = true;
            return;
        }

        throw new IllegalStateException("Restarter must be created only during owner\'s initialization stage".toString());
    }

    /**
     * If nothing has attached yet, the lifecycle must still be INITIALIZED, or the lazy
     * performAttach call throws first. Restore itself is rejected from STARTED upward, and
     * savedState goes to the registry unchecked.
     */
    public final void performRestore(Bundle savedState) {
        if(!this.attached) {
            this.performAttach();
        }

        Lifecycle lifecycle = this.owner.getLifecycle();
        if(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {

        }
        else {
            this.registryController.performRestore$savedstate_release(savedState);
            return;
        }

        throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.getCurrentState()).toString());
    }

    /**
     * Works in any lifecycle state; only outBundle is checked for null.
     */
    public final void saveState(Bundle outBundle) {
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        this.registryController.performSave(outBundle);
    }

    static {
        FACTORY = new StateRestarter.Factory(null);
    }

    public static final class Factory {
        private Factory() {
            super();
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final StateRestarter create(SavedStateRegistryOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            return new StateRestarter(owner, null);
        }
    }

}
