/*
 * Starts a local engine once for the class. Survey specs and ballots are pushed to it through its
 * web service calls. Each survey is then taken in an HtmlUnit browser without JavaScript, by
 * filling the first form on every page and pressing its named buttons. Results are checked on the
 * rendered text, and by pulling the ballot or its status back through the ballot pull service. All
 * helpers use the static engine and spec space that up() sets, while each test gets a fresh
 * browser from openBrowser and closeBrowser.
 */
package wellavik.web;

import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlOption;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;

import common.web.WebClientFixture;
import common.ws.ServiceDef;
import common.ws.WsClient;
import common.xml.XContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.LocalTestWellavik;
import wellavik.pub.test.SETestUtils;
import wellavik.pub.ws.BallotPull;
import wellavik.pub.ws.BallotPushRequest;
import wellavik.pub.ws.ServiceDefs;
import wellavik.pub.ws.SpecPushRequest;

/** Surveys taken in a browser (HtmlUnit, no JavaScript) on the engine's survey pages; specs and ballots pushed as Express pushes them. */
public class SurveyPagesTest {
	/**
	 * Shared by all tests: up() starts it and down() stops it.
	 */
	private static LocalTestWellavik wellavik;
	/** Express's copy of the pushed specs, to read the ballots pulled back */
	private static Space<SurveySpec> expressSpecs;
	/**
	 * The specs the tests build ballots for. The acme-inc spec keeps no field because it is
	 * reached only through outer's blockinclude, which names company acme and spec inc.
	 */
	private static SurveySpec visit, rt, captcha, outer;

	private final WebClientFixture browser = WebClientFixture.firefoxFixture();

	@BeforeClass
	public static void up() throws Exception {
		wellavik = LocalTestWellavik.make();
		wellavik.up();
		expressSpecs = SETestUtils.testSpecSpace();
		// visit and rt are read from resources beside this class, and the others are written
		// inline.
		visit = pushSpec(resource("visit-survey.xml"));
		rt = pushSpec(resource("rt-survey.xml"));
		// One page with a captcha, then a terminal thanks page that only a passed check reaches.
		captcha = pushSpec("<spec id='captcha' version='104'><main-pager id='main-pager'><page pagename='check'><captcha/></page>"
			+ "<page pagename='thanks' flag='TERMINAL'><text caption='Welcome, human.' ignorable='true'/></page><finish-action/></main-pager></spec>");
		pushSpec("<spec id='acme-inc' version='104'><group><main-pager id='inc-pager'><page pagename='i1'><text caption='Included one'/></page>"
			+ "<page pagename='i2'><text caption='Included two'/></page></main-pager></group></spec>");
		outer = pushSpec("<spec id='outer' version='104'><main-pager id='main-pager'><page pagename='p1'><text caption='Outer one'/></page>"
			+ "<group><blockinclude company='acme' surveySpecId='inc'/></group>"
			+ "<page pagename='thanks' flag='TERMINAL'><text caption='Thanks from outer.' ignorable='true'/></page><finish-action/></main-pager></spec>");
	}

	@AfterClass
	public static void down() throws Exception {
		wellavik.down();
	}

	@Before
	public void openBrowser() {
		browser.up();
	}

	@After
	public void closeBrowser() {
		browser.down();
	}

	private static String resource(String name) throws Exception {
		// Resolves the name relative to this class's package and reads the whole resource as
		// UTF-8.
		return IOUtils.toString(SurveyPagesTest.class.getResourceAsStream(name), StandardCharsets.UTF_8);
	}

	private static <Q, A, Z extends Exception> A post(ServiceDef<Q, A, Z> service, Q q) throws Exception {
		// Sends the request to the engine's RPC URL and reads the answer in the scope of
		// expressSpecs, so pulled ballots of pushed specs can be read.
		return WsClient.post(wellavik.getRpcUrl(), service, q, expressSpecs.scope(XContext.EMPTY));
	}

	private static SurveySpec pushSpec(String xml) throws Exception {
		SurveySpec spec = SurveySpec.MARKUP.reader().read(xml);
		// The spec is noted in the local space before it is pushed, so later pulls can read
		// ballots of it. The push must not report failure.
		expressSpecs.noteChanges(spec);
		Assert.assertFalse(post(ServiceDefs.SPEC_PUSH, new SpecPushRequest(spec, "test")).failed);
		return spec;
	}

	/** Pushes a ballot with the given field values (field, value, ...). */
	private static void pushBallot(SurveySpec spec, String id, String... fieldsAndValues) throws Exception {
		Ballot b = new Ballot(id, spec);
		// Arguments come in field/value pairs, so ("m__feedless", "visit-open") sets one field.
		// With no pairs, the ballot keeps no preset value, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			b.setAsString(fieldsAndValues[i], fieldsAndValues[i + 1]);
		BallotPushRequest q = new BallotPushRequest();
		q.ballots.add(b);
		post(ServiceDefs.BALLOT_PUSH, q);
	}

	private static Ballot pull(String id) throws Exception {
		// FULL asks for whole ballots in the answer's ballots map; STATUS below asks only for the
		// statuses map. Both are keyed by ballot id.
		return post(ServiceDefs.BALLOT_PULL, BallotPull.requestForBallots(Arrays.asList(id), BallotPull.Amount.FULL)).ballots.get(id);
	}

	private static Ballot.Status status(String id) throws Exception {
		return post(ServiceDefs.BALLOT_PULL, BallotPull.requestForBallots(Arrays.asList(id), BallotPull.Amount.STATUS)).statuses.get(id);
	}

	private static <X> String value(Ballot b, Field<X> field) {
		// Turns the field's value in the ballot into its string form, the form the assertions
		// compare.
		return field.unparseValue(field.valueIn(b));
	}

	private HtmlPage open(String ballotId) throws Exception {
		return browser.getWebClient().getPage(wellavik.getUiUrl() + ballotId);
	}

	/** The ballot the open link redirects to (the browser's HTTP client follows such redirects unseen). */
	private static String landOn(String landingId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(wellavik.getUiUrl() + landingId).openConnection();
		// Redirects are switched off so the 302 and its Location header can be read. The id is the
		// last path segment, so a Location ending in "/feedless-visit-open-7" gives
		// "feedless-visit-open-7".
		c.setInstanceFollowRedirects(false);
		Assert.assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		return location.substring(location.lastIndexOf('/') + 1);
	}

	private static HtmlForm form(HtmlPage page) {
		// Every page under test is taken to hold its survey form as the first form.
		return page.getForms().get(0);
	}

	private static HtmlPage press(HtmlPage page, String button) throws Exception {
		return form(page).getButtonByName(button).click();
	}

	private static void choose(HtmlPage page, String name, String value) {
		for (HtmlInput input : form(page).getInputsByName(name))
			if (input.getValueAttribute().equals(value)) input.setChecked(true);
	}

	private static void select(HtmlPage page, String name, String value) {
		form(page).getSelectByName(name).setSelectedAttribute(value, true);
	}

	private static void assertShows(String text, HtmlPage page) {
		// On failure the message is the whole page text.
		Assert.assertTrue(page.asText(), page.asText().contains(text));
	}

	@Test
	public void testTakeSurvey() throws Exception {
		pushBallot(visit, "visit-s3");
		HtmlPage page = open("visit-s3");
		select(page, "dd_colour", "g");
		choose(page, "onf_again", "y");
		choose(page, "onf_spa", "y");
		choose(page, "onf_food", "3");
		// Moving forward without the required name keeps the page and shows the error, and the
		// colour chosen before stays selected.
		page = press(page, "forward_main-pager");
		assertShows("Your name Required", page);
		Assert.assertEquals("g", form(page).getSelectByName("dd_colour").getSelectedOptions().get(0).getValueAttribute());

		// The name holds < and >, and both the thank-you text and the pulled value below must show
		// it unchanged.
		form(page).getInputByName("spl_name").setValueAttribute("Ann <Q>");
		page = press(page, "forward_main-pager");
		assertShows("When were you here?", page);
		// its goodbye form maps the room question, not answered
		assertShows("Sign up", page);
		// Going back and forward again must keep the name already entered.
		page = press(page, "back_main-pager");
		Assert.assertEquals("Ann <Q>", form(page).getInputByName("spl_name").getValueAttribute());
		page = press(page, "forward_main-pager");

		HtmlSelect months = form(page).getSelectByName("cal_visitedYearMonth");
		String february = null;
		// The last option whose value ends in "02" wins, and the assertion below takes its first
		// four characters as the year.
		for (HtmlOption o : months.getOptions())
			if (o.getValueAttribute().endsWith("02")) february = o.getValueAttribute();
		select(page, "cal_visitedYearMonth", february);
		// Day 30 with a February month is rejected, then day 14 is accepted.
		select(page, "cal_visitedDay", "30");
		select(page, "ndd_0_region", "eu");
		select(page, "ndd_1_region", "osl");
		form(page).getTextAreaByName("spl_comment").setText("Fine");
		page = press(page, "forward_main-pager");
		assertShows("This day is not applicable for the month selected", page);
		select(page, "cal_visitedDay", "14");
		page = press(page, "forward_main-pager");
		assertShows("Thank you, Ann <Q>!", page);
		// no part of the first-matching holds: it falls back to its html text, whose condition is false
		Assert.assertFalse(page.asText().contains("Sorry to lose you."));

		Assert.assertEquals(Ballot.Status.FINISHED, status("visit-s3"));
		Ballot b = pull("visit-s3");
		SurveySpec s = b.getSpec();
		// The pulled answers, in order: name, colour, again, spa, gym, food, both regions and the
		// comment. gym is never set on a page, yet "n" is expected.
		Assert.assertEquals("Ann <Q>|g|y|y|n|3|eu|osl|Fine", String.join("|", value(b, s.getField("name")), value(b, s.getField("colour")),
			value(b, s.getField("again")), value(b, s.getField("spa")), value(b, s.getField("gym")), value(b, s.getField("food")),
			value(b, s.getField("region")), value(b, s.getField("m__selection_region")), value(b, s.getField("comment"))));
		Assert.assertTrue(value(b, s.getField("visited")).startsWith(february.substring(0, 4) + "-02-14"));
		// Request details recorded with the ballot are expected as the local address, not mobile
		// and not an open proxy.
		Assert.assertEquals("127.0.0.1 false false", value(b, s.getField("m__log_ip")) + " " + value(b, s.getField("m__is_mobile")) + " "
			+ value(b, s.getField("m__is_open_proxy")));

		// a finished ballot shows its thank-you page and takes no more input
		page = open("visit-s3");
		assertShows("Thank you, Ann <Q>!", page);
	}

	@Test
	public void testOpenLink() throws Exception {
		// The ballot's m__feedless field is set to its own id, and as the checks below require,
		// landing on it redirects to a newly made ballot.
		pushBallot(visit, "visit-open", "m__feedless", "visit-open");
		String id = landOn("visit-open");
		Assert.assertTrue(id, id.startsWith("feedless-visit-open-"));
		assertShows("Your name", open(id));
		// The new ballot is DIRTY, not finished, once it has been opened.
		Assert.assertEquals(Ballot.Status.DIRTY, status(id));
		// A second landing gets a different id, so each landing makes its own ballot.
		Assert.assertNotEquals(id, landOn("visit-open"));

		// a button that leads to the open link
		pushBallot(visit, "visit-s4");
		// Pressing restart on another ballot leads to a page whose path ends in the open link's id
		// and that shows the survey's first page.
		HtmlPage page = press(open("visit-s4"), "restart");
		Assert.assertTrue(page.getUrl().getPath(), page.getUrl().getPath().endsWith("/visit-open"));
		assertShows("Your name", page);

		try {
			// An unknown ballot id is answered with 404, which HtmlUnit throws as
			// FailingHttpStatusCodeException.
			open("visit-unknown");
			Assert.fail();
		} catch (FailingHttpStatusCodeException e) {
			Assert.assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void testRivalTracker() throws Exception {
		// The preset unit_countrystates value "MX" makes the country page show Mexico.
		pushBallot(rt, "rt-s11", "unit_countrystates", "MX");
		HtmlPage page = open("rt-s11");
		assertShows("Mexico", page);
		choose(page, "onf_--rt-country-main", "-3");
		select(page, "ndd_1_rtState", "0");
		page = press(page, "forward_main-pager");
		// back on the country page, the country chosen under "other" is shown again
		page = press(page, "back_main-pager");
		Assert.assertEquals("-3", form(page).getCheckedRadioButton("onf_--rt-country-main").getValueAttribute());
		Assert.assertEquals("0", form(page).getSelectByName("ndd_1_rtState").getSelectedOptions().get(0).getValueAttribute());
		page = press(page, "forward_main-pager");

		// The state select is found as the first select of the form, not by name.
		HtmlSelect states = (HtmlSelect) form(page).getElementsByTagName("select").get(0);
		Assert.assertEquals("Nevada", states.getOptionByValue("3").asText());
		// Chooses value 5, which the pull at the end expects for rt-state; value 3 is checked only
		// for its label.
		states.setSelectedAttribute("5", true);
		page = press(page, "forward_main-pager");

		choose(page, "onf_--rt-brand", "18");
		page = press(page, "forward_main-pager");
		assertShows("Holiday Inn Express San Francisco", page);
		// This radio's name has no "onf_" prefix, unlike the other answers.
		choose(page, "--rt-property", "100504");
		page = press(page, "forward_main-pager");

		assertShows("Hotel Search: USA, California", page);
		// Without JavaScript, the hotel search uses a plain text field and a submit button. Its
		// result 100503 replaces the 100504 chosen before, as the pull below shows.
		form(page).getInputByName("rtpps_no_js_prop_query").setValueAttribute("sloat");
		page = press(page, "rtpps_search_button");
		choose(page, "rtpps_property_id_no_js", "100503");
		page = press(page, "forward_main-pager");
		assertShows("Thank you: Days Inn San Francisco.", page);
		Ballot b = pull("rt-s11");
		Assert.assertEquals("0 5 18 100503", value(b, b.getSpec().getField("rt-country")) + " " + value(b, b.getSpec().getField("rt-state"))
			+ " " + value(b, b.getSpec().getField("rt-brand")) + " " + value(b, b.getSpec().getField("rt-property")));
	}

	@Test
	public void testCaptcha() throws Exception {
		pushBallot(captcha, "captcha-s12");
		HtmlPage page = open("captcha-s12");
		// The first challenge is kept to compare with the one shown after the wrong answer.
		HtmlInput challenge = form(page).getInputByName("recaptcha_challenge_field");
		form(page).getInputByName("recaptcha_response_field").setValueAttribute("wrong");
		page = press(page, "forward_main-pager");
		assertShows("Incorrect, please try again", page);
		// A wrong answer must bring a new challenge, not the old one again.
		Assert.assertNotEquals(challenge.getValueAttribute(), form(page).getInputByName("recaptcha_challenge_field").getValueAttribute());

		String text = form(page).getInputByName("recaptcha_challenge_field").getValueAttribute();
		// Entering the current challenge value as the response is expected to pass the check on
		// this test engine.
		form(page).getInputByName("recaptcha_response_field").setValueAttribute(text);
		page = press(page, "forward_main-pager");
		assertShows("Welcome, human.", page);
	}

	@Test
	public void testBlockInclude() throws Exception {
		pushBallot(outer, "outer-s3");
		HtmlPage page = open("outer-s3");
		// The included spec's two pages appear in place of the blockinclude, between outer's first
		// page and its thanks page. Each page is left with forward.
		for (String text : Arrays.asList("Outer one", "Included one", "Included two")) {
			assertShows(text, page);
			page = press(page, "forward_main-pager");
		}
		assertShows("Thanks from outer.", page);
		Assert.assertEquals(Ballot.Status.FINISHED, status("outer-s3"));
		// Opening the finished ballot again shows its thanks page.
		assertShows("Thanks from outer.", open("outer-s3"));
	}
}
