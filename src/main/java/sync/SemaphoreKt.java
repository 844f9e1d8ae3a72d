/*
 * Keeps a segment size, read once at class load from a system property with a default of 16, and a
 * single CANCELLED marker symbol shared by all callers.
 */
package sync;

import kotlinx.coroutines.internal.Symbol;

/**
 * The constants of kotlinx.coroutines' Semaphore.kt that SemaphoreSegment reads; they are private
 * there.
 */
final class SemaphoreKt {
   private static final int SEGMENT_SIZE = Integer.getInteger("kotlinx.coroutines.semaphore.segmentSize", 16);
   private static final Symbol CANCELLED = new Symbol("CANCELLED");

   private SemaphoreKt() {
   }

   static int segmentSize() {
      return SEGMENT_SIZE;
   }

   static Symbol getCancelled() {
      return CANCELLED;
   }
}
