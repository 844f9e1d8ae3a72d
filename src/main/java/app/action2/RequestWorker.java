/*
 * Runs one configured request action on its own thread against a private copy of the shared data.
 * It registers the copy's store key in a set shared with the starting thread and always counts
 * down the latch so the waiting thread can continue.
 */
package app.action2;

import com.quaridor.ccmd.ui.ActionDispatcher;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

public final class RequestWorker extends Thread {

   final HashSet set;
   final JsonData data;
   final JsonData item;
   final CountDownLatch latch;
   final String requestName;

   RequestWorker(String requestName, HashSet set, JsonData data, JsonData item, CountDownLatch latch) {
      this.requestName = requestName;
      this.set = set;
      this.data = data;
      this.item = item;
      this.latch = latch;
   }

   @Override
   public void run() {
      try {
         // The request name plus nanoTime separates this worker's copy from the others'.
         String backupDataKey = requestName +System.nanoTime();
         // the set is shared by all workers of one request
         synchronized (set) {
            set.add(backupDataKey);
         }
         DataStore.getInstance().putCacheOnly(backupDataKey, data.copy());
         ActionDispatcher action = new ActionDispatcher(null, item, null, null);
         // dmTempDataKey points the action at this worker's copy.
         action.getActionData().putString("dmTempDataKey", backupDataKey);
         action.execute(null);
      } catch (Exception e) {
         // an InterruptedException can arrive here without being declared
         if (!(e instanceof InterruptedException)) {
            throw e;
         }
         e.printStackTrace();
      } finally {
         latch.countDown();
      }

   }
}
