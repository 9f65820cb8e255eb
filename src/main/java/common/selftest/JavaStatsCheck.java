/*
 * Self-test that reads the runtime MXBean and records two properties: when the JVM started,
 * formatted to the second, and its uptime. It always reports READY, so it only gathers information
 * and never fails.
 */
package common.selftest;

import org.joda.time.DateTime;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.TimeUnit;

import tiny.Format;

/**
 * Information gathering test for running jvm time
 */
public class JavaStatsCheck extends SelfTestBase {

    private final RuntimeMXBean runtimeMBean = ManagementFactory.getRuntimeMXBean();

    public JavaStatsCheck() {
        super("JvmStats");
    }

    @Override
    protected SelfTest.AppStatus doTest(boolean _initializing) {
        addTestProperty("jvmStarted", Format.DATE_HOUR_MINUTE_SECOND_FORMATTER.print(new DateTime(
                runtimeMBean.getStartTime())));
        // Uptime arrives in milliseconds, and the conversion truncates, so 1999 ms is recorded as
        // 1.
        addTestProperty("uptimeSec", TimeUnit.SECONDS.convert(runtimeMBean.getUptime(),
                TimeUnit.MILLISECONDS));
        return SelfTest.AppStatus.READY;
    }
}
