package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background work off the UI thread, on threads of its own, so a task here may wait on a
 * request it gave to the RequestDispatcher.
 */
public class TaskRunner
{
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Queues the task and returns at once.
     */
    public static void run(Runnable task)
    {
        executor.execute(task);
    }
}
