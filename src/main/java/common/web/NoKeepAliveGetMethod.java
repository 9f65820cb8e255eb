package common.web;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A {@link GetMethod} that will never reuse a connection from a pool.
 *
 * @see #shouldCloseConnection(HttpConnection)
 */
public class NoKeepAliveGetMethod extends GetMethod implements AutoCloseable {

    public NoKeepAliveGetMethod(String url) {
        super(url);
    }

    @Override
    protected boolean shouldCloseConnection(HttpConnection conn) {
        // Returning true closes the connection after every request, so the pool never reuses it.
        return true;
    }

    /**
     * Releases this method's connection.
     */
    @Override
    public void close() {
        // Lets the method be used in try-with-resources so its connection is always released.
        releaseConnection();
    }
}
