package app.net.task;

import android.os.Handler;

import app.executor.RequestDispatcher;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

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
    public WeakReference<RequestBody> requestRef;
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
    public ServerRequest(Handler handler, RequestBody request, String url, String data) {
        this.handlerRef = new WeakReference<>(handler);
        this.requestRef = new WeakReference<>(request);
        this.urlRef = new WeakReference<>(url);
        this.dataRef = new WeakReference<>(data);
    }

    /**
     * Blocks the calling thread until the dispatched task finishes. Exceptions from the callable
     * arrive wrapped in ExecutionException.
     */
    public Response sendRequest() throws InterruptedException, ExecutionException {

        // RegistrationRequest passes null data.
        HttpRequestCallable httpRequestCallable = new HttpRequestCallable(requestRef.get(),HttpUrl.get(urlRef.get()),dataRef.get());
        FutureTask futureTask = new FutureTask(httpRequestCallable);
        RequestDispatcher.submit(futureTask);
        Response response = (Response) futureTask.get();
        return response;
    }
}
