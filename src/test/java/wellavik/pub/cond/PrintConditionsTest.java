package wellavik.pub.cond;

import static org.junit.Assert.assertEquals;

import common.test.Programs;

import org.junit.Test;

/** ConditionTest's main prints each argument as the condition it parses to. */
public class PrintConditionsTest {
	@Test
	public void mainPrintsParsedConditions() throws Throwable {
		// Printing normalizes: double quotes to single, AND to and, explicit parentheses, "not x
		// in" to "x not in".
		assertEquals("(x = 'a' or (y = 'b' and z = 3))\nx not in {1, 2}\n",
				Programs.stdout("wellavik.pub.cond.ConditionTest", "x = \"a\" or y = 'b' AND z = 3", "not x in {1, 2}"));
	}
}
