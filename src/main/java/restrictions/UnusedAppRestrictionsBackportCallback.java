/*
 * Declares a Binder interface with no methods of its own, identified by DESCRIPTOR, and turns a
 * raw IBinder into it. The '$' characters in the literal become dots when the class initializes.
 */
package restrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface UnusedAppRestrictionsBackportCallback extends IInterface {
    public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsBackportCallback {
        public static UnusedAppRestrictionsBackportCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // When this process has attached an implementation of DESCRIPTOR to the binder, that
            // object is returned itself; otherwise the binder is wrapped.
            IInterface iInterface = binder.queryLocalInterface(UnusedAppRestrictionsBackportCallback.DESCRIPTOR);
            if (iInterface != null && iInterface instanceof UnusedAppRestrictionsBackportCallback)
                return (UnusedAppRestrictionsBackportCallback)iInterface;
            return new Proxy(binder);
        }

        /**
         * Proxy only keeps the binder so asBinder can return it. The interface declares no calls,
         * so there is nothing to forward.
         */
        private static class Proxy implements UnusedAppRestrictionsBackportCallback {
            private IBinder binder;

            Proxy(IBinder remote) {
                this.binder = remote;
            }

            public IBinder asBinder() {
                return this.binder;
            }
        }
    }
}
