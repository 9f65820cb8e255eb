/*
 * Embedded Jetty servlet host for tests. The constructor binds its socket connector right away, so
 * the port is fixed before the server is brought up. Tests reach it through the Case base class,
 * which registers a host as a fixture. CaseWithWebClient also supplies web clients.
 * SimpleXmlTestHost mounts one ServiceServlet at a random path. getThe looks up an instantiated
 * servlet by type among the registered servlet arguments.
 */
package common.ws;

import com.gargoylesoftware.htmlunit.WebClient;

import common.Common;
import common.web.CommonWeb;
import common.web.WebClientFixture;
import common.web.WebClientMultiFixture;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;

import tiny.test.Leaks;
import tiny.test.TestCaseWithFixtures;

public class TestHost extends ServletHost {
    private static final Log LOG = Common.getLog();

    public static class Case extends TestCaseWithFixtures {
        /**
         * Each test-case instance gets its own host, added as a fixture in the constructor below.
         */
        protected final TestHost th = new TestHost();

        public Case() {
            addFixture(th);
        }

        public URL url(String path) {
            return th.url(path);
        }
    }

    @Leaks(database = true, threads = { Leaks.LeakingThreadType.HTMLUNIT, Leaks.LeakingThreadType.PROXOOL })
    public static class CaseWithWebClient extends Case {
        // Every client from either getWebClient overload comes from this one multi-fixture.
        private final WebClientMultiFixture wcmf = new WebClientMultiFixture();

        public CaseWithWebClient() {
            addFixture(wcmf);
        }

        protected WebClient getWebClient() {
            return wcmf.newWebClient();
        }

        protected WebClient getWebClient(WebClientFixture.DeviceType dt, boolean js) {
            return wcmf.newWebClient(dt, js);
        }
    }

    public static class Test extends Case {
        /**
         * Path for TullServlet2, randomised per instance.
         */
        final String pth;

        /**
         * Same servlet mounted without a "foo" argument, so it answers with the default type.
         */
        public static class TullServlet2 extends TullServlet {
        }

        public static class TullServlet extends HttpServlet {
            private String type;

            @Override
            public void init(ServletConfig config) throws ServletException {
                super.init(config);
                this.type = config.getInitParameter("foo");
            }

            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                    IOException {
                // With no "foo" init parameter, type is null and the response is "hello/world;
                // charset=UTF-8"; the /test mapping sets it to "kung/foo".
                resp.setContentType((type == null ? "hello/world" : type) + "; charset=UTF-8");
                PrintWriter pw = resp.getWriter();
                pw.println("Poot");
                pw.close();
            }
        }

        private Test(String s) {
            pth = s;
            th.addServlet(TullServlet2.class, pth);
            th.addServlet(TullServlet.class, "/test").setArgument("foo", "kung/foo");
        }

        public Test() {
            // Random suffix gives a path such as "/foo0.4172…", so each instance maps its own
            // path.
            this("/foo" + (Math.random()));
        }

        public void testBoot() throws Exception {
            assertEquals("hello/world; charset=UTF-8", th.url(pth).openConnection().getContentType());
            assertEquals("kung/foo; charset=UTF-8", th.url("/test").openConnection().getContentType());
            // An unmapped path must not be answered by TullServlet2; an IOException here is
            // printed, not failed.
            try {
                URL url = new URL("http://localhost:" + th.getPort() + "/wrongPath");
                String cType = url.openConnection().getContentType();
                if (cType.contains("hello"))
                    throw new AssertionError();
            } catch (IOException e) {
                System.out.println("Could well fail: " + e);
            }
        }
    }

    public TestHost() {
        // Port 0 lets the operating system pick a free port when the connector opens.
        this(0);
    }

    boolean stopIt;

    /**
     * Starts the host and then blocks by joining the current thread on itself, which returns only
     * through an InterruptedException.
     */
    public synchronized void console() throws Exception {
        up();
        Thread.currentThread().join();
    }

    public TestHost(int port) {
        server = new Server();
        SocketConnector conn = new SocketConnector() {
            // Makes open idempotent: the constructor opens the connector once, and later calls
            // return at once instead of binding a second socket.
            private boolean init = false;

            @Override
            public void open() throws IOException {
                if (init)
                    return;
                super.open();
                init = true;
            }
        };
        conn.setPort(port);
        try {
            // Opening here binds the port during construction; an IOException is turned into an
            // AssertionError.
            conn.open();
        } catch (IOException ioe) {
            throw new AssertionError(ioe); // Shouldn't happen.
        }
        server.setConnectors(new Connector[] { conn });
    }

    public Servlet getSingleServlet() throws ServletException {
        return getThe(Servlet.class);
    }

    /**
     * Scans every registered servlet argument and asserts exactly one holds an instance of clz.
     * For example, getSingleServlet on a Test host trips the first assertion, because both Tull
     * servlets are Servlets. With assertions disabled, the last match is returned, or null if
     * there is none.
     */
    public <X> X getThe(Class<X> clz) throws ServletException {
        X x = null;
        for (Arg<?> slet : slets) {
            Servlet s = slet.holder.getServlet();
            if (clz.isInstance(s)) {
                assert x == null : "You lied (should have exactly one " + clz.getName() + ")";
                x = clz.cast(s);
            }
        }
        assert x != null : "No servlet of type " + clz;
        return x;
    }

    public static class SimpleXmlTestHost extends TestHost {
        private final String name;
        private final Arg<ServiceServlet> servletArg;

        public SimpleXmlTestHost(Service... srv) {
            // Random path, such as "/someRandomPlace0.73…", keeps hosts within one JVM from
            // sharing a mapping.
            this.name = "/someRandomPlace" + Math.random();
            this.servletArg = addServlet(ServiceServlet.class, name);
            servletArg.withInit(ServiceServlet.getInitializerForService(srv));
        }

        public URI getXmlRpcUrl() {
            // XXX change to check that it starts with http:/, and that it is a URL
            try {
                return CommonWeb.parseURLOrFail(new URL(baseUrl(), name).toString());
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }

        public ServiceServlet getServlet() throws ServletException {
            return servletArg.getServlet();
        }
    }

    @Override
    public Log getLog() {
        return LOG;
    }
}
