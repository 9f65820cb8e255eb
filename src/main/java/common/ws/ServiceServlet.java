/*
 * Dispatches HTTP POST web-service calls to registered Service objects chosen by the raw query
 * string; for example, a query of "Foo" runs the service whose definition key is "Foo". The XML
 * body is read into the request object and the service runs. Its answer or failure is wrapped in a
 * WsEnvelope, written back as XML, and logged with timing. Services are registered per owner, so
 * an owner can remove all of its services at once. One instance may also be published statically
 * when its init parameter asks for global access.
 */
package common.ws;

import common.Common;
import common.web.CommonWeb;
import common.xml.XReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;

import tiny.Empty;
import tiny.MemoizingMap;
import tiny.Pair;
import tiny.Rethrow;
import tiny.Strings;
import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

/**
 * A servlet that receives WS requests via HTTP POST with a query on the URL
 * (not in the POST request) selecting the {@link Service}.
 *
 */
public class ServiceServlet extends HttpServlet {
  private static final Log LOG = Common.getLog();
  private static final String ARG_GLOBALLY_ACCESSIBLE = "globallyAccessible";

  /**
   * Set only by an instance whose globallyAccessible init parameter is "yes", and cleared by
   * destroy().
   */
  private static volatile ServiceServlet theOne; // TODO probably should take a context attribute

  private final Map<String, Service<?, ?, ?>> servicesByName = Empty
      .hashMap();
  /**
   * Records which services each owner registered, so unregister(owner) removes exactly those keys
   * from servicesByName.
   */
  private final MemoizingMap<Object,List<Service<?,?,?>>> servicesByOwner = MemoizingMap.makingLists();

  public static final String WS_CALLING_SERVER_NAME_HEADER = "WsCallingServerName";

  public void init(ServletConfig cfg) throws ServletException {
    super.init(cfg);

    // Are we supposed to be globally accessible?
    String isGlobalString = cfg.getInitParameter(ARG_GLOBALLY_ACCESSIBLE);
    if ("yes".equals(isGlobalString)) {
      // A second globally accessible instance fails init instead of replacing the first.
      if (theOne != null) {
        throw new ServletException(
            "ServiceServlet already present: " + theOne);
      }
      theOne = this;
    }
  }

  public void destroy() {
    theOne = null;
    super.destroy();
  }

  /**
   * Keys must be unique across all owners; registering a second service under an existing key
   * throws AssertionError.
   */
  public synchronized void register(Object owner, Service<?, ?, ?> s) {
    Service<?, ?, ?> prev = servicesByName.put(s.getDefinition().getKey(), s);
    if (prev != null) {
      throw new AssertionError("Service " + s.getDefinition().getKey()
          + " duplicated by " + s);
    }
    servicesByOwner.get(owner).add(s);
  }

  public synchronized void unregister(Object owner) {
    for( Service<?,?,?> srv : servicesByOwner.get(owner))
      servicesByName.remove(srv.getDefinition().getKey());
    servicesByOwner.remove(owner);
  }

  @Override
  protected void doPost(final HttpServletRequest req,
      final HttpServletResponse res) throws ServletException, IOException {
    String name = req.getQueryString();
    final Service<?, ?, ?> svc = servicesByName.get(name);
    // An unknown name is only logged, and nothing is written to the response.
    if (svc == null) {
      LOG.error(String.format("No service %s (%s) from %s (%s)",
          name, req.getRequestURL(), req.getHeader(WS_CALLING_SERVER_NAME_HEADER), 
          CommonWeb.getRealRemoteIP(req)));

    } else {
      // A service that supplies an executor decides which thread runs it; checked exceptions
      // thrown there are rethrown unchecked with a comment.
      Executor threadWrapper = svc.getThreadWrapper();
      if (threadWrapper != null) {
        // the service chooses how (and on which thread) it gets run
        threadWrapper.execute(new Runnable() {
          @Override
          public void run() {
            try {
              runServiceTimed(req, res, svc);
            } catch (IOException | ServletException e) {
              throw Rethrow.rethrowWithComment(e, "In wrapper");
            }
          }
        });
      } else {
        runServiceTimed(req, res, svc);
      }
    }
  }

  /**
   * Wraps runService with timing: a failure carried in the result is logged as a warning, a
   * success as info, and an XML serialization error becomes a ServletException.
   */
  private <Q, A, Z extends Exception> void runServiceTimed(HttpServletRequest req, HttpServletResponse res, Service<Q, A, Z> svc)
      throws IOException, ServletException {

    String msg = String.format("%s from %s (%s)", svc, req.getHeader(
        WS_CALLING_SERVER_NAME_HEADER), CommonWeb.getRealRemoteIP(req));
    long start = System.nanoTime();
    try {
      Pair<String,Exception> result = runService(req, res, svc);
      if (result.second != null) { 
        LOG.warn(msg + " resulted in exception in "
            + Common.elapsedMsPretty(start) + ", result: " + result.first, result.second);
	    } else {
	      LOG.info(msg + " completed in " + Common.elapsedMsPretty(start) + ", result: " + result.first);
	    }
	  } catch (SAXException e) {
	    LOG.error("Failed to serialize XML for WS response: " + msg, e);
	    throw new ServletException(e);
	  }
  }

  /**
   * Returns the response XML, cut to 1000 characters with newlines turned into spaces for the log,
   * paired with the failure or null. Service failures go to the client in a Failure envelope
   * rather than being thrown; only errors while writing the reply escape.
   */
  protected <Q, A, Z extends Exception> Pair<String,Exception> runService(HttpServletRequest req,
      HttpServletResponse res, Service<Q, A, Z> svc) throws IOException, SAXException {

    ServiceDef<? extends Q, A, Z> def = svc.getDefinition();
    WsEnvelope output = null;
    Exception fail = null;
    try {
      String conentTypeHeader = req.getHeader("Content-Type");
      // The header must equal the XML content type exactly, ignoring case; a missing header, or
      // one with extra parameters, fails here and is reported as PermanentlyBroken.
      if (!CommonWeb.ContentType.APPLICATION_XML.getContentType().equalsIgnoreCase(conentTypeHeader)) {
        throw new SAXException("Content type should be " + CommonWeb.ContentType.APPLICATION_XML + ", was " + conentTypeHeader);
      }
      // The service's context is applied to the reader that binds the request XML.
      XReader<? extends Q> reader = def.getQmarkup().with(svc.getContext()).reader();
      try (Reader in = Common.asReaderUTF8(req.getInputStream());) {
        Q q = reader.readClose(in);
        output = new WsEnvelope.Success(svc.execute(q));
      }
    } catch (final SAXException se) {
      fail = new PermanentlyBroken("Running service " + svc.getClass().getName(), se);
    } catch (TemporaryFailure|PermanentlyBroken se) {
      fail = se;
    } catch (Exception se) {
      Class<Z> z = def.getExceptionClass();
      // Declared Z exceptions and unchecked exceptions go back unchanged; any other checked
      // exception, such as an IOException while reading the body, becomes a TemporaryFailure.
      if (z.isInstance(se) || (se instanceof RuntimeException)) {
        fail = se;
        } else {
          // Undeclared checked exceptions are reported as temporary failures
        fail = new TemporaryFailure(se);
        }
    } catch (Error se) {
      // Assertion failures are OK here - pass them back to client
      LOG.error(svc + " threw an Error", se);
      // Errors are logged here because they are turned into a PermanentlyBroken for the client
      // instead of propagating.
      fail = new PermanentlyBroken(se);
    }

    assert (output != null) ^ (fail != null) : svc + ": Exactly one of output or fail must be present: " + output + ", " + fail;
    if (fail != null) {
      output = new WsEnvelope.Failure(fail);
    }

    // Convert response to XML
    StringWriter sw = new StringWriter();
    // The answer markup is wrapped so that one writer can emit either a Success holding the answer
    // or a Failure holding the exception.
    WsEnvelope.wrappedMarkup(def.getAmarkup()).with(svc.getContext()).writer().write(output, sw);
    String responseXml = sw.toString();

    // Send response
    CommonWeb.ContentType.APPLICATION_XML.setOnResponse(res);
    try (PrintWriter w2 = res.getWriter()) {
      IOUtils.copy(new StringReader(responseXml), w2);
    }
    return Pair.cons(Strings.maxForDisplay(responseXml, 1000).replace("\n", " "), fail);
  }

  /**
   * @return <code>true</code> if a ServiceServlet is running (and thus can be referenced statically). 
   */
  public static boolean isServiceServletRunning() {
    // True only while an instance configured as globally accessible is alive.
    if(theOne != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Easy static access to the one ServiceServlet allowed in a context.
   *
   * TODO I should be bringing this through some more normalized context concept in
   * dependency-injected preference to static classes.
   *
   * @return global ServiceServlet instance
   */
  @Deprecated 
  public static ServiceServlet staticOne() {
    assert theOne != null : "No ServiceServlet defined -- check web.xml";
    return theOne;
  }

  public static ServletHost.Initializer<ServiceServlet> getInitializerForService(Service<?,?,?>... service) {
    return getInitializerForServices(Arrays.asList(service));
  }
  
  /**
   * Each service is registered with the initializer itself as owner, so only that same initializer
   * object can unregister them.
   */
  public static ServletHost.Initializer<ServiceServlet> getInitializerForServices(final List<Service<?,?,?>> services) {
    return new ServletHost.Initializer<ServiceServlet>() {
      @Override
      public void init(ServiceServlet servlet) {
        for (Service<?,?,?> s: services) {
          servlet.register(this, s);
        }
       }
    };
  }

  /**
   * Creates an instance without calling init(), so it is never published as theOne and stays
   * usable for direct register and runService calls.
   */
  public static ServiceServlet dummyForTest() {
    return new ServiceServlet();
  }
}
