/*
 * Declares a lock held on behalf of an optional owner object: lock takes a Continuation and
 * returns an Object, unlock releases it, and isLocked reports the current state.
 */
package sync;

import kotlin.coroutines.Continuation;

public interface Mutex {
   void unlock(Object owner);

   boolean isLocked();

   Object lock(Object owner, Continuation completion);

   abstract class DefaultImpls {
      // Calls unlock, passing a null owner when bit 0 of the mask is set.
      public static void unlock$default(Mutex mutex, Object owner, int mask, Object superMarker) {
         // A non-null marker is rejected with UnsupportedOperationException before the mutex is
         // touched, so only a null marker reaches unlock.
         if (superMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
         } else {
            if ((mask & 1) != 0) {
               owner = null;
            }
            mutex.unlock(owner);
         }
      }
   }
}
