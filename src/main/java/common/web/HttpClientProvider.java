package common.web;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * Provide the ability to make an {@link HttpClient}.
 */
public class HttpClientProvider {

    private final HttpClient client;

    public HttpClientProvider() {
        this(null);
    }

    public HttpClientProvider(HttpClient client) {
        this.client = client;
    }


    public HttpClient getHttpClient() {
        // A client passed to the constructor is returned as is; otherwise every call builds a new
        // client with its own connection pool.
        if (client != null) {
            return client;
        }

        // an HttpClient may be used to execute multiple requests
        // it must be released properly using shutdown()
        SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(schemeRegistry);
        // Allows at most 20 connections to one route and 50 across all routes.
        connManager.setDefaultMaxPerRoute(20);
        connManager.setMaxTotal(50);

        DefaultHttpClient result = new DefaultHttpClient(connManager);
        return result;
    }

}
