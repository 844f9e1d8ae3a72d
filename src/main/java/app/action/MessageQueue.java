/*
 * Keeps one static ConcurrentLinkedQueue of pending messages shared by all callers; enqueue
 * appends each message at its tail.
 */
package app.action;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MessageQueue {
   private static final Queue pending = new ConcurrentLinkedQueue();

   public static void enqueue(String message) {
      Queue queue = pending;
      if (Integer.parseInt("0") != 0) {
         queue = null;
      }

      // ConcurrentLinkedQueue rejects null elements, so a null message throws NullPointerException
      // here.
      queue.add(message);
   }
}
