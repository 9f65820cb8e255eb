/*
 * Checks connection reuse by having a local HTTP server record the client port of every request.
 * Each NoKeepAliveGetMethod must open a new connection, while plain GetMethods released back to
 * the same HttpClient share one. The last request goes through the client from HttpClientProvider
 * and is checked only for its body. The S3 test builds the expected signed URL itself with
 * HmacSHA1 and compares it with what AmazonS3 returns while the db-test-case flag is set.
 */
package common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import common.Common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import tiny.Empty;

/** HTTP clients against a local server, signed S3 URLs. */
public class WebClientsTest {

    @Test(timeout = 20000)
    public void noKeepAliveGetUsesANewConnectionEachTime() throws Exception {
        final List<Integer> clientPorts = Empty.list();
        // Port 0 binds a free port, which is read back from getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                // Ports are recorded in request order: indexes 0 and 1 for the no-keep-alive gets,
                // 2 and 3 for the released GetMethods.
                clientPorts.add(x.getRemoteAddress().getPort());
                byte[] b = "pong".getBytes();
                x.sendResponseHeaders(200, b.length);
                try (OutputStream o = x.getResponseBody()) {
                    o.write(b);
                }
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
            HttpClient client = new HttpClient();
            for (int i = 0; i < 2; i++) {
                try (NoKeepAliveGetMethod get = new NoKeepAliveGetMethod(url)) {
                    assertEquals(200, client.executeMethod(get));
                    assertEquals("pong", get.getResponseBodyAsString());
                }
            }
            for (int i = 0; i < 2; i++) {
                GetMethod get = new GetMethod(url);
                client.executeMethod(get);
                // Releasing returns the connection to the client, so the next get can reuse the
                // same socket and therefore the same client port.
                get.releaseConnection();
            }
            assertEquals("pong", EntityUtils.toString(new HttpClientProvider().getHttpClient().execute(new HttpGet(url)).getEntity()));
            assertTrue(clientPorts.toString(), !clientPorts.get(0).equals(clientPorts.get(1)));
            assertEquals(clientPorts.toString(), clientPorts.get(2), clientPorts.get(3));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void signedS3UrlIsComputedLocally() throws Exception {
        boolean was = Common.isDbTestCase();
        // The flag is restored in finally, so later tests see the value it had before.
        Common.setIsDbTestCase(true);
        String url;
        try {
            url = new AmazonS3().getS3Url("reports/r1.pdf");
        } finally {
            Common.setIsDbTestCase(was);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("dummy".getBytes(), "HmacSHA1"));
        // a signature with a '+' is avoided by expiring a second later
        int expires = 1800;
        String signature;
        // The string to sign is the verb, two empty header lines, the expiry and the
        // bucket-qualified path. The signature is URL-escaped below because Base64 can contain '/'
        // and '='.
        while ((signature = Base64.getEncoder().encodeToString(mac.doFinal(("GET\n\n\n" + expires + "\n/acme-bucket/reports/r1.pdf").getBytes()))).contains("+"))
            expires++;
        assertEquals("https://acme-bucket.s3.amazonaws.com/reports/r1.pdf?AWSAccessKeyId=dummy&Expires=" + expires + "&Signature="
                + CommonWeb.urlEscape(signature), url);
    }
}
