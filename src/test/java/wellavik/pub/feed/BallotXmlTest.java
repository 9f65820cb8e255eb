/*
 * Registers one spec in a test spec space and builds the ballot XML instance from that space, so a
 * ballot read back resolves its spec by id. The round-trip test compares written spec XML and
 * ballot field values. The read-rules test checks the c_ to e_ key fallback and checks that broken
 * specs or an unknown spec id raise SAXException.
 */
package wellavik.pub.feed;

import com.google.common.base.Throwables;

import common.xml.XInstance;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

import wellavik.pub.ctx.Space;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.test.SETestUtils;

/** Specs and ballots to and from XML, ballots finding their spec by id in the spec space. */
public class BallotXmlTest {
	/**
	 * The page condition uses &gt; because it sits in an XML attribute; e_note is the field that
	 * the c_note fallback writes to.
	 */
	private static final String SPEC = "<spec id='demo' version='104'>"
		+ "<altset id='colors'><alt key='1' name='Red'/><alt key='2' name='Blue'/></altset><altfield id='q_color' altset='colors'/>"
		+ "<intfield id='q_age'/><stringfield id='q_name'/><datefield id='q_visit'/><stringfield id='e_note'/>"
		+ "<page pagename='p1' condition='q_age &gt;= 18'/></spec>";

	private SurveySpec spec;
	private XInstance<Ballot> ballotXml;

	@Before
	public void setUp() throws Exception {
		Space<SurveySpec> specs = SETestUtils.testSpecSpace();
		specs.register(SurveySpec.MARKUP.reader().read(SPEC));
		// Taken back from the space so that assertSame on a read ballot's spec compares with the
		// registered instance.
		spec = specs.getByKey("demo");
		ballotXml = Ballot.MARKUP.instance(specs);
	}

	@Test
	public void testRoundTrip() throws Exception {
		String specXml = SurveySpec.MARKUP.writer().toString(spec);
		// Writing, reading and writing again must give identical XML.
		Assert.assertEquals(specXml, SurveySpec.MARKUP.writer().toString(SurveySpec.MARKUP.reader().read(specXml)));

		Ballot ballot = new Ballot("b1", spec);
		ballot.setAsString("q_age", "42");
		// Quotes, an apostrophe, an ampersand, angle brackets, a non-ASCII letter and a newline
		// all need escaping in XML.
		ballot.setAsString("q_name", "O'Hara & <Sons> \"ü\"\n2nd line");
		ballot.setAsString("q_color", "2");
		ballot.setAsString("q_visit", "2020-05-01T10:30:00+0000");
		Ballot read = ballotXml.reader().read(ballotXml.writer().toString(ballot));
		Assert.assertSame(spec, read.getSpec());
		for (String field : new String[] { "q_age", "q_name", "q_color", "q_visit" })
			Assert.assertEquals(field, spec.getField(field).valueIn(ballot), spec.getField(field).valueIn(read));
		// The page condition q_age >= 18 holds for 42, which shows the condition is usable on the
		// spec the ballot was read with.
		Assert.assertTrue(read.getSpec().webUI.getCondition().trueFor(read));
	}

	@Test
	public void testReadRules() throws Exception {
		// a c_ field key falls back to the spec's e_ field
		Ballot read = ballotXml.reader().read("<survey id='b2' spec='demo'><value field='c_note' value='hi'/></survey>");
		Assert.assertEquals("hi", spec.getField("e_note").valueIn(read));

		// Each pair is a spec to refuse and the text its root-cause message must contain: an
		// unknown element, version 5, and version 999.
		String[][] refused = { { SPEC.replace("<page", "<bogus/><page"), "'bogus'" }, { SPEC.replace("104", "5"), "Ancient spec" },
			{ SPEC.replace("104", "999"), "Unreadable spec" } };
		for (String[] r : refused)
			try {
				SurveySpec.MARKUP.reader().read(r[0]);
				Assert.fail(r[1]);
			} catch (SAXException e) {
				Assert.assertTrue(r[1], Throwables.getRootCause(e).getMessage().contains(r[1]));
			}
		try {
			ballotXml.reader().read("<survey id='b3' spec='nope'/>");
			Assert.fail();
		} catch (SAXException expected) {
		}
	}
}
