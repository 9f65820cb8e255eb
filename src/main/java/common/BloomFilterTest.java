/*
 * Fills a filter built for 500000 ints at error rate 0.2, then checks its load, that every added
 * value is found, and that under a quarter of negated random values match.
 */
package common;

import java.util.Random;

import junit.framework.TestCase;

public class BloomFilterTest extends TestCase {

  public void testFuzzy() {
    Random r = new Random();
    int n = 500000;
    BloomFilter<Integer> fs = new BloomFilter<Integer>(n, 0.2);
    int x[] = new int[n];
    for (int i = n; i-- > 0;) {
      x[i] = r.nextInt(0x7000000);
      fs.add(x[i]);
    }
    System.out.println(fs.getLoad());
    // These assert checks run only when the JVM has assertions enabled.
    assert fs.getLoad() > 0.4 && fs.getLoad() < 0.6;

    int nP = 0, nN = 0;
    for (int i = n; i-- > 0;) {
      if (fs.contains(x[i])) {
        nP++;
      }
      if (fs.contains(-r.nextInt(0x7000000))) {
        nN++;
      }
    }
    System.out.printf("Found %d, %d (%.3f)\n", nP, nN, nN * 1.0 / n);

    assert nN * 4 < n;
    assert nP == n;
  }
}
