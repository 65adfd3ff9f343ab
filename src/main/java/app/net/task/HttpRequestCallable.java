package app.net.task;

import g.d0;
import g.f0;
import g.i0;
import g.j0;
import g.y;
import g.z;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a POST to url with an optional Authorization header and returns the response, whose body
 * the caller must close.
 */
public class HttpRequestCallable implements Callable
{

    public WeakReference<i0> body;
    public WeakReference<z> url;
    public WeakReference<String> authorization;

    public HttpRequestCallable(i0 body, z url, String authorization)
    {
        // Only weak references are kept, so the caller must keep body, url and header reachable
        // until call runs, or they arrive as null.
        this.body = new WeakReference<i0>(body);
        this.url = new WeakReference<z>(url);
        this.authorization = new WeakReference<String>(authorization);
    }


    @Override
    public Object call()
    {
        if (HttpClientHolder.instance == null)
        {
            HttpClientHolder.instance = new HttpClientHolder();
        }

        // Every request shares the one client from HttpClientHolder, created on first use.
        final d0 client = HttpClientHolder.instance.client;

        Logger logger = Logger.getLogger(d0.class.getName());
        logger.setLevel(Level.FINE);


        f0 request;

        z connectionUrl = url.get();
        i0 body1 = body.get();
        String auth = authorization.get();

        // A null or empty header sends the request without Authorization.
        if (auth != null && !auth.isEmpty())
        {
            f0.a_2 builder = new f0.a_2();
            // validate and add the Authorization header
            y.a_2 headers = builder.c_4;
            y.c.a("Authorization");
            y.c.a(auth, "Authorization");
            headers.a("Authorization", auth);
            builder.a(connectionUrl);
            builder.a("POST", body1);
            request = builder.a();
        }
        else
        {
            f0.a_2 builder = new f0.a_2();
            builder.a(connectionUrl);
            builder.a("POST", body1);
            request = builder.a();
        }

        final g.o0.g.e_2 call = new g.o0.g.e_2(client, request, false);
        final j0 response = call.d();

        int statusCode = response.e;

        return response;
    }
}
