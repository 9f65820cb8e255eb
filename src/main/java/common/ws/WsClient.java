/*
 * Calls a remote service over HTTP. It POSTs the request object, written as UTF-8 XML with the
 * service's request markup, to the service URL with the service key appended as the query. The
 * reply is read as a WsEnvelope, which either yields the answer or rethrows the remote exception.
 * Failures are sorted into TemporaryFailure (I/O, or an HTML page instead of XML) and
 * PermanentlyBroken (bad URL or malformed XML).
 */
package common.ws;

import common.Common;
import common.web.CommonWeb;
import common.ws.cluster.NodeConfigBase;
import common.xml.XContext;
import common.xml.XMarkup;
import common.xml.XUnknownTagTypeException;
import common.xml.XWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;

import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

public class WsClient {
    /**
     * Timeouts are in milliseconds and can be overridden by the system properties
     * ws.timeout.connect and ws.timeout.read; the defaults are 2 and 10 minutes.
     */
    private static final int CONNECT_TIMEOUT = Integer.getInteger("ws.timeout.connect",
            (int) TimeUnit.MINUTES.toMillis(2));
    private static final int READ_TIMEOUT = Integer.getInteger("ws.timeout.read", (int) TimeUnit.MINUTES.toMillis(10));
    private static final Log LOG = Common.getLog();

    public static <Q, A, Z extends Exception> A post(URI up, ServiceDef<Q, A, Z> service, Q q, XContext context)
            throws TemporaryFailure, PermanentlyBroken, Z {
        try {
            return post(up.toURL(), service, q, context);
        } catch (MalformedURLException e) {
            throw new PermanentlyBroken(e);
        }
    }

    public static <Q, A, Z extends Exception> A post(URL up, ServiceDef<Q, A, Z> service, Q q, XContext context)
            throws TemporaryFailure, PermanentlyBroken, Z {
        if (up == null)
            throw new PermanentlyBroken("No URL specified for service: " + service.getName());
        if (up.toString().contains("?"))
            throw new PermanentlyBroken("URL " + up + " has a query part already");
        try {
            up = new URL(up + "?" + service.getKey());
        } catch (MalformedURLException e) {
            throw new PermanentlyBroken(e);
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) up.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", CommonWeb.ContentType.APPLICATION_XML.getContentType());
            conn.setRequestProperty("WsCallingServerName", new NodeConfigBase().getNodeName());
            // A compressed reply is handled below by uncompressedStream, using the
            // Content-Encoding header.
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            XWriter<Q> xw = service.getQmarkup().with(context).writer();
            // Closing the writer finishes the request body before the response is read. A
            // SAXException while writing is treated as permanent.
            try (PrintWriter os = Common.asPrintWriterUTF8(conn.getOutputStream())) {
                xw.write(q, os);
            } catch (SAXException e) {
                throw new PermanentlyBroken("XMLification failed", e);
            }

            WsEnvelope env;
            // The envelope markup includes the answer markup so a Success body can be parsed.
            XMarkup<WsEnvelope> envMark = WsEnvelope.wrappedMarkup(service.getAmarkup());
            try (Reader r = Common.asReaderUTF8(CommonWeb.uncompressedStream(conn.getContentEncoding(),
                    conn.getInputStream()))) {
                env = envMark.with(context).reader().readClose(r);
            } catch (SAXException e) {
                // An HTML root element usually means an error page from a proxy or server, so it
                // counts as temporary.
                Throwable ce = e.getCause();
                if (ce instanceof XUnknownTagTypeException) {
                    XUnknownTagTypeException ute = (XUnknownTagTypeException) ce;
                    if ("html".equalsIgnoreCase(ute.getType())) {
                        throw new TemporaryFailure("Got HTML from remote web server, assuming temporarily down", ute);
                    }
                }
                throw new PermanentlyBroken("Exception while talking to: " + up, e);
            }

            // The exception is logged at debug level and rethrown unchanged. The precise rethrow
            // keeps the declared TemporaryFailure, PermanentlyBroken and Z types.
            try {
                return env.unwrap(service);
            } catch (Throwable t) {
                LOG.debug("Exception thrown on remote while invoking " + service.getKey() + " at " + up, new RuntimeException(t.getMessage()));
                throw t;
            }
        } catch (IOException e) {
            throw new TemporaryFailure(up.toString(), e);
        } finally {
            // The connection is released on every path, including thrown exceptions.
            if (conn != null)
                conn.disconnect();
        }
    }
}
