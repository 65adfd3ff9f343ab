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
 * Only the handler is held weakly, so a closed screen is not kept alive by a pending request.
 */
public abstract class ServerRequest {

    //Handler receiving the result
    public WeakReference<Handler> handlerRef;

    //Parameters
    public RequestBody body;
    public String url;
    public String authorization;

    /**
     * Builds a request to the server
     *
     * @param handler receiving the result
     * @param request body to send
     * @param url to connect with
     * @param authorization header passed with the request
     */
    public ServerRequest(Handler handler, RequestBody request, String url, String authorization) {
        this.handlerRef = new WeakReference<>(handler);
        this.body = request;
        this.url = url;
        this.authorization = authorization;
    }

    /**
     * Blocks the calling thread until the dispatched task finishes. Exceptions from the callable
     * arrive wrapped in ExecutionException.
     */
    public Response sendRequest() throws InterruptedException, ExecutionException {

        // RegistrationRequest passes a null authorization.
        HttpRequestCallable httpRequestCallable = new HttpRequestCallable(body,HttpUrl.get(url),authorization);
        FutureTask<Response> futureTask = new FutureTask<>(httpRequestCallable);
        RequestDispatcher.submit(futureTask);
        return futureTask.get();
    }
}
