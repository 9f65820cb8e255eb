/*
 * Checks that Survlet's POST survives a concurrent change to the same ballot. A Mockito spy over a
 * persistent ballot space makes the first noteChangesIfNotObsolete call store a competing change
 * to field b before the real call runs, so the survlet's own save finds its version obsolete. The
 * test requires the submitted value of a and the competing value of b both stored, the page to
 * show the submission, and exactly two save attempts.
 */
package wellavik.web;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import wellavik.db.PersistentSpace;
import wellavik.db.WithVersion;
import wellavik.mobile.UserInfoParser;
import wellavik.openproxy.OpenProxyDetector;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.SETestUtils;

public class SurvletTest {
	/** A ballot changed by another request meanwhile: the submission is run again on the new version, nothing is lost. */
	@Test
	public void testConcurrentChangeIsRetried() throws Exception {
		PersistentSpace<SurveySpec> specs = SETestUtils.testSpecSpace();
		specs.register(SurveySpec.MARKUP.reader().read("<spec id='retry' version='104'><stringfield id='a'/><stringfield id='b'/>"
			+ "<main-pager id='main-pager'><page pagename='p'><textbox caption='A' field='a'/></page></main-pager></spec>"));
		final PersistentSpace<Ballot> stored = SETestUtils.testBallotSpace(specs);
		stored.register(new Ballot("r1", specs.getByKey("retry")));
		// Only the spy goes to the survlet; the answer writes through stored directly so the
		// competing change is not counted as a call.
		Space<Ballot> ballots = Mockito.spy(stored);
		Mockito.doAnswer(new Answer<Boolean>() {
			@Override
			public Boolean answer(InvocationOnMock call) throws Throwable {
				WithVersion<Ballot> other = stored.getByKeyVersioned("r1");
				other.getObject().setAsString("b", "other");
				Assert.assertTrue(stored.noteChangesIfNotObsolete(other));
				// The competing save has already moved the version, so this real call is the one
				// expected to fail and force a retry.
				return (Boolean) call.callRealMethod();
			}
		}).doCallRealMethod().when(ballots).noteChangesIfNotObsolete(Mockito.any());

		Survlet survlet = new Survlet();
		survlet.setStores(specs, ballots);
		survlet.setOpenProxyDetector(new OpenProxyDetector());
		survlet.setRenderer(new SurveyRenderer());
		survlet.setUserInfoParser(new UserInfoParser());
		survlet.setErrorTracker(new ErrorTracker());
		HttpServletRequest req = Mockito.mock(HttpServletRequest.class);
		// The path names ballot r1; the spl_a parameter answers the textbox bound to field a.
		Mockito.when(req.getPathInfo()).thenReturn("/r1");
		Mockito.when(req.getParameterValues("spl_a")).thenReturn(new String[] { "mine" });
		HttpServletResponse resp = Mockito.mock(HttpServletResponse.class);
		StringWriter page = new StringWriter();
		Mockito.when(resp.getWriter()).thenReturn(new PrintWriter(page));
		survlet.doPost(req, resp);

		Assert.assertTrue(page.toString(), page.toString().contains("value=\"mine\""));
		Ballot b = stored.getByKey("r1");
		Assert.assertEquals("mine other", b.getSpec().getField("a").valueIn(b) + " " + b.getSpec().getField("b").valueIn(b));
		// One obsolete save plus one successful retry.
		Mockito.verify(ballots, Mockito.times(2)).noteChangesIfNotObsolete(Mockito.any());
	}
}
