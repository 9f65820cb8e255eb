package wellavik.pub;

import common.xml.XContext;

import wellavik.pub.cond.Condition;
import wellavik.pub.cond.ConditionParser;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;

/** README's example of the survey model as a library: a spec read from XML, a ballot, a condition evaluated on it. */
public class LibraryExample {
	public static void main(String[] args) throws Exception {
		SurveySpec spec = SurveySpec.MARKUP.reader().read(
			"<spec id='demo' version='104'><intfield id='q_age'/><stringfield id='q_name'/><page pagename='p1'/></spec>");
		Ballot ballot = new Ballot("b1", spec);
		ballot.setAsString("q_age", "42");
		// Parsed in the spec's scope so the names resolve to its fields; q_name is never set, so
		// "missing" holds for it.
		Condition adult = ConditionParser.parse("q_age >= 18 and q_name missing", spec.scope(XContext.EMPTY));
		System.out.println(adult + ": " + adult.trueFor(ballot));
	}
}
