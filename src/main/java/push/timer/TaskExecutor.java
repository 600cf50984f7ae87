/*
 * Runs submitted tasks one at a time on a single worker thread, reached through a lazily created
 * shared instance. Each queued task records the worker's thread id before it runs. That lets a
 * call made from inside a running task execute at once rather than wait behind it. Failures while
 * running or submitting a task are logged, never rethrown.
 */
package push.timer;

import app.log.VisitorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public final ExecutorService executor;
    /**
     * Stays 0 until the first queued task starts, and Java thread ids are positive, so every call
     * before then is queued.
     */
    public long threadId = 0;
    public static TaskExecutor instance;
    public final String tag = "NV-AH";

    public TaskExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }

        return instance;
    }

    public void execute(String identifier, Runnable task) {
        try {
            // Runs inline when already on the executor's thread, otherwise queues the task
            if (Thread.currentThread().getId() == threadId) task.run();
            else executor.submit(new Runnable() {
                @Override
                public void run() {
                    threadId = Thread.currentThread().getId();
                    try {
                        task.run();
                    } catch (Throwable t) {
                        t.getStackTrace();
                        VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, tag, "Executor service: Failed to complete the scheduled task :: " + identifier, 1);
                    }
                }
            });
        } catch (Throwable throwable) {
            VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, tag, "Failed to submit task to the executor service.", 1);
        }
    }
}
