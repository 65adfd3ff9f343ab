package app.net.task;

import g.d0;
import g.e0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds the shared HTTP client, limited to HTTP/1.1 with 10000 ms timeouts and its own connection
 * pool.
 */
public class HttpClientHolder
{

    public static HttpClientHolder instance;

    public d0 client;

    public g.l connectionPool;

    public HttpClientHolder()
    {
        client = new d0(new d0.a_2());

        // Only the rebuilt client below uses this pool; the first client does not.
        connectionPool = new g.l(5, 10000, TimeUnit.MILLISECONDS);

        d0.a_2 builder = new d0.a_2(client);

        // restrict the client to HTTP/1.1
        List<e0> protocols = new ArrayList<e0>(Arrays.asList(e0.HTTP_1_1));
        // These checks always pass for the single HTTP/1.1 entry; they matter only if the list is
        // changed.
        if (!protocols.contains(e0.H2_PRIOR_KNOWLEDGE) && !protocols.contains(e0.HTTP_1_1))
        {
            throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocols);
        }
        if (protocols.contains(e0.H2_PRIOR_KNOWLEDGE) && protocols.size() > 1)
        {
            throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + protocols);
        }
        if (protocols.contains(e0.HTTP_1_0))
        {
            throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocols);
        }
        if (protocols.contains(null))
        {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocols.remove(e0.SPDY_3);
        if (!protocols.equals(builder.t_2))
        {
            builder.D = null;
        }
        builder.t_2 = Collections.unmodifiableList(protocols);

        // All three timeouts are 10000 ms.
        builder.y = g.o0.c_2.a("timeout", 10000L, TimeUnit.MILLISECONDS);
        builder.A = g.o0.c_2.a("timeout", 10000L, TimeUnit.MILLISECONDS);
        builder.z = g.o0.c_2.a("timeout", 10000L, TimeUnit.MILLISECONDS);
        builder.b = connectionPool;

        // Rebuilt from the builder so the settings above take effect; the first client only served
        // as its template.
        client = new d0(builder);
    }
}
