/*
 * Declares a Binder service with one call, registerCallback. The Stub receives incoming
 * transactions, checks and unpacks their data, and hands the resulting callback to the subclass's
 * registerCallback.
 */
package restrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UnusedAppRestrictionsBackportService extends IInterface {
    public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    void registerCallback(UnusedAppRestrictionsBackportCallback callback);

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsBackportService {
        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface(DESCRIPTOR) on this binder
            // return this object.
            attachInterface(this, UnusedAppRestrictionsBackportService.DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String str = UnusedAppRestrictionsBackportService.DESCRIPTOR;
            // For codes 1 through 16777215, the interface token the caller wrote is read and
            // checked first, so later reads start at the arguments. A mismatch makes
            // enforceInterface throw.
            if (code >= 1 && code <= 16777215)
                data.enforceInterface(str);
            // This code is answered with the descriptor string without checking a token.
            if (code == 1598968902) {
                reply.writeString(str);
                return true;
            }
            if (code == 1) {
                // A null binder in the parcel becomes a null callback through asInterface.
                registerCallback(UnusedAppRestrictionsBackportCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
