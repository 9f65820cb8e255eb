package common.xml;

import static org.junit.Assert.assertTrue;

import common.test.Programs;

import org.junit.Test;

/** The RELAX NG grammar of the survey spec markup. */
public class RelaxSchemaTest {
	@Test
	public void grammarOfTheSurveySpec() throws Throwable {
		// Whitespace runs are collapsed to one space, so the checks do not depend on the layout.
		String g = Programs.stdout("common.xml.RelaxSchema", "wellavik.pub.spec.SurveySpec").replaceAll("\\s+", " ");
		assertTrue(g, g.startsWith("<grammar> <start> <ref name=\"spec\" /> </start>"));
		// a lookup field's <expansion> tags (an @XSimpleMap) are plain elements, not types of the markup
		assertTrue(g, g.contains("<define name=\"expansion\"> <element name=\"expansion\"> <attribute name=\"id\" /> <attribute name=\"text\" /> </element> </define>"));
		// The lookup field's element has an optional default attribute and then at least one
		// expansion.
		assertTrue(g, g.contains("<optional> <attribute name=\"default\" /> </optional> <oneOrMore> <ref name=\"expansion\" /> </oneOrMore> </element>"));
	}
}
