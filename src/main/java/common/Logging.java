package common;

import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.SimpleLog;
import org.apache.log4j.PropertyConfigurator;

import tiny.Clock;
import tiny.Empty;
import tiny.Format;
import tiny.Pair;
import tiny.Utils;

/**
 * Utility class to handle logging methods.
 */
public class Logging {

    enum LogLevel {
        /**
         * Each level checks its own isXxxEnabled before logging, so callers can pass a built
         * message without a separate check.
         */
        TRACE {
            void log(Log log, String msg) {
                if (log.isTraceEnabled()) {
                    log.trace(msg);
                }
            }

            void log(Log log, String msg, Throwable t) {
                if (log.isTraceEnabled()) {
                    log.trace(msg, t);
                }
            }
        },
        DEBUG {
            void log(Log log, String msg) {
                if (log.isDebugEnabled()) {
                    log.debug(msg);
                }
            }

            void log(Log log, String msg, Throwable t) {
                if (log.isDebugEnabled()) {
                    log.debug(msg, t);
                }
            }
        },
        INFO {
            void log(Log log, String msg) {
                if (log.isInfoEnabled()) {
                    log.info(msg);
                }
            }

            void log(Log log, String msg, Throwable t) {
                if (log.isInfoEnabled()) {
                    log.info(msg, t);
                }
            }
        },
        WARN {
            void log(Log log, String msg) {
                if (log.isWarnEnabled()) {
                    log.warn(msg);
                }
            }

            void log(Log log, String msg, Throwable t) {
                if (log.isWarnEnabled()) {
                    log.warn(msg, t);
                }
            }
        },
        ERROR {
            void log(Log log, String msg) {
                if (log.isErrorEnabled()) {
                    log.error(msg);
                }
            }

            void log(Log log, String msg, Throwable t) {
                if (log.isErrorEnabled()) {
                    log.error(msg, t);
                }
            }
        },
        FATAL {
            void log(Log log, String msg) {
                if (log.isFatalEnabled()) {
                    log.fatal(msg);
                }
            }

            void log(Log log, String msg, Throwable t) {
                if (log.isFatalEnabled()) {
                    log.fatal(msg, t);
                }
            }
        };

        abstract void log(Log log, String msg);

        abstract void log(Log log, String msg, Throwable t);
    }

    private static final Log LOG = Common.getLog();

    /**
     * Releases all Log instances and resets the commons-logging factory to
     * its default implementation.
     */
    public static void resetLogging() {
        // Drops cached Log instances so loggers obtained after this use the newly selected
        // factory.
        LogFactory.releaseAll();
        // Use the default commons-logging factory implementation
        System.setProperty("org.apache.commons.logging.LogFactory",
                "org.apache.commons.logging.impl.LogFactoryImpl");        
    }

    private static boolean defaultLog4jInitialize = true;
    /**
     * Takes effect only for later calls to reinitializeLogging.
     */
    public static void noDefaultLog4jInitialize() {
        defaultLog4jInitialize  = false;
    }
    
    /**
     * Resets the logging and then reintializes log4j.
     */
    public static void reinitializeLogging() {
        resetLogging();

        // Try to use log4j.properties from workdir dir.
        Properties log4jProperties = Workdir.loadProperties("log4j", false);
        // Defaults apply only when the workdir has no log4j properties and
        // noDefaultLog4jInitialize was not called. Otherwise an empty set leaves log4j
        // unconfigured.
        if (log4jProperties.isEmpty() && defaultLog4jInitialize) {
            log4jProperties.put("log4j.rootCategory", "INFO, A1");
            log4jProperties.put("log4j.appender.A1", 
                    "org.apache.log4j.ConsoleAppender");
            log4jProperties.put("log4j.appender.A1.layout", 
                    "org.apache.log4j.PatternLayout");
            log4jProperties.put(
                    "log4j.appender.A1.layout.ConversionPattern", 
                    "%d{ABSOLUTE} %-5p [%t] %-40.40c %x - %m%n");
            // Common logging.
            log4jProperties.put("log4j.logger.common",
                    "INFO");
            log4jProperties.put("log4j.logger.express",
                    "INFO");
            log4jProperties.put("log4j.logger.com.gargoylesoftware.htmlunit",
                    "WARN");
        }        
        if (!log4jProperties.isEmpty()) {
            PropertyConfigurator.configure(log4jProperties);
        }
        // Null check, because this may run before Common.log is set.
        if (Common.log != null) {
            // this is a bit redundant but lets concerned users know that
            // logging was reinitialized.
            Common.log.info("Logging reinitialized");
        }
    }

    // A map used for logging repetitive log messages at WARN or DEBUG which 
    // throttles the volume of logs written so as to not flood the file system.
    private static final Map<LogLevel, Map<Log, Pair<Long, Integer>>>
        logMessageThrottleMap =  Empty.hashMap();
    static {
        // One map per level is made up front, so get never returns null and the map can serve as
        // its lock.
        for (LogLevel ll : EnumSet.allOf(LogLevel.class)) {
            logMessageThrottleMap.put(ll, Empty.<Log, Pair<Long, Integer>>
                    hashMap());
        }
    }
    
    // The maximum number of entries permitted in logMessageThrottleMap.
    private static final int MAX_THROTTLE_MAP_SIZE = 10000;
    
    // Number of messages.
    private static final int MAX_LOG_MESSAGES_PER_PERIOD = 10;
    
    // length of time to reset the message counter for logMessageThrottleMap.
    private static final long LOG_MESSAGE_THROTTLE_WINDOW_MSEC = 30000L;

    public static void warnOrThrottle(Log log, Throwable throwable,
            String format, Object... args) {
        logOrThrottle(LogLevel.WARN, log, throwable, format, args);
    }
    
    public static void warnOrThrottle(Log log, String format, Object... args) {
        warnOrThrottle(log, null, format, args);
    }
    
    public static void debugOrThrottle(Log log, Throwable throwable,
            String format, Object... args) {
        logOrThrottle(LogLevel.DEBUG, log, throwable, format, args);
    }
    
    public static void debugOrThrottle(Log log, String format, Object... args) {
        debugOrThrottle(log, null, format, args);        
    }
    
    /**
     * Throttles logging at the given level so that a logger is not allowed to
     * log more than MAX_LOG_MESSAGES_PER_PERIOD during the last
     * LOG_MESSAGE_THROTTLE_WINDOW_MSEC. We use a throwable to print stack
     * trace.
     */
    private static void logOrThrottle(LogLevel loglevel, Log log, 
            Throwable throwable, String format, Object... args) {
        Map<Log, Pair<Long, Integer>> map = logMessageThrottleMap.get(loglevel);
        // Each level has its own map and lock, so one Log is throttled separately at WARN and at
        // DEBUG.
        synchronized (map) {
            long firstTime = System.currentTimeMillis();
            int count = 0;
            Pair<Long, Integer> pair = map.get(log);
            if (pair != null) {
                // The window is fixed, not sliding: it starts at the first message and only
                // restarts once 30000 ms have passed since then. Inside it the count keeps rising
                // past the limit, so every later call is dropped until the window expires.
                if (pair.first + LOG_MESSAGE_THROTTLE_WINDOW_MSEC > firstTime) {
                    firstTime = pair.first;
                    count = pair.second + 1;
                }
            }
            // Counts 0..9 are logged, so at most 10 messages per logger and level per window. For
            // example, 50 calls in 5 s log the first 10, then nothing until 30 s after the first.
            if (count < MAX_LOG_MESSAGES_PER_PERIOD) {
                // With no throwable given, a fresh Throwable is passed, so every logged message
                // carries the caller's stack trace.
                loglevel.log(log, String.format(format, args), 
                        (throwable != null) ? throwable : new Throwable());
            }
            map.put(log, Pair.cons(firstTime, count));
            // keep the map size bounded, as something depending on this by
            // keeping a pointer to the log in perpetuity, will keep growing
            // this map indefinitely, thereby eating memory
            if (map.size() > MAX_THROTTLE_MAP_SIZE) {
                LOG.error(
                    "The map for log message for " + loglevel + 
                    " throttling contained more than " + MAX_THROTTLE_MAP_SIZE
                    + " entries. Probably someone isn't using it properly " +
                    "with static final Log objects. Clearing it now.", 
                    throwable);
                map.clear();
            }
        }
    }

    /**
     * Logs at INFO the start of a task. Source, company, task name and an
     * optional message are included. The message supports String.format
     * syntax and if null only source, company and taskName are logged.
     */
    public static void logTaskStart(
            final Log log,
            final String source, final String company, final String taskName,
            final String format, final Object... args) {
        // The check skips building the message and reading the clock when INFO is off.
        if (log.isInfoEnabled()) {
            log.info(constructLogMessage(
                    "Task Starting", "startedAt", source, company, taskName,
                    format, args));
        }
    }

    /**
     * Logs at INFO a success report of a task. Source, company, task name and
     * an optional message are included. The message supports String.format
     * syntax and if null only source, company and taskName are logged.
     */
    public static void logTaskSuccess(
            final Log log,
            final String source, final String company, final String taskName,
            final String format, final Object... args) {
        if (log.isInfoEnabled()) {
            log.info(constructLogMessage(
                    "Task Finished", "finishedAt", source, company, taskName,
                    format, args));
        }
    }

    /**
     * Logs at WARN a failure report of a task. Source, company, task name and
     * an optional message are included. The message supports String.format
     * syntax and if null only source, company and taskName are logged.
     */
    public static void logTaskFailure(
            final Log log, final Throwable t,
            final String source, final String company, final String taskName,
            final String format, final Object... args) {
        if (log.isWarnEnabled()) {
            log.warn(constructLogMessage(
                    "Task Failed", "failedAt", source, company, taskName,
                    format, args),
                    t);
        }
    }

    /** Common construction of task related log messages for start/end. */
    private static String constructLogMessage(
            final String introMsg, final String timestampLabel,
            final String source, final String company, final String taskName,
            final String format, final Object[] args) {
        // A null format adds nothing and ignores args. Otherwise the formatted text follows a
        // comma. Example: "Task Starting: source=s, company=unspecified, task=t, startedAt=<time>,
        // n=3".
        final String extras = (format == null) ? "" :
                ", " + String.format(format, args);
        final String time = Format.format(Common.ISO_DATETIME_FORMAT, Clock.now());
        return String.format("%s: source=%s, company=%s, task=%s, %s=%s%s",
                introMsg,
                unspecifiedIfNull(source),
                unspecifiedIfNull(company),
                unspecifiedIfNull(taskName),
                timestampLabel, time, extras);
    }

    /** Replaces a null string so we don't emit nulls into logs. */
    private static String unspecifiedIfNull(final String value) {
        return Utils.coalesce(new String[] {value, "unspecified"});
    }

    /**
     * Limited implementation that does String.format only if trace is enabled
     * so for expensive computations they only get deployed if they needed.
     * 
     * Can be seen as a common debug wrapper <code>debug(Log, String, ...)</code>
     * if the style becomes popular.
     */
    public static void trace(Log log, String msg, Object... args) {
        // The check keeps String.format and argument toString calls from running when trace is
        // off.
        if (log.isTraceEnabled()) {
            log.trace(String.format(msg, args));
        }
    }
    
    /**
     * Unit tests.
     */
    public static class LoggingTest extends TestCase {
        public void testWarnOrThrottle() {
            final StringBuilder sb = new StringBuilder();
            // a dumb log that we can test
            final Log testLog = new SimpleLog("") {
                @Override
                protected void log(int type, Object message, Throwable t) {
                    assertEquals(SimpleLog.LOG_LEVEL_WARN, type);
                    sb.append(message);
                }
            };
            for (int i = 0; i < 100; ++i) {
                // At i == 50 the stored start time is moved back one full window, so the next call
                // opens a new window. 0-9 are logged, 10-49 are dropped and 50-59 are logged.
                if (i == 50) {
                    // simulate time passing
                    Pair<Long, Integer> pair = 
                        logMessageThrottleMap.get(LogLevel.WARN).get(testLog);
                    logMessageThrottleMap.get(LogLevel.WARN)
                        .put(testLog, Pair.cons(
                                pair.first - LOG_MESSAGE_THROTTLE_WINDOW_MSEC,
                                pair.second));
                }
                warnOrThrottle(testLog, "%s, ", i);
            }
            assertEquals("0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, ", sb.toString());
        }        
    }
}
