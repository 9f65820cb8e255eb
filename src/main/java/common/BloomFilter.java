package common;

import java.math.BigInteger;
import java.util.BitSet;

/**
 * A Bloom filter with a configurable hash size and number of probes, picked to approach a target
 * error rate.
 */
public class BloomFilter<T> {

  private final BitSet bs;
  private final int nProbes;
  private final int hashSize;

  /** Multipliers used to derive the hash of each probe. */
  private static final int WEIGHTS[] = new int[] { 3, 41, 104729, 31, 7, 13 };

  /**
   * Creates a Bloom filter for an expected number of {@code approxElements} elements and an error
   * rate of {@code d}.
   */
  public BloomFilter(int approxElements, double d) {
    assert d > 0.000001 : "Optimist!";
    // Probes are ceil(log2(1/d)), capped at the number of weights. For example, d = 0.2 gives
    // ceil(2.32) = 3.
    nProbes = Math.min(WEIGHTS.length, (int) Math.ceil(-Math.log(d) / Math.log(2)));
    assert nProbes <= WEIGHTS.length;
    // Chosen so that (1 - 1/size)^(n*k) = 1/2, which leaves about half the bits set at capacity.
    // For example, n = 500000 and k = 3 give about 2,164,042.
    int size = (int) (1 / (1 - Math.pow(2, -1.0 / (approxElements * nProbes))));
    // A prime modulus spreads the multiples of each weight over all bits.
    hashSize = BigInteger.valueOf(size).nextProbablePrime().intValue();
    bs = new BitSet(hashSize);
  }

  /** Bit index of probe {@code j} (0, 1, ..., {@code nProbes-1}) for hash code {@code i}. */
  private int hash(int i, int j) {
    // The product may overflow and the remainder may be negative. abs maps it into [0, hashSize).
    return Math.abs(i * WEIGHTS[j] % hashSize);
  }

  public void add(T arg) {
    int h = arg.hashCode();
    for (int i = 0; i < nProbes; i++) {
      bs.set(hash(h, i));
    }
  }

  public boolean contains(T arg) {
    int h = arg.hashCode();
    for (int i = 0; i < nProbes; i++) {
      if (!bs.get(hash(h, i))) {
        return false;
      }
    }
    return true;
  }

  /** Utilization of the overall data structure. */
  public double getLoad() {
    return bs.cardinality() * 1.0 / this.hashSize;
  }
}
