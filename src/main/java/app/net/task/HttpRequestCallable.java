/*
 * Performs one blocking POST with the shared OkHttp client and returns the raw response. An
 * Authorization header is added only when a non-empty value was given. Callers wrap it in a
 * `FutureTask` run by `RequestDispatcher`, so an `IOException` from `call` reaches the waiting
 * thread as `ExecutionException`.
 */
package app.net.task;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRequestCallable implements Callable<Response>
{

    public RequestBody body;
    public HttpUrl url;
    public String authorization;

    public HttpRequestCallable(RequestBody body, HttpUrl url, String authorization)
    {
        this.body = body;
        this.url = url;
        this.authorization = authorization;
    }


    @Override
    public Response call() throws IOException
    {
        // The first call creates the shared holder; later calls reuse its client and connection
        // pool.
        if (HttpClientHolder.instance == null)
        {
            HttpClientHolder.instance = new HttpClientHolder();
        }

        final OkHttpClient client = HttpClientHolder.instance.client;

        // Sets the `java.util.logging` level of the logger named after `OkHttpClient` on every
        // call.
        Logger logger = Logger.getLogger(OkHttpClient.class.getName());
        logger.setLevel(Level.FINE);


        Request request;

        // A null or empty authorization value sends the request without the header.
        if (authorization != null && !authorization.isEmpty())
        {
            Request.Builder builder = new Request.Builder();
            // validate and add the Authorization header
            builder.header("Authorization", authorization);
            builder.url(url);
            builder.method("POST", body);
            request = builder.build();
        }
        else
        {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.method("POST", body);
            request = builder.build();
        }

        final okhttp3.Call call = client.newCall(request);
        // `execute` blocks until the response arrives. Non-2xx codes still return normally, and
        // the caller must close the response.
        final Response response = call.execute();

        return response;
    }
}
