/*
 * Unit tests for MemoryUsageCheck that bypass the live memory beans. makeMemoryUsageCheck builds
 * an anonymous subclass whose getMemoryUsage returns fixed OLD_GEN and PERM_GEN usages, and the
 * check is then run through call(initializing). Each test asserts the overall status and matches
 * the rendered result, one line per pool, against an expected pattern. The boundary values are
 * derived from the check's default ratios against a 100 MB max, so the tests follow the defaults
 * if those change.
 */
package common.selftest;

import common.test.RegexMatcher;

import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

import tiny.Empty;

public class MemoryUsageCheckTest {

    /**
     * 100 MB in bytes, which is 104857600.
     */
    private static final long HUNDRED_MB = asMB(100);

    /**
     * The byte counts at which the default heap ratios are reached against a 100 MB max. heapWarn
     * is round(104857600 * 0.80) = 83886080, and heapError is round(104857600 * 0.90) = 94371840.
     */
    private final long heapWarn = getThresholdMB(MemoryUsageCheck.DEFAULT_HEAP_WARN_RATIO, HUNDRED_MB);
    private final long heapError = getThresholdMB(MemoryUsageCheck.DEFAULT_HEAP_ERROR_RATIO, HUNDRED_MB);

    /**
     * Likewise for perm gen: permGenWarn = 94371840 (0.90) and permGenError = 99614720 (0.95).
     */
    private final long permGenWarn = getThresholdMB(MemoryUsageCheck.DEFAULT_PERM_GEN_WARN_RATIO, HUNDRED_MB);
    private final long permGenError = getThresholdMB(MemoryUsageCheck.DEFAULT_PERM_GEN_ERROR_RATIO, HUNDRED_MB);

    /**
     * Rounds to whole bytes so that a ratio boundary lands on an integer used value, and one byte
     * less falls just below it. The result is in bytes.
     */
    private static long getThresholdMB(double thresholdPercent, long max) {
        return Math.round(max * thresholdPercent);
    }

    /**
     * Megabytes to bytes, for example asMB(15) = 15728640.
     */
    private static long asMB(long x) {
        return x * 1024 * 1024;
    }

    @Test
    public void testUsageOkay() throws Exception {
        Properties props = new Properties();
        // The arguments are heap used, heap max, perm gen used and perm gen max. Heap is 50/100 =
        // 0.5 and perm gen is 15/60 = 0.25, both below their warn ratios.
        SelfTestResult rslt = runUsageCheck(props, asMB(50), HUNDRED_MB, asMB(15), asMB(60));
        Assert.assertEquals("wrong status", SelfTest.AppStatus.READY, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Ready", "Ready", 0.5, 100, "Ready", 0.25, 60));
    }

    @Test
    public void testPropertyOverrides() throws Exception {
        Properties props = new Properties();
        // These keys carry the check's name as a prefix ahead of the enum's property prefix and
        // suffix.
        props.setProperty("MemoryUsage.heap.warnRatio", "0.85");
        props.setProperty("MemoryUsage.heap.errorRatio", "0.95");
        props.setProperty("MemoryUsage.permGen.warnRatio", "0.96");
        props.setProperty("MemoryUsage.permGen.errorRatio", "0.98");

        // 0.83 is below the overridden heap warn ratio of 0.85, and 0.92 is below the perm gen
        // warn ratio of 0.96. Both would be warnings under the defaults.
        SelfTestResult rslt = runUsageCheck(props, asMB(83), HUNDRED_MB, asMB(92), HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.READY, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Ready", "Ready", 0.83, 100, "Ready", 0.92, 100));

        // 0.85 equals the heap warn ratio, and because the comparison is >=, it warns.
        rslt = runUsageCheck(props, asMB(85), HUNDRED_MB, asMB(92), HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Warning", "Warning", 0.85, 100, "Ready", 0.92, 100));

        // 0.95 reaches the overridden heap error ratio. Initializing is false, so the error is not
        // downgraded.
        rslt = runUsageCheck(props, asMB(95), HUNDRED_MB, asMB(92), HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.ERROR, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Error", "Error", 0.95, 100, "Ready", 0.92, 100));

        // The perm gen pool alone drives the overall status, at its overridden warn ratio of 0.96.
        rslt = runUsageCheck(props, asMB(83), HUNDRED_MB, asMB(96), HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Warning", "Ready", 0.83, 100, "Warning", 0.96, 100));

        rslt = runUsageCheck(props, asMB(83), HUNDRED_MB, asMB(98), HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.ERROR, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Error", "Ready", 0.83, 100, "Error", 0.98, 100));

        // After clearing, only the perm gen error ratio is overridden. The heap falls back to its
        // 0.80 warn default, so 0.83 becomes a warning.
        props.clear();
        props.setProperty("MemoryUsage.permGen.errorRatio", "0.93");

        // Perm gen at 0.93 meets the new 0.93 error ratio, even though the default warn is 0.90.
        // The overall status is the worse of Warning and Error.
        rslt = runUsageCheck(props, asMB(83), HUNDRED_MB, asMB(93), HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.ERROR, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Error", "Warning", 0.83, 100, "Error", 0.93, 100));

    }

    @Test
    public void testUsageWarn() throws Exception{
        Properties props = new Properties();
        // One byte below each warn threshold stays READY. The expected text still shows 80.0% and
        // 90.0%, because a one-byte difference disappears at one decimal place.
        SelfTestResult rslt = runUsageCheck(props, heapWarn - 1, HUNDRED_MB, permGenWarn - 1, HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.READY, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(),
                regexMatcherFor("Ready", "Ready", MemoryUsageCheck.DEFAULT_HEAP_WARN_RATIO, 100,
                        "Ready", MemoryUsageCheck.DEFAULT_PERM_GEN_WARN_RATIO, 100));

        // Exactly heapWarn bytes gives a ratio of 0.80, which warns.
        rslt = runUsageCheck(props, heapWarn, HUNDRED_MB, asMB(15), asMB(60));
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Warning", "Warning", 0.8, 100, "Ready", 0.25, 60));

        rslt = runUsageCheck(props, asMB(60), HUNDRED_MB, permGenWarn, HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(),
                regexMatcherFor("Warning", "Ready", 0.6, 100,
                        "Warning", MemoryUsageCheck.DEFAULT_PERM_GEN_WARN_RATIO, 100));

        // One byte under the heap error threshold is still only a warning.
        rslt = runUsageCheck(props, heapError - 1, HUNDRED_MB, asMB(15), asMB(60));
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Warning", "Warning", MemoryUsageCheck.DEFAULT_HEAP_ERROR_RATIO, 100, "Ready", 0.25, 60));

        rslt = runUsageCheck(props, asMB(60), HUNDRED_MB, permGenError - 1, HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Warning", "Ready", 0.6, 100, "Warning", MemoryUsageCheck.DEFAULT_PERM_GEN_ERROR_RATIO, 100));

        // Both pools are just below error, so the worst status is WARNING.
        rslt = runUsageCheck(props, heapError - 1, HUNDRED_MB, permGenError - 1, HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(),
                regexMatcherFor("Warning", "Warning", MemoryUsageCheck.DEFAULT_HEAP_ERROR_RATIO, 100,
                        "Warning", MemoryUsageCheck.DEFAULT_PERM_GEN_ERROR_RATIO, 100));
    }

    @Test
    public void testUsageError() throws Exception {
        Properties props = new Properties();
        SelfTestResult rslt = runUsageCheck(props, heapError, HUNDRED_MB, asMB(15), asMB(60));
        Assert.assertEquals("wrong status", SelfTest.AppStatus.ERROR, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), regexMatcherFor(
                "Error", "Error", MemoryUsageCheck.DEFAULT_HEAP_ERROR_RATIO, 100, "Ready", 0.25, 60));

        // A heap warning combined with a perm gen error gives ERROR overall.
        rslt = runUsageCheck(props, heapWarn, HUNDRED_MB, permGenError, HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.ERROR, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(),
                regexMatcherFor("Error", "Warning", MemoryUsageCheck.DEFAULT_HEAP_WARN_RATIO, 100,
                        "Error", MemoryUsageCheck.DEFAULT_PERM_GEN_ERROR_RATIO, 100));

        rslt = runUsageCheck(props, heapError, HUNDRED_MB, permGenError, HUNDRED_MB);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.ERROR, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(),
                regexMatcherFor("Error", "Error", MemoryUsageCheck.DEFAULT_HEAP_ERROR_RATIO, 100,
                        "Error", MemoryUsageCheck.DEFAULT_PERM_GEN_ERROR_RATIO, 100));
    }

    @Test
    public void testHeapUndefined() throws Exception {
        Properties props = new Properties();
        // The MemoryUsage objects are built directly here. The long-based overload passes max as
        // the committed value, and MemoryUsage rejects a negative committed value such as -1. The
        // constructor arguments are init, used, committed, max.
        SelfTestResult rslt = makeMemoryUsageCheck(props,
                new MemoryUsage(-1, asMB(80), HUNDRED_MB, -1), new MemoryUsage(0, asMB(15), asMB(60), asMB(60))).
                call(false);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        // The elapsedTime part accepts an integer or two decimal places and an optional m, n or u
        // prefix on the seconds unit. The undefined pool shows UNDEFINED% and Max=UNDEFINED.
        Assert.assertThat("wrong details", rslt.toString(), RegexMatcher.matches(
                "test=MemoryUsage,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Warning\n" +
                "\tpool=OLD_GEN,status=Warning,usage=UNDEFINED%,Used=80MB,Max=UNDEFINED\n" +
                "\tpool=PERM_GEN,status=Ready,usage=25.0%,Used=15MB,Max=60MB"));

        rslt = makeMemoryUsageCheck(props,
                new MemoryUsage(0, asMB(60), HUNDRED_MB, HUNDRED_MB), new MemoryUsage(-1, asMB(15), asMB(60), -1)).
                call(false);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), RegexMatcher.matches(
                "test=MemoryUsage,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Warning\n" +
                "\tpool=OLD_GEN,status=Ready,usage=60.0%,Used=60MB,Max=100MB\n" +
                "\tpool=PERM_GEN,status=Warning,usage=UNDEFINED%,Used=15MB,Max=UNDEFINED"));

        // With both maxima undefined, each pool warns and the overall status is WARNING. An
        // undefined max never yields ERROR.
        rslt = makeMemoryUsageCheck(props,
                new MemoryUsage(-1, asMB(80), HUNDRED_MB, -1), new MemoryUsage(-1, asMB(15), asMB(60), -1)).
                call(false);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
        Assert.assertThat("wrong details", rslt.toString(), RegexMatcher.matches(
                "test=MemoryUsage,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Warning\n" +
                        "\tpool=OLD_GEN,status=Warning,usage=UNDEFINED%,Used=80MB,Max=UNDEFINED\n" +
                        "\tpool=PERM_GEN,status=Warning,usage=UNDEFINED%,Used=15MB,Max=UNDEFINED"));
    }

    @Test
    public void testNoHeapErrorDuringInitialization() {
        Properties props = new Properties();

        // all green during init
        SelfTestResult rslt = makeMemoryUsageCheck(null, 50L, 100L, 50L, 100L).call(true);
        Assert.assertEquals("wrong status", SelfTest.AppStatus.READY, rslt.getStatus());

        // perm gen error is still reported during init
        rslt = makeMemoryUsageCheck(props, 50L, 100L, 100L, 100L).call(true);
        // PERM_GEN does not downgrade errors during init. 100 of 100 bytes is 1.0, which reaches
        // the 0.95 default error ratio.
        Assert.assertEquals("wrong status", SelfTest.AppStatus.ERROR, rslt.getStatus());

        // heap error is only a warning during init
        rslt = makeMemoryUsageCheck(props, 100L, 100L, 50L, 100L).call(true);
        // Heap 1.0 is above the 0.90 error ratio, but OLD_GEN skips the error branch while
        // initializing and lands on the 0.80 warn check.
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());

        // configured heap error ratio is still only a warning during init
        props.setProperty("MemoryUsage.heap.warnRatio", "0.25");
        props.setProperty("MemoryUsage.heap.errorRatio", "0.30");
        rslt = makeMemoryUsageCheck(props, 50L, 100L, 50L, 100L).call(true);
        // 0.5 is above the configured error ratio of 0.30, but during init it only reaches the
        // 0.25 warn comparison.
        Assert.assertEquals("wrong status", SelfTest.AppStatus.WARNING, rslt.getStatus());
    }

    /**
     * Builds the expected output. Usage is printed as the ratio times 100 with one decimal, and
     * Used as round(max * ratio) in MB. For example, a ratio of 0.83 with a max of 100 gives
     * usage=83.0%,Used=83MB,Max=100MB. The dots in these numbers are regex wildcards.
     */
    private RegexMatcher regexMatcherFor(String overallStatus, String heapStatus, double heapRatio, int heapMax, String permGenStatus, double permGenRatio, int permGenMax) {
        return RegexMatcher.matches(String.format(
                "test=MemoryUsage,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=%s\n" +
                "\tpool=OLD_GEN,status=%s,usage=%1.1f%%,Used=%dMB,Max=%dMB\n" +
                "\tpool=PERM_GEN,status=%s,usage=%1.1f%%,Used=%dMB,Max=%dMB",
                overallStatus,
                heapStatus, heapRatio * 100, Math.round(heapMax * heapRatio), heapMax,
                permGenStatus, permGenRatio * 100, Math.round(permGenMax * permGenRatio), permGenMax ));
    }

    /**
     * Always runs as not initializing.
     */
    private SelfTestResult runUsageCheck(Properties props, long heapUsed, long heapMax, long permGenUsed, long permGenMax) throws Exception{
        return makeMemoryUsageCheck(props, heapUsed, heapMax, permGenUsed, permGenMax).call(false);
    }

    private MemoryUsageCheck makeMemoryUsageCheck(Properties props, long heapUsed, long heapMax, long permGenUsed, long permGenMax) {
        // Committed is set equal to max because MemoryUsage requires committed not to exceed a
        // defined max.
        return makeMemoryUsageCheck(props,
                new MemoryUsage(0, heapUsed, heapMax, heapMax),
                new MemoryUsage(0, permGenUsed, permGenMax, permGenMax));
    }

    private MemoryUsageCheck makeMemoryUsageCheck(Properties props, MemoryUsage heapUsage, MemoryUsage permGenUsage) {
        // The parameters are captured by the anonymous subclass, so every run of this check sees
        // the same fixed usages.
        return new MemoryUsageCheck(props) {
            @Override protected Map<MemoryPool, MemoryUsage> getMemoryUsage() {
                Map<MemoryPool, MemoryUsage> usages = Empty.enumMap(MemoryPool.class);
                usages.put(MemoryPool.OLD_GEN, heapUsage);
                usages.put(MemoryPool.PERM_GEN, permGenUsage);
                // Both pools are always present, so the missing-pool exception is never reached
                // here. The map iterates in enum declaration order, which adds the OLD_GEN block
                // before the PERM_GEN block, the line order the expected text assumes.
                return usages;
            }
        };
    }

}
