/*
 * Wraps an HtmlUnit WebClient as a test fixture: up(), or the firefox() factory, builds a client
 * for a fixed browser version, and down() or close() closes its top window and shuts down its HTTP
 * connection manager. The client follows redirects, applies refreshes at once, and throws on
 * script errors and failing status codes. The getters hand out that same client, and can switch on
 * JavaScript or filter its requests by URL prefix.
 */
package common.web;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.HttpWebConnection;
import com.gargoylesoftware.htmlunit.ImmediateRefreshHandler;
import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.TopLevelWindow;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.util.WebConnectionWrapper;

import tiny.Fixture;

import java.io.IOException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * Thin façade that makes HtmlUnit/WebClient easier-to-use in unit tests. Add
 * methods to this class as you find yourself writing other helpers, rather than
 * reusing anything in WebUtils etc.
 * 
 */
public class WebClientFixture implements Fixture, AutoCloseable {
  /**
   * Maps each device kind to the browser version its fixtures emulate; every fixture made through
   * it starts with JavaScript off.
   */
  public enum DeviceType {
    DESKTOP (BrowserVersion.FIREFOX_3_6),
    MOBILE (IPHONE),
    TABLET (IPAD
        );

    private final BrowserVersion browserVersion; 

    private DeviceType(BrowserVersion browserVersion) {
      this.browserVersion = browserVersion;
    }

    WebClientFixture newWebClientFixture() {
      return new WebClientFixture(browserVersion, false);
    }
  }

  private final BrowserVersion version;
  private final boolean enableJs;
  private WebClient wc;
  /**
   * Set only inside the connection's createHttpClient hook, so it stays null until HtmlUnit asks
   * for an HTTP client; down() checks for that.
   */
  private ClientConnectionManager connectionManager;

  private WebClientFixture(BrowserVersion version, boolean enableJs) {
    this.version = version;
    this.enableJs = enableJs;
  }

  @Override
  public void up() {
    this.start();
  }

  /**
   * Builds a new client on each call and returns this, so factories can chain it right after
   * construction.
   */
  private WebClientFixture start() {
    wc = new WebClient(version);
    wc.setRefreshHandler(new ImmediateRefreshHandler());
    wc.setJavaScriptEnabled(enableJs);
    wc.setRedirectEnabled(true);
    wc.setThrowExceptionOnScriptError(true);
    wc.setThrowExceptionOnFailingStatusCode(true);
    // Overriding createHttpClient lets the fixture keep the single-connection manager behind the
    // client it creates, so down() can shut it.
    wc.setWebConnection(new HttpWebConnection(wc) {
      @Override
      protected AbstractHttpClient createHttpClient() {
        // Keep hold of the connection manager so down() can shut it down.
        connectionManager = new SingleClientConnManager();
        return new DefaultHttpClient(connectionManager, new BasicHttpParams());
      }
    });
    return this;
  }

  @Override
  public void down() {
    ((TopLevelWindow)wc.getCurrentWindow().getTopWindow()).close();
    wc = null;
    if (connectionManager != null) {
      connectionManager.shutdown();
      connectionManager = null;
    }
  }

  @Override
  public void close() {
    down();
  }

  public WebClient getWebClient() {
    // The check only runs with assertions enabled; without them, a fixture that was never started
    // returns null.
    assert wc != null : "Not up()'ed";
    return wc;
  }

  /**
   * This changes the shared client, so later getWebClient() calls also get JavaScript enabled.
   */
  public WebClient getJsWebClient() {
    WebClient wc = getWebClient();
    wc.setJavaScriptEnabled(true);
    return wc;
  }

  /**
   * Replaces the client's connection with a filter that uses a plain string prefix test on the
   * whole URL. Other URLs get an empty response without any fetch.
   */
  public WebClient getWebClientRestrictedTo(String baseUrl) {
    final WebClient wc = getWebClient();
    wc.setWebConnection(new WebConnectionWrapper(wc) {
      @Override
      public WebResponse getResponse(WebRequest request) throws IOException {
        // Requests outside baseUrl get an empty response instead of being fetched.
        if (!request.getUrl().toString().startsWith(baseUrl)) {
          return new StringWebResponse("", request.getUrl());
        }
        
        WebResponse wrappedResponse = super.getResponse(request);
        
        return wrappedResponse;
      }
    });
    return wc;
  }
  
  
  /**
   * Browser versions that DeviceType uses for MOBILE and TABLET; the last argument is the numeric
   * browser version HtmlUnit reports.
   */
  public static final BrowserVersion IPHONE = new BrowserVersion("iPhone", 
      "3.0", // appVersion
      "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like "
      + "Gecko) Version/3.0 Mobile/1A543a Safari/419.3", 3.0f);

  public static final BrowserVersion IPAD = new BrowserVersion("iPad", 
      "1.0", // appVersion
      "Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10"
      + " (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10", 4.0f);
  
  
  /*
   * Factory methods. 
   */
  public static WebClientFixture firefoxFixture() {
    return DeviceType.DESKTOP.newWebClientFixture(); 
  }
  
  /**
   * Returns a desktop fixture that has already started, so the caller skips up() but must still
   * call down() or close().
   */
  public static WebClientFixture firefox() {
    return firefoxFixture().start();
  }

}
