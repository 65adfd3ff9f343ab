package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests off the calling thread. The pool grows as needed, because some tasks run
 * here and then wait on a request they submitted here too.
 */
public class RequestDispatcher
{
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Queues the task (usually a FutureTask the caller waits on) and returns at once.
     */
    public static void submit(Runnable task)
    {
        executor.execute(task);
    }
}
