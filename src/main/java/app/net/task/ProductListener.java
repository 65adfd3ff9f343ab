package app.net.task;

/**
 * Receives the status of the last product download once the whole batch has finished.
 */
public interface ProductListener
{
    void handleResponse(Integer status);
}
