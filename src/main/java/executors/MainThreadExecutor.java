/*
 * Executor that posts every task to a main-looper Handler, so tasks run later on the main thread.
 */
package executors;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public enum MainThreadExecutor implements Executor {
  INSTANCE;

  private final static Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void execute(Runnable command) {
    mainHandler.post(command);
  }
}
