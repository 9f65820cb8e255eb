/*
 * Runs StringInterpolator over a LanguageContext built with language 'en' and the third argument
 * 'mb'. The context has the fields 'name' and 'note' and returns null for any other field.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/** Text interpolated in a language context; unbalanced text. */
public class InterpolationTest {
	private final LanguageContext en = new LanguageContext(new LanguageValueProvider() {
		@Override
		public Object getValue(String fieldName) {
			return fieldName.equals("name") ? "Ann" : fieldName.equals("note") ? "a] [=note]" : null;
		}
	}, "en", "mb");

	@Test
	public void textInterpolatedInLanguageContext() throws Exception {
		// Of the [=:lang:] pair only the en text stays. [=?nick:friend] falls back because nick is
		// null. Of the [=%…] pair only mb's text stays.
		assertEquals("Hello Ann, friend! (phone)",
				StringInterpolator.interpolate("[=:en:Hello][=:fr:Bonjour] [=name], [=?nick:friend]! [=%mb:(phone)][=%dt:(desktop)]", en));
		// a value is put in as it is, not interpolated again
		assertEquals("a] [=note]!", StringInterpolator.interpolate("[=note]!", en));
	}

	@Test
	public void unbalancedTextIsAParseError() {
		try {
			// The stray ']' sits at index 9, and the error offset reported is 10, just past it.
			StringInterpolator.interpolate("[=name] a] b", en);
			fail();
		} catch (ParseException e) {
			assertEquals(10, e.getErrorOffset());
		}
		// interpolateWithLogging does not throw; it returns the raw text wrapped in double
		// brackets.
		assertEquals("[[[=name] a] b]]", StringInterpolator.interpolateWithLogging("[=name] a] b", en));
	}
}
