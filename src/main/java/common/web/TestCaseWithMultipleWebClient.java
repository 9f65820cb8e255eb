package common.web;

import com.gargoylesoftware.htmlunit.WebClient;

import tiny.test.Leaks;
import tiny.test.TestCaseWithFixtures;

/**
 * Test Fixture that has a mechanism to create multiple {@link WebClient} instances.
 */
@Leaks(threads = Leaks.LeakingThreadType.HTMLUNIT)
public class TestCaseWithMultipleWebClient extends TestCaseWithFixtures {

    private final WebClientMultiFixture wcmf = new WebClientMultiFixture();

    public TestCaseWithMultipleWebClient() {
        // Registered in the constructor so the fixture is in place before any test runs and can
        // create clients.
        addFixture(wcmf);
    }

    protected WebClient newWebClient() {
        return wcmf.newWebClient();
    }
}
