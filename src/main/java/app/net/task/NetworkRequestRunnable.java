/*
 * Sends a POST through `RequestDispatcher`, waits for it, and reports only the HTTP status to a
 * `Handler` as a message holding a `StatusHolder`. The response body is read fully and discarded.
 * Failures are logged and send no message, so the handler hears nothing when a request fails.
 */
package app.net.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.executor.RequestDispatcher;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class NetworkRequestRunnable implements Runnable
{

    public static final String TAG = NetworkRequestRunnable.class.getSimpleName();
    public WeakReference<Handler> handler;
    public RequestBody body;
    public String url;
    public String authorization;


    /**
     * Only the handler is held weakly, so a closed screen is not kept alive by a pending request.
     */
    public NetworkRequestRunnable(Handler handler, RequestBody body, String url, String authorization)
    {
        this.handler = new WeakReference<Handler>(handler);
        this.body = body;
        this.url = url;
        this.authorization = authorization;
    }

    @Override
    public void run()
    {
        // The empty content string is not stored by `StatusHolder`; only the status code is
        // carried.
        StatusHolder content = new StatusHolder(0, "");
        Response response = null;
        // `HttpUrl.get` throws `IllegalArgumentException` for a malformed URL. That happens before
        // the try block, so the exception leaves `run`.
        Callable httpTask = new HttpRequestCallable(body, HttpUrl.get(url), authorization);
        FutureTask<Response> futureTask = new FutureTask<Response>(httpTask);
        RequestDispatcher.submit(futureTask);

        try
        {
            response = futureTask.get();
            if (null != response)
            {

                content.statusCode = response.code();
                // The body is read to its end and discarded; only the status code is reported.
                response.body().string();
                response.body().close();
                // 835: message code of a finished request; dropped once the handler is collected
                Handler target = handler.get();
                if (null != target)
                {
                    Message mssg = target.obtainMessage(835, content);
                    target.sendMessage(mssg);
                }

            }
        }
        catch (ExecutionException e)
        {
            Log.e(TAG, "HttpRunnableRequestTask run: ", e);

        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "HttpRunnableRequestTask run: ", e);

        }
        catch (IOException e)
        {
            Log.e(TAG, "HttpRunnableRequestTask run: ", e);

        }
        finally
        {
            // The body is closed even when no message was sent.
            if (response != null)
                response.body().close();
        }
    }
}
