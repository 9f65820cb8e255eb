/*
 * Measures memcached throughput by setting one value of growing size under 2000 keys, then reading
 * each key back and printing store time, fetch time and derived rates. It runs only manually.
 */
package common.caching.serializing;

import common.Common;
import common.test.SpecialTest;

import java.io.Serializable;

import tiny.Pair;

public class MemcachedPerformanceTest extends MemcachedTestCase<MemcachedPerformanceTest.TestEntry> implements SpecialTest.OnlyManual {
	public void test() {
		for (int i = 1; i < 16; i++) {
			// Sizes grow by about 2.08 times per step: i=1 gives round(3^0.667)=2 bytes, and i=15
			// gives 3^10=59049 bytes.
			int size = (int)Math.round(Math.pow(3, i/1.5));
			int n = 2000;
			Pair<Long, Long> p = with(size, n);
			// Both rates use fetch time only; this one is the number of bytes fetched per second
			// divided by 1024.
			int kbPerSecond = (int) (size * n / (p.second / 1e9) / 1024);
			long fetchesPerSecond = (int) ((n) / (p.second / 1e9));
			System.out.println("N: "+n+" Size: "+size+" Store: "+Common.nanoToMs(p.first)+
				" Fetch: "+ Common.nanoToMs(p.second)+
				" kbPerSecond: "+kbPerSecond+
				" FetchesPerSecond: "+fetchesPerSecond);
		}
	}
	
	private Pair<Long, Long> with(int size, int n) {
		byte[] b = new byte[size];
		for (int i=0; i<b.length; i++)
			b[i] = (byte)i;
		TestEntry te = new TestEntry(b);
		long storeTime = System.nanoTime();
		store(n, te);
		storeTime = System.nanoTime() - storeTime;

		long fetchTime = System.nanoTime();
		fetch(n);
		fetchTime = System.nanoTime() - fetchTime;
		return Pair.cons(storeTime, fetchTime);
	}

	protected static class TestEntry implements Serializable {
		byte[] b;
		public TestEntry(byte[] b) {
			this.b = b;
		}
	}

	private void store(int n, TestEntry te) {
		for (int i=0; i<n; i++) {
			getBackend().set(String.valueOf(i), te);
		}
	}

	private void fetch(int n) {
		for (int i=0; i<n; i++) {
			getBackend().get(String.valueOf(i));
		}
	}
}
