/*
 * Starts a coroutine by intercepting it with its dispatcher and resuming it with Unit. If anything
 * throws during that start, the completion continuation is resumed with a failure and the
 * throwable is rethrown to the caller without a checked declaration. startCoroutineCatching starts
 * a coroutine that already exists, while startCoroutineWith first creates one from a suspending
 * lambda, its receiver and the completion.
 */
package coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStarter {
   /**
    * Never returns normally: the failure resume is followed by throwing the exception, and the
    * catch sends that throw, or one raised by resumeWith itself, through sneakyThrow.
    */
   private static final void resumeWithException(Continuation continuation, Throwable exception) {
      try {
         Result.Companion companion = Result.Companion;
         continuation.resumeWith(ResultKt.createFailure(exception));
         throw exception;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static final void startCoroutineCatching(Continuation coroutine, Continuation continuation) {
      try {
         // resumeCancellableWith dispatches through the intercepted continuation, so the body may
         // run later on the dispatcher's thread rather than inside this call.
         Continuation intercepted = IntrinsicsKt.intercepted(coroutine);
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
      } catch (Throwable e) {
         resumeWithException(continuation, e);
      }

   }

   public static final void startCoroutineWith(Function2 block, Object receiver, Continuation continuation, Function1 onCancellation) {
      try {
         // The lambda's completion is the same continuation that receives the failure if creation
         // or dispatch throws.
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, continuation));
         Result.Companion companion = Result.Companion;
         // kotlinx-coroutines 1.10 takes no onCancellation here, so it is not passed on.
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
      } catch (Throwable e) {
         resumeWithException(continuation, e);
      }

   }

   // Default-argument variant: bit 2 of the mask leaves onCancellation unset.
   public static void startCoroutineWith$default(Function2 block, Object receiver, Continuation continuation, Function1 onCancellation, int mask, Object marker) {
      startCoroutineWith(block, receiver, continuation, (mask & 4) != 0 ? null : onCancellation);
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so nothing is checked and the throwable leaves as it
      // is; the RuntimeException return type lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
