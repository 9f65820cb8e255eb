/*
 * Starts one local engine for the whole class and calls its /rpc services with WsClient. A
 * separate spec space mirrors every pushed spec, so ballots in requests and replies can be written
 * and read. Helpers build a minimal spec with a q_name field, push specs and ballots, pull
 * statuses or full ballots, and mark a ballot finished directly in the engine's store. The engine
 * is shared between tests, so each test uses its own spec and ballot ids.
 */
package wellavik.web;

import common.test.Poll;
import common.ws.ServiceBase;
import common.ws.ServiceDef;
import common.ws.TestHost;
import common.ws.WsClient;
import common.xml.XContext;

import express.AnswerFeedHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import wellavik.db.WithVersion;
import wellavik.pub.ctx.NotPresent;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.LocalTestWellavik;
import wellavik.pub.test.SETestUtils;
import wellavik.pub.ws.BallotPull;
import wellavik.pub.ws.BallotPushRequest;
import wellavik.pub.ws.BallotPushResponse;
import wellavik.pub.ws.FileDataCollection;
import wellavik.pub.ws.FileNameCollection;
import wellavik.pub.ws.PingRequest;
import wellavik.pub.ws.ResultFlushRequest;
import wellavik.pub.ws.ServiceDefs;
import wellavik.pub.ws.SpecPushRequest;
import wellavik.pub.ws.SpecPushResponse;
import wellavik.test.LocalTestWellavikImp;

import tiny.Encoding;
import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

/** The engine's start and its services on /rpc, called as Express calls them. */
public class RpcServicesTest {
	/**
	 * Cast to the implementation type to reach getEngine and getRpcUrl.
	 */
	private static LocalTestWellavikImp wellavik;
	/** Express's copy of the pushed specs: reading ballots needs them */
	private static Space<SurveySpec> expressSpecs;
	/**
	 * A scope over expressSpecs, passed to every post so that ballot XML can resolve spec ids.
	 */
	private static XContext inSpecs;

	@BeforeClass
	public static void up() throws Exception {
		wellavik = (LocalTestWellavikImp) LocalTestWellavik.make();
		wellavik.up();
		expressSpecs = SETestUtils.testSpecSpace();
		inSpecs = expressSpecs.scope(XContext.EMPTY);
	}

	@AfterClass
	public static void down() throws Exception {
		wellavik.down();
	}

	/**
	 * Generic over the service's request, reply and exception types, so each caller gets the typed
	 * reply back.
	 */
	private static <Q, A, Z extends Exception> A post(ServiceDef<Q, A, Z> service, Q q) throws Exception {
		return WsClient.post(wellavik.getRpcUrl(), service, q, inSpecs);
	}

	private static SurveySpec spec(String id, String inside) throws Exception {
		// Each spec has a q_name string field shown on one page; extra markup such as a
		// return-feed is inserted ahead of it.
		return SurveySpec.MARKUP.reader().read("<spec id='" + id + "' version='104'>" + inside + "<stringfield id='q_name'/>"
			+ "<main-pager id='main-pager'><group caption='Page one'><textbox caption='Name' field='q_name'/></group></main-pager></spec>");
	}

	private static SpecPushResponse pushSpecs(SurveySpec... specs) throws Exception {
		// The constructor takes the first spec, then specs is replaced with the full list so that
		// one request carries them all.
		SpecPushRequest q = new SpecPushRequest(specs[0], "test");
		q.specs = Arrays.asList(specs);
		// Every spec is noted locally, including ones the engine rejects, so the local space can
		// read any ballot that refers to them.
		for (SurveySpec spec : specs)
			expressSpecs.noteChanges(spec);
		return post(ServiceDefs.SPEC_PUSH, q);
	}

	/**
	 * Arguments alternate ballot id and name. All ballots go into one push request, so one invalid
	 * ballot fails the whole call, as testBallotPushRefusesInvalid shows.
	 */
	private static void pushBallots(SurveySpec spec, String... idsAndNames) throws Exception {
		BallotPushRequest q = new BallotPushRequest();
		for (int i = 0; i < idsAndNames.length; i += 2) {
			Ballot b = new Ballot(idsAndNames[i], spec);
			b.setAsString("q_name", idsAndNames[i + 1]);
			q.ballots.add(b);
		}
		post(ServiceDefs.BALLOT_PUSH, q);
	}

	private static BallotPull.Result pull(BallotPull.Amount amount, String... ids) throws Exception {
		return post(ServiceDefs.BALLOT_PULL, BallotPull.requestForBallots(Arrays.asList(ids), amount));
	}

	private static Object name(Ballot b) {
		return b.getSpec().getField("q_name").valueIn(b);
	}

	/** As a respondent's last page does. */
	private static void finish(String id) throws Exception {
		Space<Ballot> ballots = wellavik.getEngine().ballots;
		// Reading with its version lets noteChangesIfNotObsolete detect a concurrent change; the
		// assertion fails if the stored ballot changed in between.
		WithVersion<Ballot> b = ballots.getByKeyVersioned(id);
		b.getObject().setFinished();
		Assert.assertTrue(ballots.noteChangesIfNotObsolete(b));
	}

	private static void waitForStatus(String id, Ballot.Status status) throws Exception {
		// Repeats the status pull until it equals the wanted status or the Poll.loop limit runs
		// out.
		for (Poll p : Poll.loop(100, 10000))
			p.stopIfEq(status, pull(BallotPull.Amount.STATUS, id).statuses.get(id));
	}

	@Test
	public void testStartAndPling() throws Exception {
		Assert.assertEquals("pling", post(ServiceDefs.PLING, new PingRequest()).getMessage());
	}

	@Test
	public void testSpecPush() throws Exception {
		SurveySpec spec = spec("acme-s1", "");
		Assert.assertFalse(pushSpecs(spec).failed);
		// Pushing the same id with a changed title must replace the engine's copy, not be refused.
		spec.title = "Replaced";
		Assert.assertFalse(pushSpecs(spec).failed);
		Assert.assertEquals("Replaced", wellavik.getEngine().specs.getByKey("acme-s1").title);
	}

	@Test
	public void testSpecPushReportsFailures() throws Exception {
		// The blockinclude names a spec that was never pushed, so the engine cannot load this
		// spec.
		SurveySpec bad = SurveySpec.MARKUP.reader().read("<spec id='acme-bad' version='104'><main-pager id='main-pager'>"
			+ "<group><blockinclude company='acme' surveySpecId='missing'/></group></main-pager></spec>");
		SpecPushResponse a = pushSpecs(bad, spec("acme-good", ""));
		Assert.assertTrue(a.failed);
		// The log starts with the failing spec's id and never mentions the good spec from the same
		// push.
		Assert.assertTrue(a.logMessage, a.logMessage.startsWith("acme-bad: ") && !a.logMessage.contains("acme-good"));
		// getByKey throws NotPresent for an absent key, so this call is itself the check that the
		// good spec was stored.
		wellavik.getEngine().specs.getByKey("acme-good");
		try {
			wellavik.getEngine().specs.getByKey("acme-bad");
			Assert.fail();
		} catch (NotPresent expected) {
		}
	}

	@Test
	public void testBallotPushRefusesInvalid() throws Exception {
		SurveySpec spec = spec("acme-s2x", "");
		pushSpecs(spec);
		for (SurveySpec s : new SurveySpec[] { spec, spec("acme-unpushed", "") }) {
			try {
				// The first round pairs a valid ballot with one whose id is malformed; the second
				// uses a spec the engine never received. Either way, the whole push fails with
				// PermanentlyBroken.
				pushBallots(s, "s2x-ok", "Ann", s == spec ? "not an id" : "s2x-other", "Bob");
				Assert.fail();
			} catch (PermanentlyBroken expected) {
			}
		}
		// Neither ballot from either push was stored, not even the valid one, so the pull reports
		// no status at all.
		Assert.assertEquals(Collections.emptyMap(), pull(BallotPull.Amount.STATUS, "s2x-ok", "s2x-other").statuses);
	}

	@Test
	public void testBallotPull() throws Exception {
		SurveySpec spec = spec("acme-s5", "");
		pushSpecs(spec);
		pushBallots(spec, "s5-b1", "Ann", "s5-b2", "Bob");
		// Pushing s5-b1 again replaces its answers, so its name becomes Eve.
		pushBallots(spec, "s5-b1", "Eve");
		finish("s5-b2");
		BallotPull.Result a = pull(BallotPull.Amount.STATUS, "s5-b1", "s5-b2", "s5-unknown");
		// The unknown id is left out of the status map; a TreeMap sorts the keys so the string
		// form is stable.
		Assert.assertEquals("{s5-b1=NEW, s5-b2=FINISHED}", new TreeMap<>(a.statuses).toString());
		// A STATUS pull returns statuses only, with no ballot bodies.
		Assert.assertTrue(a.ballots.isEmpty());
		a = pull(BallotPull.Amount.FULL, "s5-b1", "s5-unknown");
		Assert.assertEquals("[s5-b1]", a.ballots.keySet().toString());
		Assert.assertEquals("Eve", name(a.ballots.get("s5-b1")));
	}

	@Test
	public void testFiles() throws Exception {
		// nanoTime makes the content unique per run, so the engine cannot already hold this file.
		byte[] data = ("image " + System.nanoTime()).getBytes();
		// The file name is the hex MD5 of its bytes plus a .png extension.
		String key = Encoding.hexEncode(Encoding.md5(data)) + ".png";
		FileNameCollection offer = new FileNameCollection();
		offer.imgs.add(new FileNameCollection.SingleFile(key));
		// The offer reply lists the offered files the engine still lacks: here, the one just
		// offered.
		Assert.assertEquals("[" + key + "]", post(ServiceDefs.OFFER_FILES, offer).imgs.toString());

		FileDataCollection send = new FileDataCollection();
		send.imgs.add(new FileDataCollection.FileData());
		send.imgs.get(0).name = key;
		send.imgs.get(0).data = data;
		post(ServiceDefs.SEND_FILES, send);
		// The same offer now comes back empty, because the engine holds the file.
		Assert.assertTrue(post(ServiceDefs.OFFER_FILES, offer).imgs.isEmpty());
		Assert.assertArrayEquals(data, IOUtils.toByteArray(new URL(wellavik.baseUrl(), "/sfilemanager/" + key)));
		// The bare file manager path, with no file name, answers 404.
		Assert.assertEquals(404, ((HttpURLConnection) new URL(wellavik.baseUrl(), "/sfilemanager/").openConnection()).getResponseCode());

		// The same data under an .exe name must be refused because of its file type.
		send.imgs.get(0).name = "run.exe";
		try {
			post(ServiceDefs.SEND_FILES, send);
			Assert.fail();
		} catch (TemporaryFailure e) { // WsClient reports the service's IOException as one of its own
			Assert.assertTrue(e.getCause().getMessage().startsWith("File type 'exe' not permitted"));
		}
	}

	@Test
	public void testAnswerReturnOnFlush() throws Exception {
		// AnswerFeedHost, on a free port, collects returned ballots in its received list and reads
		// them with expressSpecs.
		AnswerFeedHost express = new AnswerFeedHost(0, expressSpecs);
		express.up();
		try {
			SurveySpec spec = spec("acme-s7", "<return-feed url='" + express.getFeedUrl() + "'/>");
			pushSpecs(spec);
			pushBallots(spec, "s7-b1", "Ann");
			finish("s7-b1");
			// The flush triggers the return of finished ballots; the test polls for DELIVERED
			// rather than checking once, because delivery is not complete when the post returns.
			post(ServiceDefs.RESPONSE_FLUSH, new ResultFlushRequest());
			waitForStatus("s7-b1", Ballot.Status.DELIVERED);
			Assert.assertEquals(1, express.received.size());
			Assert.assertEquals("Ann", name(express.received.get(0)));
		} finally {
			express.down();
		}
	}

	@Test
	public void testAnswerReturnEverySpecTimeKeepsFailed() throws Exception {
		// A feed that reports s7f-b2 as failed on every call, so only s7f-b1 can count as
		// delivered.
		TestHost.SimpleXmlTestHost feed = new TestHost.SimpleXmlTestHost(
			new ServiceBase<BallotPushRequest, BallotPushResponse, ServiceDef.NoException>(ServiceDefs.BALLOT_RETURN) {
				@Override
				public BallotPushResponse execute(BallotPushRequest q) {
					BallotPushResponse a = new BallotPushResponse();
					a.failedIds.add("s7f-b2");
					return a;
				}

				@Override
				public XContext getContext() {
					return inSpecs;
				}
			});
		feed.up();
		try {
			// time='1' makes the engine return finished ballots on the spec's own schedule; this
			// test never posts a flush request.
			SurveySpec spec = spec("acme-s7f", "<return-feed url='" + feed.getXmlRpcUrl() + "' time='1'/>");
			pushSpecs(spec);
			pushBallots(spec, "s7f-b1", "Ann", "s7f-b2", "Bob");
			finish("s7f-b1");
			finish("s7f-b2");
			waitForStatus("s7f-b1", Ballot.Status.DELIVERED);
			// The ballot the feed reported as failed stays FINISHED rather than becoming
			// DELIVERED.
			Assert.assertEquals(Ballot.Status.FINISHED, pull(BallotPull.Amount.STATUS, "s7f-b2").statuses.get("s7f-b2"));
		} finally {
			feed.down();
		}
	}
}
