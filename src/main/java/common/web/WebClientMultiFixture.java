package common.web;

import com.gargoylesoftware.htmlunit.WebClient;

import tiny.Fixture;

import java.util.Collection;

import tiny.Empty;
import tiny.Rethrow;

/**
 * Gives out new (or it could be reused) WebClients as requested. This is all so
 * that all the WebClients get properly shut down at the end.
 * 
 */
public class WebClientMultiFixture implements Fixture {
  /**
   * Volatile and backed by a concurrent queue so clients can be handed out from several threads.
   * It is null until up().
   */
  private volatile Collection<WebClientFixture> webClientFixtures; 

  /**
   * Will be shut down automatically after the test.
   */
  public WebClient newWebClient(WebClientFixture.DeviceType deviceType, boolean javaScriptEnabled) {
    // Each call starts a new fixture. It is recorded only after up() succeeds, so a fixture that
    // failed to start is never shut down here.
    assert webClientFixtures != null: "Not up()'ed";
    //TODO recycle existing ones if possible?
    WebClientFixture wcf = deviceType.newWebClientFixture();
    try {
      wcf.up();
    } catch (Exception e) {
      throw Rethrow.uncheckedThrow(e);
    }
    webClientFixtures.add(wcf);
    WebClient wc = wcf.getWebClient();
    // Overrides the fixture's default of JavaScript off, per client.
    wc.setJavaScriptEnabled(javaScriptEnabled);
    return wc;
  }

  public WebClient newWebClient(boolean javaScriptEnabled) {
    return newWebClient(WebClientFixture.DeviceType.DESKTOP, javaScriptEnabled);
  }

  /**
   * No Js (like firefox + noscript).
   */
  public WebClient newWebClient() {
    return newWebClient(false);
  }

  @Override
  public void up() throws Exception {
    webClientFixtures = Empty.concurrentLinkedQueue();
  }

  @Override
  public void down() throws Exception {
    // Copies the queue into a list before handing every fixture given out for shutdown.
    Chained.alreadyUp(Empty.list(webClientFixtures)).downIfNeeded();
  }
}
