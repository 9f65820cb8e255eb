package common.propernames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.test.Programs;

import org.junit.Test;

import tiny.Strings;

/** Random proper names from the name lists. */
public class ProperNamesTest {
	@Test
	public void mainPrints100FirstNames() throws Throwable {
		// ProperNames' main prints the first 100 human first names, one per line. The split drops
		// empty strings, so the trailing newline adds no element.
		assertEquals(ProperNames.humanFirstNames.subList(0, 100), Strings.splitNoEmpty(Programs.stdout("common.propernames.ProperNames"), "\n"));
		// "New York" is a city and a state: cities leave out the state names
		assertTrue(ProperNames.usStateNames.contains("New York"));
		assertFalse(ProperNames.cityNames.contains("New York"));
	}
}
