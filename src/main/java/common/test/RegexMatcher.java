/*
 * Hamcrest matcher that tests a string against one compiled pattern, requiring either the whole
 * string or any substring to match.
 */
package common.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.junit.internal.matchers.TypeSafeMatcher;

/**
 * Matches a string against a regular expression pattern, either as a full match
 * or as a substring match.
 */

public class RegexMatcher extends TypeSafeMatcher<String>
{

	private final Pattern pat;
	/**
	 * True for contains(), where find() accepts any occurrence; false for matches(), where the
	 * whole input must match, so "b+" on "abbc" passes only when partial.
	 */
	private final boolean partialMatch;

	private RegexMatcher(final String regex, final boolean partialMatch_) {
		pat = Pattern.compile(regex);
		partialMatch = partialMatch_;
	}

	private RegexMatcher(final String regex, final boolean partialMatch_, final int flags) {
		// flags are Pattern flag bits such as Pattern.CASE_INSENSITIVE, applied when the pattern
		// is compiled.
		pat = Pattern.compile(regex, flags);
		partialMatch = partialMatch_;
	}

	public static RegexMatcher matches(final String regex) {
		return new RegexMatcher(regex, false);
	}

	public static RegexMatcher contains(final String regex, final int flags) {
		return new RegexMatcher(regex, true, flags);
	}

	@Override
	public boolean matchesSafely(final String s) {
		final Matcher matcher = pat.matcher(s);
		return partialMatch ? matcher.find() : matcher.matches();
	}

	@Override
	public void describeTo(final Description description) {
		// Both modes give the same text, so the description does not say whether a partial match
		// was allowed.
		description.appendText("a string matching \"" + pat.toString() + "\"");
	}

}
