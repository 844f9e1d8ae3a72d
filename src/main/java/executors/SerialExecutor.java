/*
 * Wraps each command so that finishing it polls the next one from the queue. active is the task
 * currently handed to the delegate, and null means the chain is idle; both methods lock the
 * instance so the queue and active change together.
 */
package executors;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Hands the tasks to the delegate executor one at a time, each after the one before has finished,
 * in the order they came.
 */
final class SerialExecutor implements Executor {
  private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
  private final Executor executor;
  private Runnable active;

  SerialExecutor(Executor executor) {
    this.executor = executor;
  }

  @Override
  public synchronized void execute(Runnable command) {
    tasks.offer(() -> {
      try {
        command.run();
      } finally {
        // In finally, so a command that throws still starts the next one.
        scheduleNext();
      }
    });
    // Only an idle executor starts the chain; otherwise the running task's finally picks this one
    // up.
    if (active == null) {
      scheduleNext();
    }
  }

  private synchronized void scheduleNext() {
    active = tasks.poll();
    if (active != null) {
      executor.execute(active);
    }
  }
}
