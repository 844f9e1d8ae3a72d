package app.restarter;

import app.util.Checks;
import app.util.DefaultConstructorMarker;

import android.os.Bundle;

import androidx.lifecycle.g_2;
import androidx.savedstate.Recreator;

/**
 * Connects one StateOwner's lifecycle to a saved-state controller. It must be attached before the
 * lifecycle reaches STARTED.
 */
public final class StateRestarter {
    private boolean attached;
    private final StateOwner owner;
    private final androidx.savedstate.a_2 registryController;

    public static final StateRestarter.Factory FACTORY;

    public StateRestarter(StateOwner owner, DefaultConstructorMarker marker) {
        this(owner);
    }

    private StateRestarter(StateOwner owner) {
        super();
        this.owner = owner;
        this.registryController = new androidx.savedstate.a_2();
    }

    public static final StateRestarter create(StateOwner owner) {
        return StateRestarter.FACTORY.create(owner);
    }

    public final androidx.savedstate.a_2 getController() {
        return this.registryController;
    }

    /**
     * Succeeds only while lifecycle.b() is INITIALIZED and throws otherwise. Adds a Recreator
     * observer, then hands the lifecycle to the controller.
     */
    public final void performAttach() {
        g_2 lifecycle = this.owner.getLifecycle();
        if(lifecycle.b() != g_2.b_2.INITIALIZED) {

        }
        else {
            lifecycle.a(new Recreator(this.owner));
            this.registryController.e(lifecycle);
            this.attached = true;
            return;
        }

        throw new IllegalStateException("Restarter must be created only during owner\'s initialization stage".toString());
    }

    /**
     * Attaches first if that has not happened yet, so performAttach's state rule applies here too.
     * Throws once the lifecycle check against STARTED passes.
     */
    public final void performRestore(Bundle savedState) {
        if(!this.attached) {
            this.performAttach();
        }

        g_2 lifecycle = this.owner.getLifecycle();
        if(lifecycle.b().b(g_2.b_2.STARTED)) {

        }
        else {
            this.registryController.f(savedState);
            return;
        }

        throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.b()).toString());
    }

    public final void saveState(Bundle outBundle) {
        Checks.checkNotNullParameter(outBundle, "outBundle");
        this.registryController.g(outBundle);
    }

    static {
        // One shared factory; create() rejects a null owner.
        FACTORY = new StateRestarter.Factory(null);
    }

    public static final class Factory {
        private Factory() {
            super();
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final StateRestarter create(StateOwner owner) {
            Checks.checkNotNullParameter(owner, "owner");
            return new StateRestarter(owner, null);
        }
    }

}
