/*
 * Self-test that rates how full the old-generation and permanent-generation memory pools are and
 * returns the worst status. getMemoryUsage matches each JVM memory pool bean by name to a
 * MemoryPool constant. doTest then passes each usage to that constant's getStatus. getStatus
 * compares used/max against warn and error ratios, taken from test properties or the enum
 * defaults, and adds one detail block per pool. doTest folds the per-pool statuses together with
 * pickWorst. If no old-generation pool is found, getMemoryUsage throws instead of returning a
 * partial map.
 */
package common.selftest;

import common.Called;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Format;
import tiny.Predicate;

/**
 * Check heap and perm gen memory usage; specifically checks/gauges what percentage of each memory
 * pool is used.
 * <p/>
 * Supported properties are:
 * <ul>
 * <li>MemoryUsage.permGen.errorRatio <em>(default {@value #DEFAULT_PERM_GEN_ERROR_RATIO})</em></li>
 * <li>MemoryUsage.permGen.warnRatio <em>(default {@value #DEFAULT_PERM_GEN_WARN_RATIO})</em></li>
 * <li>MemoryUsage.heap.errorRatio <em>(default {@value #DEFAULT_HEAP_ERROR_RATIO})</em></li>
 * <li>MemoryUsage.heap.warnRatio <em>(default {@value #DEFAULT_HEAP_WARN_RATIO})</em></li>
 * </ul>
 * <p/>
 * Notes:
 * <ul>
 * <li>This test gauges what percentage of the <em>max</em> memory available is being used by the
 * process; that only tells you part of the story.</li>
 * <p/>
 * <li>In the event that we're running on a platform where this check doesn't work (that is, we can't
 * find the memory pools), we report an error.</li>
 * </ul>
 */
public class MemoryUsageCheck extends SelfTestBase {

    static final double DEFAULT_HEAP_WARN_RATIO = 0.80;
    static final double DEFAULT_HEAP_ERROR_RATIO = 0.90;

    static final double DEFAULT_PERM_GEN_WARN_RATIO = 0.90;
    static final double DEFAULT_PERM_GEN_ERROR_RATIO = 0.95;

    /**
     * Each constant holds a pool-name pattern, the property prefix for its ratio overrides, its
     * default ratios, and whether error-level usage counts only as a warning while initializing.
     * Only OLD_GEN sets that flag.
     */
    enum MemoryPool {
        /**
         * The alternation accepts any single word before " Old Gen", as in "G1 Old Gen", or the
         * literal "Tenured Gen". fromString uses matches(), so the whole pool name must fit the
         * pattern.
         */
        OLD_GEN("\\w+ Old Gen|Tenured Gen", "heap", DEFAULT_HEAP_WARN_RATIO, DEFAULT_HEAP_ERROR_RATIO, true),
        PERM_GEN("\\w+ Perm Gen", "permGen", DEFAULT_PERM_GEN_WARN_RATIO,
                DEFAULT_PERM_GEN_ERROR_RATIO, false);

        private final Pattern poolNamePattern;
        private final String propName;
        private final double warnRatio;
        private final double errorRatio;
        private final boolean warningsOnlyDuringInit;

        MemoryPool(String poolNameRegex, String propName, double warnRatio, double errorRatio,
                boolean warningsOnlyDuringInit) {
            this.poolNamePattern = Pattern.compile(poolNameRegex);
            this.propName = propName;
            this.warnRatio = warnRatio;
            this.errorRatio = errorRatio;
            this.warningsOnlyDuringInit = warningsOnlyDuringInit;
        }

        /**
         * Gives the constant whose pattern matches the entire pool name. getMemoryUsage treats a
         * null result as an unrelated pool and skips it.
         */
        public static MemoryPool fromString(final String poolName) {
            return CollUtils.find(getMemoryPools(), new Predicate<MemoryPool>(){
                @Override
                public boolean accept(MemoryPool pool) {
                    return pool.poolNamePattern.matcher(poolName).matches();
                }});
        }

        public static List<MemoryPool> getMemoryPools() {
            return Arrays.asList(values());
        }

        /**
         * The status is chosen from used/max. It is ERROR at or above the error ratio, unless this
         * pool only warns during initialization. Otherwise it is WARNING at or above the warn
         * ratio, and READY below that. For example, 85 MB used of a 100 MB max gives 0.85, which
         * is a warning under the 0.80/0.90 heap defaults. As a side effect, a detail block named
         * after the constant is added to theTest.
         */
        public SelfTest.AppStatus getStatus(MemoryUsage usage, MemoryUsageCheck theTest, boolean initializing) {
            long max = usage.getMax();
            SelfTest.AppStatus status;
            String usageStr;
            String usedStr;
            String maxStr;
            // MemoryUsage reports -1 when the max is undefined. With no denominator there is no
            // ratio, so the pool is reported as a warning, and only the used size is formatted.
            if (max == -1) {
                status = SelfTest.AppStatus.WARNING;
                usageStr = "UNDEFINED%";
                usedStr = Format.toSiBytes(usage.getUsed());
                maxStr = "UNDEFINED";
            } else {
                final double percentUsed = (double) usage.getUsed() / max;
                // While initializing, OLD_GEN skips this branch. A heap at 0.95 then falls through
                // to the warn comparison and comes out as WARNING. It only stays READY if the
                // configured warn ratio is above the usage.
                if (percentUsed >= getErrorRatio(theTest) && !(initializing && warningsOnlyDuringInit)) {
                    status = SelfTest.AppStatus.ERROR;
                } else if (percentUsed >= getWarnRatio(theTest)) {
                    status = SelfTest.AppStatus.WARNING;
                } else {
                    status = SelfTest.AppStatus.READY;
                }
                usageStr = Format.DF_PERCENT.format(percentUsed);
                usedStr = Format.toSiBytes(usage.getUsed());
                maxStr = Format.toSiBytes(max);
            }
            // The detail keeps insertion order, so the block renders as status, usage, Used, Max,
            // which is the layout the tests match.
            KeyValueTestDetail detail = new KeyValueTestDetail("status", status.toPrettyString())
                    .put("usage",usageStr)
                    .put("Used", usedStr)
                    .put("Max", maxStr);
            theTest.addTestPropertyBlock("pool", name(), detail);
            return status;
        }

        private double getWarnRatio(MemoryUsageCheck theTest) {
            // The key is the prefix plus a suffix, for example heap.warnRatio. The enum default is
            // the fallback when no such property is set.
            return theTest.getProperty(propName + ".warnRatio", warnRatio);
        }

        private double getErrorRatio(MemoryUsageCheck theTest) {
            return theTest.getProperty(propName + ".errorRatio", errorRatio);
        }
    }

    @Called
    public MemoryUsageCheck() {
        super("MemoryUsage");
    }

    /**
     * Package-private so tests can supply the properties that override the ratios.
     */
    MemoryUsageCheck(Properties props) {
        super("MemoryUsage", props);
    }

    @Override
    public SelfTest.AppStatus doTest(boolean initializing) {
        Map<MemoryPool, MemoryUsage> usages = getMemoryUsage();
        SelfTest.AppStatus status = SelfTest.AppStatus.READY;
        // pickWorst makes the iteration order irrelevant to the result. Any one ERROR pool makes
        // the whole check ERROR.
        for (Map.Entry<MemoryPool, MemoryUsage> entry : usages.entrySet()) {
            status = status.pickWorst(entry.getKey().getStatus(entry.getValue(), this, initializing));
        }
        return status;
    }

    /**
     * Protected so tests can substitute fixed usages instead of reading the live pool beans.
     */
    protected Map<MemoryPool, MemoryUsage> getMemoryUsage() {
        Map<MemoryPool, MemoryUsage> usages = Empty.enumMap(MemoryPool.class);
        List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean poolBean : memoryPoolBeans) {
            MemoryPool pool = MemoryPool.fromString(poolBean.getName());
            if (pool != null) {
                MemoryUsage usage = poolBean.getUsage();
                // kind of a hack: when the G1 Old Gen pool bean reports no max,
                // fall back to the overall heap usage from the MemoryMXBean
                if (usage.getMax() == -1 && "G1 Old Gen".equals(poolBean.getName())) {
                    usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                }
                usages.put(pool, usage);
            }
        }
        // Only the old-generation pool is required. A missing PERM_GEN entry is tolerated and
        // simply contributes no detail block or status.
        if (!usages.containsKey(MemoryPool.OLD_GEN)) {
            throw new IllegalStateException("Didn't find memory pool(s): "
                    + findMissingPools(usages.keySet()));
        }
        return usages;
    }

    /**
     * Lists the constants not among the found keys, for the exception message.
     */
    private String findMissingPools(Set<MemoryPool> existingPools) {
        return CollUtils.filteredCopy(MemoryPool.getMemoryPools(),
                Predicate.Predicates.notInSet(existingPools)).toString();
    }
}
