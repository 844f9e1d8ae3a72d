/*
 * Builds a single-thread executor whose factory names every thread it makes and marks it as a
 * daemon thread.
 */
package app.diagnostics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single-thread executors whose daemon threads carry a given name.
 */
final class NamedExecutors {
    private NamedExecutors() {
    }

    static ExecutorService newNamedExecutor(String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon threads do not keep the JVM alive, and the one worker runs tasks in the order
            // they are submitted.
            thread.setDaemon(true);
            return thread;
        });
    }
}
