/*
 * JUnit base class that registers a Firefox WebClientFixture and hands its WebClient to
 * subclasses. The @Leaks annotation names HtmlUnit and Jetty threads.
 */
package common.web;

import com.gargoylesoftware.htmlunit.WebClient;

import tiny.test.Leaks;
import tiny.test.TestCaseWithFixtures;

/**
 * An HtmlUnit powered JUnit test case.
 *
 * @see WebClient
 */
@Leaks(threads = { Leaks.LeakingThreadType.HTMLUNIT, Leaks.LeakingThreadType.JETTY })
public class TestCaseWithWebClient extends TestCaseWithFixtures {

    private final WebClientFixture wcf = WebClientFixture.firefoxFixture();

    public TestCaseWithWebClient() {
        addFixture(wcf);
    }

    /**
     * @see WebClientFixture#getWebClient()
     */
    protected WebClient getWebClient() {
        return wcf.getWebClient();
    }

}
