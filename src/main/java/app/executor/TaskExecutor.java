package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the detection tasks. Every task gets a thread at once, because the detection thread waits
 * until all of its zone tasks have reported.
 */
public class TaskExecutor
{
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Queues the task and returns at once.
     */
    public static void submit(Runnable task)
    {
        executor.execute(task);
    }
}
