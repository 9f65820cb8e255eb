/*
 * Runs AutoTestRunner in a JVM of its own in a temporary folder, naming one whole test class and
 * one class:method test case. The run must exit with 0, and the last line of results.log must
 * report 0 failures and 0 errors out of 12 tests.
 */
package common.test;

import static org.junit.Assert.assertEquals;

import common.Common;
import common.ProcessIOWrapper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tiny.CollUtils;

/** The batch JUnit runner, after Express's start-up (the stand-in in stubs/), writes the results to results.log. */
public class AutoTestRunnerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void runsJUnit4ClassesAndNamedTestCases() throws Exception {
		ProcessIOWrapper run = Programs.run(dir.getRoot(), "common.test.AutoTestRunner", "common.express.InternalIPs$InternalIPsTest",
				"wellavik.pub.cond.ConditionTest:testStringLiteral");
		// Stderr is the assertion message, so a failed run shows why it failed.
		assertEquals(run.getBufferedStderrString(), 0, run.exitValue());
		assertEquals("== 0 failures, 0 errors of 12", CollUtils.last(Common.readToList(new File(dir.getRoot(), "results.log"))));
	}
}
