/*
 * Test entry point for a locally run server fixture, plus the hooks a test uses to wire a servlet.
 * The concrete class is loaded by name at runtime, so this type only declares what tests may call.
 * Tests receive the RPC and UI URLs, and an initializer gets the servlet-facing setters to inject
 * stores and collaborators.
 */
package wellavik.pub.test;

import tiny.Fixture;

import java.net.URL;

import javax.servlet.ServletConfig;

import wellavik.mobile.UserInfoParser;
import wellavik.openproxy.OpenProxyDetector;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;
import wellavik.web.ErrorTracker;
import wellavik.web.SurveyRenderer;

public abstract class LocalTestWellavik implements Fixture.ServerFixture {

  /**
   * Any failure to load, cast or instantiate the named class is reported as the same
   * AssertionError, so the cause is dropped.
   */
  public static LocalTestWellavik make() {
    try {
      return Class
          .forName("wellavik.test.LocalTestWellavikImp")
          .asSubclass(LocalTestWellavik.class)
          .newInstance();
    } catch (Exception e) {
      throw new AssertionError("Wellavik implementation not linked");
    }
  }

  /**
   * Receives the servlet and its config and returns the fixture that wraps them.
   */
  public interface Initializer {
    Fixture init(ISurvlet s, ServletConfig config);
  }

  /**
   * Setters through which an initializer injects stores, node id, proxy detection, ballot-version
   * retry limits, rendering, user-info parsing and error tracking.
   */
  public interface ISurvlet {
    public void setStores(Space<SurveySpec> specs, Space<Ballot> ballots);

    public void setNodeId(String nodeId);

    public void setOpenProxyDetector(OpenProxyDetector opDetector);

    public void setBallotVerNotFoundMaxAttempts(int attempts);

    public void setBallotVerNotFoundMaxMillis(long millis);

    public void setRenderer(SurveyRenderer renderer);

    public void setUserInfoParser(UserInfoParser userInfoParser);

    public void setErrorTracker(ErrorTracker errorTracker);

  }

  /**
   * Subclasses supply both endpoints once running.
   */
  public abstract URL getRpcUrl();

  public abstract URL getUiUrl();

}
