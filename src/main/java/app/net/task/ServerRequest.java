package app.net.task;

import android.os.Handler;

import app.executor.RequestDispatcher;

import g.i0;
import g.j0;
import g.z;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Parameters are held weakly. The caller must keep them referenced until sendRequest runs, or
 * get() returns null.
 */
public abstract class ServerRequest {

    //Handler receiving the result
    public WeakReference<Handler> handlerRef;

    //Parameters
    public WeakReference<i0> requestRef;
    public WeakReference<String> urlRef;
    public WeakReference<String> dataRef;

    /**
     * Builds a request to the server
     *
     * @param handler receiving the result
     * @param request body to send
     * @param url to connect with
     * @param data passed with the request
     */
    public ServerRequest(Handler handler, i0 request, String url, String data) {
        this.handlerRef = new WeakReference<>(handler);
        this.requestRef = new WeakReference<>(request);
        this.urlRef = new WeakReference<>(url);
        this.dataRef = new WeakReference<>(data);
    }

    /**
     * Blocks the calling thread until the dispatched task finishes. Exceptions from the callable
     * arrive wrapped in ExecutionException.
     */
    public j0 sendRequest() throws InterruptedException, ExecutionException {

        // RegistrationRequest passes null data.
        HttpRequestCallable httpRequestCallable = new HttpRequestCallable(requestRef.get(),z.a(urlRef.get()),dataRef.get());
        FutureTask futureTask = new FutureTask(httpRequestCallable);
        RequestDispatcher.submit(futureTask);
        j0 response = (j0) futureTask.get();
        return response;
    }
}
