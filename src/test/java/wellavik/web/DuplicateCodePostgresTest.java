/*
 * Starts a full engine on a free port with the work directory's settings. It pushes a two-page
 * spec with a duplicate code checker, plus two ballots, over /rpc, then drives both ballots
 * through a browser fixture that enters the same code. The first finish stores the code, and the
 * second must be refused, which is checked through ballot status and a direct lookup in the code
 * table. The browser and the engine are stopped in finally.
 */
package wellavik.web;

import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import common.Workdir;
import common.web.WebClientFixture;
import common.ws.WsClient;
import common.xml.XContext;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

import wellavik.db.DB;
import wellavik.db.WellavikDBManager;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.DuplicateCodeCheckerImpl;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.SETestUtils;
import wellavik.pub.ws.BallotPushRequest;
import wellavik.pub.ws.ServiceDefs;
import wellavik.pub.ws.SpecPushRequest;

import tiny.Crypto;

/** With PostgreSQL, the engine started with the work directory's `database` refuses a used transaction code on finish. */
public class DuplicateCodePostgresTest {
	@Test
	public void testUsedCodeRefusedOnFinish() throws Exception {
		Properties settings = Workdir.loadProperties("wellavikDeploy");
		// Port 0 asks for any free port instead of the configured one.
		settings.setProperty("port", "0");
		DeploymentInitializer engine = new DeploymentInitializer(settings);
		WebClientFixture browser = WebClientFixture.firefoxFixture();
		engine.up();
		browser.up();
		try {
			// A fresh domain per run keeps codes left by earlier runs from making even the first
			// ballot a duplicate.
			String domain = "s10-" + Crypto.getShortOpaqueUniqueId(); // the codes stay in the database
			SurveySpec spec = SurveySpec.MARKUP.reader().read("<spec id='s10' version='104'><stringfield id='code'/>"
				+ "<duplicateCodeChecker domain='" + domain + "' codeField='code'/><main-pager id='main-pager'>"
				+ "<page pagename='code'><textbox caption='Code' field='code'/></page>"
				+ "<page pagename='thanks' flag='TERMINAL'><text caption='Thank you.' ignorable='true'/></page><finish-action/></main-pager></spec>");
			Space<SurveySpec> expressSpecs = SETestUtils.testSpecSpace();
			// The local spec space must know the spec so that ballots in the push request can be
			// written in its scope.
			expressSpecs.noteChanges(spec);
			XContext inSpecs = expressSpecs.scope(XContext.EMPTY);
			Assert.assertFalse(WsClient.post(engine.url("/rpc"), ServiceDefs.SPEC_PUSH, new SpecPushRequest(spec, "test"), inSpecs).failed);
			BallotPushRequest q = new BallotPushRequest();
			q.ballots.add(new Ballot("s10-b1", spec));
			q.ballots.add(new Ballot("s10-b2", spec));
			// The push result is not checked; the status assertions below need both ballots to
			// exist in the engine.
			WsClient.post(engine.url("/rpc"), ServiceDefs.BALLOT_PUSH, q, inSpecs);

			for (String id : new String[] { "s10-b1", "s10-b2" }) {
				HtmlForm form = ((HtmlPage) browser.getWebClient().getPage(engine.url("/survey/" + id))).getForms().get(0);
				// Both ballots enter the same code, A-1, and the second is submitted after the
				// first has finished.
				form.getInputByName("spl_code").setValueAttribute("A-1");
				form.getButtonByName("forward_main-pager").click();
			}
			Assert.assertEquals(Ballot.Status.FINISHED, engine.ballots.getByKey("s10-b1").getStatus());
			// Only inequality is asserted: the refused ballot may be in any status except
			// finished.
			Assert.assertNotEquals(Ballot.Status.FINISHED, engine.ballots.getByKey("s10-b2").getStatus());
			// A separate manager on the same database reads the stored code directly from the
			// table.
			WellavikDBManager db = WellavikDBManager.createInstance(new DB(settings.getProperty("database")), false);
			Assert.assertTrue(new DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistJdbc(db).isNormCodeUsed(domain, "A-1"));
		} finally {
			browser.down();
			engine.down();
		}
	}
}
