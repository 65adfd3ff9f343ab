/*
 * Holds one shared OkHttpClient, restricted to HTTP/1.1, with 10-second connect, write and read
 * timeouts. Its connection pool keeps up to 5 idle connections for 10 seconds. The static instance
 * is created lazily by `HttpRequestCallable`.
 */
package app.net.task;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientHolder
{

    public static HttpClientHolder instance;

    public OkHttpClient client;

    public ConnectionPool connectionPool;

    public HttpClientHolder()
    {
        // This default client only serves as the base for `newBuilder`; the configured client
        // replaces it below.
        client = new OkHttpClient();

        // Up to 5 idle connections are kept, each evicted after 10000 ms unused.
        connectionPool = new ConnectionPool(5, 10000, TimeUnit.MILLISECONDS);

        OkHttpClient.Builder builder = client.newBuilder();

        // restrict the client to HTTP/1.1
        List<Protocol> protocols = new ArrayList<Protocol>(Arrays.asList(Protocol.HTTP_1_1));
        builder.protocols(Collections.unmodifiableList(protocols));

        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.connectionPool(connectionPool);

        client = builder.build();
    }
}
