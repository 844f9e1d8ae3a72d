/*
 * Helpers around Task objects. await blocks for a bounded time and maps the task's end state to a
 * result or an exception. awaitLatch waits on a latch across interrupts. callAsync runs a
 * Task-producing callable on an executor and forwards its outcome. whenEither and whenEitherOn
 * complete with whichever of two tasks finishes first. await's wake-up runs on a shared named
 * executor, so it does not depend on the waiting thread, even when that is the main thread.
 */
package app.diagnostics;

import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TaskUtils {

    private static final ExecutorService continuationExecutor = NamedExecutors.newNamedExecutor("awaitEvenIfOnMainThread task continuation executor");

    /**
     * The latch counts down however the task ends, so the wait stops early on success, failure or
     * cancel.
     */
    public static Object await(Task task) throws InterruptedException, TimeoutException {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        task.continueWith(continuationExecutor, new Continuation() {
            @Override
            public Object then(Task task3) {
                countDownLatch.countDown();
                return null;
            }
        });
        // The main thread waits at most 3 seconds and other threads at most 4. A timed-out wait is
        // not reported here; it shows up below as an incomplete task.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            countDownLatch.await(3L, TimeUnit.SECONDS);
        } else {
            countDownLatch.await(4L, TimeUnit.SECONDS);
        }
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        if (task.isComplete()) {
            throw new IllegalStateException(task.getException());
        }
        // This is reached when the task is still incomplete after the wait.
        throw new TimeoutException();
    }

    public static boolean awaitLatch(CountDownLatch countDownLatch, long timeout, TimeUnit timeUnit) {
        boolean interrupted = false;
        try {
            long nanos = timeUnit.toNanos(timeout);
            // A fixed deadline lets each retry after an interrupt wait only for the time left; for
            // example, a 10 s wait interrupted at 4 s retries with about 6 s.
            long nanoTime = System.nanoTime() + nanos;
            while (true) {
                try {
                    return countDownLatch.await(nanos, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                    nanos = nanoTime - System.nanoTime();
                }
            }
        } finally {
            // Interrupts are absorbed while waiting, and the thread's interrupt flag is set again
            // once, on the way out.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static Task callAsync(final Executor executor, final Callable callable) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ((Task) callable.call()).continueWith(executor, new Continuation() {
                        @Override
                        public Object then(Task task) {
                            if (task.isSuccessful()) {
                                taskCompletionSource.setResult(task.getResult());
                            } else if (task.getException() != null) {
                                taskCompletionSource.setException(task.getException());
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Exceptions from call() itself fail the returned task instead of escaping the
                    // executor thread. This includes a cast failure when the callable returns
                    // something that is not a Task.
                    taskCompletionSource.setException(e);
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    public static Task whenEither(Task task, Task task2) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        Continuation continuation = new Continuation() {
            @Override
            public Void then(Task task) {
                if (task.isSuccessful()) {
                    // trySet is needed because both tasks run this continuation: the first to
                    // finish sets the outcome, and the second call is ignored.
                    taskCompletionSource.trySetResult(task.getResult());
                } else if (task.getException() != null) {
                    taskCompletionSource.trySetException(task.getException());
                }
                return null;
            }
        };
        task.continueWith(continuation);
        task2.continueWith(continuation);
        return taskCompletionSource.getTask();
    }

    public static Task whenEitherOn(Executor executor, Task task, Task task2) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        Continuation continuation = new Continuation() {
            @Override
            public Void then(Task task) {
                if (task.isSuccessful()) {
                    taskCompletionSource.trySetResult(task.getResult());
                } else if (task.getException() != null) {
                    taskCompletionSource.trySetException(task.getException());
                }
                return null;
            }
        };
        // Works like whenEither, except that the continuations run on the given executor instead
        // of the main thread.
        task.continueWith(executor, continuation);
        task2.continueWith(executor, continuation);
        return taskCompletionSource.getTask();
    }
}
