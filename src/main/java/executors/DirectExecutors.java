/*
 * Executor factories: one runs each task at once on the calling thread, the other wraps a given
 * executor in SerialExecutor.
 */
package executors;

import java.util.concurrent.Executor;

public abstract class DirectExecutors {

  public static Executor directExecutor() {
    return InlineExecutor.INSTANCE;
  }

  public static Executor serialExecutorOf(Executor executor) {
    return new SerialExecutor(executor);
  }

  private enum InlineExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
      command.run();
    }
  }
}
