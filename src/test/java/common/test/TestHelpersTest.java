/*
 * Exercises the shared test helpers, each through a passing case and the failure it reports.
 */
package common.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/** Test helpers: Poll, RegexMatcher, content and diff asserts. */
public class TestHelpersTest {

	@Test
	public void pollTimeoutNamesTheLastValue() {
		int n = 0;
		try {
			// The counter never equals -1, so Poll runs out and throws an AssertionError whose
			// message carries the last value passed, the final n.
			for (Poll p : Poll.loop(20, 60))
				p.stopIfEq(-1, ++n);
			fail();
		} catch (AssertionError e) {
			assertEquals("Poll timed out (value now: " + n + ")", e.getMessage());
		}
	}

	@Test
	public void regexMatcherWholeOrPart() {
		assertThat("order 42", RegexMatcher.matches("order \\d+"));
		// matches needs the whole string to fit, so a digit pattern fails on "order 42". contains
		// accepts a match anywhere, here ignoring case.
		assertFalse(RegexMatcher.matches("\\d+").matchesSafely("order 42"));
		assertThat("ORDER 42", RegexMatcher.contains("order", Pattern.CASE_INSENSITIVE));
	}

	@Test
	public void contentAssertChecksOrderAndAbsence() {
		// With "!" as the prefix, the plain strings are regexes that must appear in the given
		// order, and "!error" must not appear. The bad cases break the order, contain a negated
		// string, and leave out a required one.
		CommonTest.assertContent("<h1>Title</h1><p>body</p>", "!", "Title", "b.dy", "!error");
		for (String[] bad : new String[][] { { "body", "Title" }, { "!body" }, { "missing" } }) {
			try {
				CommonTest.assertContent("<h1>Title</h1><p>body</p>", "!", bad);
				fail(Arrays.toString(bad));
			} catch (AssertionError expected) {
			}
		}
	}

	@Test
	public void unifiedDiffIgnoresMatchingLines() {
		List<String> expected = Arrays.asList("a", "date: 1", "b");
		List<String> actual = Arrays.asList("a", "date: 2", "b");
		// Lines that match an ignore pattern drop out of the comparison, so the differing date
		// lines give null, meaning no difference. Without the pattern, the diff shows them as -
		// and + lines.
		assertNull(CommonTest.equalsWithUnifiedDiff(expected, actual, Collections.singleton(Pattern.compile("date: .*"))));
		String diff = CommonTest.equalsWithUnifiedDiff(expected, actual);
		assertTrue(diff, diff.contains("-date: 1") && diff.contains("+date: 2"));
		try {
			CommonTest.assertEqualsWithUnifiedDiff(expected, actual);
			fail();
		} catch (AssertionError e) {
			assertTrue(e.getMessage().startsWith("Differences found; changes from expected to actual:\n"));
		}
	}
}
