package common.ws;

import common.test.Poll;

import tiny.Fixture;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;

import tiny.Empty;

/**
 * Fixture for spinning up an HTTP server that hosts the added servlets, for
 * testing against.
 */
public abstract class ServletHost implements Fixture.ServerFixture {
  /**
   * Subclasses must create the server before up().
   */
  protected Server server;

  /**
   * Collects the servlet class, path, init parameters and an optional initializer. The holder is
   * filled in by up().
   */
  public class Arg<X extends Servlet> {
    Class<X> clazz;
    String path;
    Map<String,String> args = Empty.hashMap();
    Initializer<X> init;
    public ServletHolder holder;

    public Arg(Class<X> clazz, String path) {
      this.clazz = clazz;
      this.path = path;
    }

    public Arg<X> setArgument(String key, String value) {
      args.put(key,value);
      return this;
    }

    /**
     * Returns the host, so the next servlet can be added in the same chain.
     */
    public ServletHost withInit(Initializer<X> init) {
      this.init = init;
      return done();
    }

    public URL getURL() throws MalformedURLException {
      return new URL(baseUrl(),path);
    }
    public ServletHost done() { return ServletHost.this; }

    @SuppressWarnings("unchecked")
    public X getServlet() throws ServletException { return (X) holder.getServlet(); }
  }

  public interface Initializer<X extends Servlet> {
    void init(X object) throws Exception;
  }

  /**
   * Only servlets added before up() are launched.
   */
  protected List<Arg> slets = Empty.list();
  /**
   * Add a servlet to launch with this server. Go through the interface here rather
   * than just setting things on the ServletHandler directly, as you will need the wrapper
   * to set up your context means of interaction with the servlet.
   */
  public <X extends Servlet> Arg<X> addServlet(Class<X> c, String s) {
    Arg<X> arg;
    slets.add(arg = new Arg<X>(c,s));
    return arg;
  }

  public abstract Log getLog();

  /** @return the HTTP port the server is listening on. Only available after up(). */
  @Override
  public int getPort() {  return server.getConnectors()[0].getLocalPort(); }

  @Override
  public void up() throws Exception {
    ServletHandler jsh = new ServletHandler();
    for(Arg<?> arg : slets ) {
      // Jetty builds the servlet from its class name. Init parameters are copied before the server
      // starts.
      arg.holder = jsh.addServletWithMapping(arg.clazz.getName(),arg.path);
      for(String key : arg.args.keySet()) 
        arg.holder.setInitParameter(key, arg.args.get(key));
    }

    // Create a ServletContext. This is where you set the base resource path
    ContextHandler ch = new ContextHandler();
    ch.setContextPath("");
    ch.setResourceBase("/tmp/foo");
    ch.setHandler(jsh);
    server.setHandlers(new Handler[] { ch });
    server.start();
    // Wait until the server reports it has started and has bound a port.
    for(Poll p : Poll.loop(10, 2000)) 
      p.stopIf(server.isStarted());

    // Then waits, for up to 15 s expressed as 15000 ms, until the first connector reports a
    // positive port.
    for(Poll p : Poll.loop(50, TimeUnit.SECONDS.toMillis(15)))
      p.stopIf(getPort() > 0);

    this.getLog().info("Service host started on port " + getPort());
    // Initializers run only once the server is up, so they see live servlet instances and a known
    // port.
    for(Arg<?> arg : slets) 
      if( arg.init != null) callInit(arg);
  }

  private <X extends Servlet> void callInit(Arg<X> arg) throws Exception {
    X x = (X) arg.holder.getServlet();
    arg.init.init(x);
  }

  @Override
  public void down() throws Exception {
    // Logs the port while the connector still has it.
    getLog().info("Shutting down service host on port " + getPort());
    server.stop();
    for(Poll p : Poll.loop(10, 2000))
      p.stopIf(server.isStopped());
  }

  public URL url(String path) {
    try {
      return new URL(baseUrl(),path);
    } catch (MalformedURLException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public URL baseUrl() {
    try {
      return new URL("http://localhost:" + getPort() + "/");
    } catch (MalformedURLException e) {
      throw new AssertionError(e);
    }
  }
}
