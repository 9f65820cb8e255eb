/*
 * Exercises Poll loops: an immediate stop, a stop after a few sleeps, a timeout that fails with
 * AssertionError, a timeout tolerated by noRequired, and nanosecond steps.
 */
package common.test;

import java.util.concurrent.TimeUnit;

import tiny.test.Leaks;
import tiny.test.TestCaseWithFixtures;

@Leaks(threads = Leaks.LeakingThreadType.FUBAR)
public class PollTest extends TestCaseWithFixtures {
	
	public void testImmediate() {
		final long start = System.nanoTime();
		// The first next() does not sleep, so stopping at once ends the loop without waiting out
		// the 2000 ms step.
		for (final Poll x : Poll.loop(2000, 10000)) {
			x.stop();
		}
		assertTrue(System.nanoTime() - start < 1000000000);
	}

	public void testWaitOne() {
		final long start = System.nanoTime();
		int count = 0;
		// Count reaches 4 on the fourth pass, after three 100 ms sleeps, so about 300 ms pass.
		for (final Poll x : Poll.loop(100, 10000)) {
			x.stopIf(++count > 3);
		}
		assertTrue(System.nanoTime() - start > 100000000);
	}

	public void testWaitFail() {
		new Check.MustCrash(java.lang.AssertionError.class) {
			public void here() throws Throwable {
				int count = 0;
				// 100 ms allows about ten 10 ms passes, so count never passes 30 and hasNext
				// throws the expected AssertionError.
				for (final Poll x : Poll.loop(10, 100)) {
					x.stopIf(++count > 30);
				}
			}
		};
	}

	public void testWaitNoFail() {
		int count = 0;
		// With noRequired the same timeout just ends the loop; the range 9 to 12 allows for sleep
		// jitter.
		for (final Poll x : Poll.loop(10, 100).noRequired()) {
			x.stopIf(++count > 30);
		}
		assertTrue("count is: " + count, count > 8 && count <= 12);
	}
	
	public void testGranularity() {
		final long start = System.nanoTime();
		int count = 0;
		for (final Poll x : Poll.loop(1, 1000000000, TimeUnit.NANOSECONDS)) {
			x.stopIf(++count > 1);
		}
		assertTrue(System.nanoTime() - start > 1);
	}

}
