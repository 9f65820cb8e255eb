/*
 * Reads a small spec from XML with an alternative set and alt, int, string and date fields. It
 * parses condition strings in the spec's scope and evaluates them against a ballot. holds() ties
 * parsing and evaluation together, and each test fills the ballot with setAsString before asking.
 * Script conditions can also write answers back, and emitJS is driven through a JsBuilder that
 * collects the raw text.
 */
package wellavik.pub.cond;

import common.parse.ParseException;
import common.xml.XContext;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.SurveySpec;

/** Conditions parsed in a spec's scope (as spec XML attributes are), evaluated on a ballot, run as scripts, turned into JS. */
public class BallotConditionTest {
	/**
	 * Both fields are rebuilt before each test, so answers set by one test never leak into
	 * another.
	 */
	private SurveySpec spec;
	private Ballot ballot;

	@Before
	public void setUp() throws Exception {
		spec = SurveySpec.MARKUP.reader().read("<spec id='t' version='104'>"
			+ "<altset id='colors'><alt key='1' name='Red' id='R'/><alt key='2' name='Blue' id='B'/></altset>"
			+ "<altfield id='q_color' altset='colors'/><intfield id='q_age'/><stringfield id='q_name'/><datefield id='q_visit'/>"
			+ "<page pagename='p'/></spec>");
		ballot = new Ballot("b1", spec);
	}

	/**
	 * Parses in the lenient scope, so an unknown field name does not fail the parse here.
	 */
	private boolean holds(String condition) {
		return ConditionParser.parse(condition, spec.scope(XContext.EMPTY)).trueFor(ballot);
	}

	@Test
	public void testEvaluate() {
		ballot.setAsString("q_age", "42");
		ballot.setAsString("q_name", "Anna Lee");
		ballot.setAsString("q_color", "2");
		ballot.setAsString("q_visit", "2020-05-01");
		// q_color = 2 compares against the alt key, not the name Blue; ~ must find 'lee' inside
		// 'Anna Lee' even though the case differs.
		Assert.assertTrue(holds("q_age >= 18 and q_age < 65 and q_name ~ 'lee' and q_color = 2"));
		Assert.assertTrue(holds("q_age > -5 and not q_age = -42"));
		Assert.assertTrue(holds("q_visit > '2020-01-01' and q_color not in {1} and not q_age > 42"));
		// Two of the three inner conditions hold (age and color), so "at least 2" is true and
		// "exactly 1" is false.
		Assert.assertTrue(holds("at least 2 of {q_age = 42, q_name = 'x', q_color = 2}"));
		Assert.assertFalse(holds("exactly 1 of {q_age = 42, q_name = 'x', q_color = 2}"));
		// A requires B is false when A holds and B does not: age is 42, but the name is not Bob.
		Assert.assertFalse(holds("q_age = 42 requires q_name = 'Bob'"));
	}

	@Test
	public void testMissingFields() {
		// unset: a string or date reads null, an int its default 0
		Assert.assertTrue(holds("q_name missing and q_visit missing and q_color missing and q_age = 0"));
		// != holds against a missing value, while = and every ordering on the next line fail, so
		// missing never equals or orders against any value.
		Assert.assertTrue(holds("q_name != 'x' and q_visit != '2020-01-01'"));
		Assert.assertFalse(holds("q_name = 'x' or q_name ~ 'x' or q_name in [1..5] or q_visit < '2030-01-01'"));
		// a name the spec lacks is made up as a string field in its scope, refused in its strict scope
		Assert.assertTrue(holds("q_other missing"));
		try {
			ConditionParser.parse("q_nope = 1", spec.strictScope(XContext.EMPTY));
			Assert.fail();
		} catch (ParseException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("q_nope"));
		}
	}

	@Test
	public void testScript() {
		ballot.setAsString("q_age", "42");
		// The script source is a quoted string inside the condition; fields gives the script read
		// access to the ballot's answers and their alternatives.
		Assert.assertTrue(holds("script(\"fields.get('q_age') > 40 && !fields.isValid('q_age', 'old')\")"));
		Assert.assertTrue(holds("script(\"fields.getAltById('q_color', 'B') == '2' && fields.getAltByName('q_color', 'Red') == '1'\")"));
		// only an explicit false is false; a script may set answers
		Assert.assertTrue(holds("script('\\'no\\'')"));
		Assert.assertFalse(holds("script(\"fields.set('q_name', 'Bo'); false\")"));
		Assert.assertEquals("Bo", spec.getField("q_name").valueIn(ballot));
	}

	@Test
	public void testJs() {
		final StringBuilder js = new StringBuilder();
		ConditionParser.parse("q_age > 17 and not q_name in {'a', 'b'} or q_name = 'c'", spec.scope(XContext.EMPTY)).emitJS(new Condition.JsBuilder() {
			public Condition.JsBuilder emit(String raw) { js.append(raw); return this; }
			public Condition.JsBuilder emit(Condition cond) { cond.emitJS(this); return this; }
			public Condition.JsBuilder emitGetter(Field<?> f) { return emit("v('" + f.getKey() + "')"); }
			public Condition.JsBuilder emitString(Object o) { return emit("'" + o + "'"); }
		});
		// The output shows the encoding: "and" sums its operands and compares the sum with the
		// operand count, "or" compares the sum with 0 using >, and "not" compares with 0 using ==.
		// Numbers such as 17 are emitted as quoted strings.
		Assert.assertEquals("( (( ((v('q_age')>'17')+( (_inSet(v('q_name'),'a','b'))==0))==2)+(v('q_name')=='c'))>0)", js.toString());
	}
}
