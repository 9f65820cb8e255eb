/*
 * Gathers static helpers used across the program: numeric and byte conversions, null and argument
 * checks that throw, stack-trace based debug output, shared date formatters and regular
 * expressions, resource and file reading with gzip or bzip2 unpacking chosen by file name, a
 * variable-length integer encoding, wrappers around external tools run as child processes, and
 * locked loading and saving of property files. Shared state lives in static fields: the daemon
 * timer `background` runs both the once-a-minute reset of the seen-objects map and every task
 * passed to doLater, and a synchronized counter hands out ids. Static initializers run in textual
 * order, so the work directory and logging are prepared before the class logger is created and
 * before the assertion check logs its warning.
 */
package common;

import common.exception.LoggedFailure;
import common.exception.NonFatalErrorException;
import common.express.WebappConfig;
import common.test.Poll;

import tiny.Fixture;
import tiny.Func;
import tiny.string.HtmlString;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.bzip2.CBZip2InputStream;

import tiny.Clock;
import tiny.CollUtils;
import tiny.Empty;
import tiny.Encoding;
import tiny.Format;
import tiny.Rethrow;
import tiny.Strings;
import tiny.Utils;

/**
 * These are generic utility methods.
 */
public class Common {

    static {
        // This block is the first static initializer, so it runs before any static field of the
        // class is set; the log field below is created only after logging has been reinitialized.
        Workdir.getWorkdir();
        Logging.reinitializeLogging();
    }

    /**
     * getLog resolves its caller through myCaller, which from this static initializer is Common
     * itself, so this is the logger for this class.
     */
    public static final Log log = getLog();

    /**
     * The true argument makes the timer thread a daemon, so pending tasks never keep the JVM from
     * exiting; all tasks share its one thread and run one after another.
     */
    public static final Timer background = new Timer(true);

    private static long uniqueId = 0; // See getUniqueId().

    private static final int INDENT_DEPTH_MAX = 20;
    private static final int INDENT_SPACES = 4;
    private static final String UNICODE_NO_BREAK_SPACE = "\u00A0"; // &nbsp;
    private static final String[] HTML_INDENT;

    static {
        // Entry i holds INDENT_SPACES times i no-break spaces, built by growing one buffer, so
        // HTML_INDENT[2] is eight no-break spaces; valid depths are 0 to INDENT_DEPTH_MAX - 1,
        // that is 0 to 19.
        HTML_INDENT = new String[INDENT_DEPTH_MAX];
        StringBuffer sb = new StringBuffer();
        HTML_INDENT[0] = "";
        for (int i = 1; i < INDENT_DEPTH_MAX; i++) {
            for (int j = 0; j < INDENT_SPACES; j++) { sb.append(UNICODE_NO_BREAK_SPACE); }
            HTML_INDENT[i] = sb.toString();
        }
    }

    /**
     * Holder class, so the map and its clearing task are created only on the first call to
     * neverSeenBefore. Keys are held weakly, so an entry also drops out once nothing else refers
     * to its object.
     */
    private static class NeverSeen {
        static final WeakHashMap<Object, Object> map = new WeakHashMap<Object, Object>();

        static {
            // Clears the map at once and then every 60000 ms, so neverSeenBefore answers true
            // again for an object once a clearing has passed; a warning guarded by it repeats at
            // most about once a minute.
            background.schedule(new TimerTask() {
                @Override
                public void run() {
                    map.clear();
                }
            }, 0, 60000);
        }
    }

    public static Comparator<Object> classNameComparator = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            return o1.getClass().getName().compareTo(o2.getClass().getName());
        }
    };

    /**
     * Looked up with the lowercased word in toPlural and takes precedence over the suffix rules;
     * without this entry "by" would become "bies" by the consonant-plus-y rule.
     */
    private static final Map<String, String> PLURAL_EXCEPTIONS = Empty.hashMap();

    static {
        PLURAL_EXCEPTIONS.put("by", "bys");
    }

    static {
        boolean b = false;
        assert b = true;
        if (!b) { // b is only set when assertions are enabled
            log.warn("Assertions are disabled!");
        }
    }

    /**
     * Returns true when o was not already a key, since put returns the previous value and the
     * stored value is never null; objects equal by equals count as the same key. A null o is
     * accepted, as WeakHashMap allows a null key.
     */
    public static boolean neverSeenBefore(Object o) {
        if (NeverSeen.map.put(o, "") == null) return true;
        return false;
    }

    /**
     * Wraps the arguments in a list, which compares element by element, so equal arguments in the
     * same order find the same entry. A call with a single argument binds to the one-object
     * overload instead, since overload resolution prefers the non-varargs method.
     */
    public static boolean neverSeenBefore(Object... objects) {
        return neverSeenBefore(Arrays.asList(objects));
    }

    /**
     * Scales the millisecond span by Math.random(), which lies in [0, 1), so the result is at or
     * after start and before end when end is later; with start 0 ms, end 1000 ms and a random
     * value of 0.25 the result is 250 ms.
     */
    public static Date randomDate(Date start, Date end) {
        return new Date((long) (start.getTime() + (end.getTime() - start.getTime()) * Math.random()));
    }

    /**
     * Walks the current stack from the innermost frame outward and returns the first frame whose
     * text (class, method, file and line) contains a match for rex; when none matches it returns
     * the frame that called this method.
     */
    public static StackTraceElement blameByRegexp(final java.lang.String rex) {
        final Pattern p = Pattern.compile(rex);
        for (StackTraceElement s : new Exception().getStackTrace()) {
            if (p.matcher(s.toString()).find())
                return s;
        }
        return myCaller();
    }

    /**
     * Index 0 of the trace is this method, 1 is the method that called it and 2 is that method's
     * caller, which is returned. Any failure, such as a stack too short for those indexes, yields
     * a placeholder frame with class "[unknown]" instead of an exception.
     */
    public static StackTraceElement myCaller() {
        try {
            StackTraceElement[] st = new Throwable().getStackTrace();
            // a line number of 1 means the frame is off by one, so skip one more
            if (st[2].getLineNumber() == 1) return st[3];
            return st[2];
        } catch (Throwable t) {
            return new StackTraceElement("[unknown]", "-", "-", 0);
        }
    }

    /**
     * Loads the class named in the frame with Class.forName, which also initializes it; a missing
     * class becomes the exception from Rethrow.rethrowWithComment, with the frame in its message.
     */
    public static Class<?> getClass(final StackTraceElement st) {
        try {
            return Class.forName(st.getClassName());
        } catch (ClassNotFoundException t) {
            throw Rethrow.rethrowWithComment(t, "No class found for " + st);
        }
    }

    /**
     * Names the logger after the class of the method calling getLog, so a class can write static
     * final Log log = Common.getLog(); without naming itself. If that class cannot be loaded, the
     * failure is printed to standard error and the shared log field is returned.
     */
    public static Log getLog() {
        try {
            return LogFactory.getLog(Class.forName(myCaller().getClassName()));
        } catch (Exception ex) {
            String err = "Class.forName on " + myCaller().getClassName() + " failed";
            System.err.println(err);
            log.error(err, ex);
            return log;
        }
    }

    /**
     * Throws when the cast would change the value; 2^31 = 2147483648 casts to a negative int and
     * fails. Values above 2^30 = 1073741824 still convert but log an error naming the caller, at
     * most once per clearing of the neverSeenBefore map, because the key is the interned literal
     * "toInt".
     */
    public static int toInt(long n) {
        if (n != (int) n) throw new LoggedFailure("Can't convert "+n+" to int");
        if (n > (1L<<30) && neverSeenBefore("toInt")) {
            log.error("Running out of int range in "+myCaller(), new Error());
        }
        return (int) n;
    }

    /**
     * Returns null instead of throwing outside the int range: 3000000000L casts to a negative int,
     * the comparison fails and null comes back.
     */
    public static Integer toIntOrNull(long n) {
        int nInt = (int) n;
        return n == nInt ? nInt : null;
    }


    /** Works on bytes with the high bit set. */
    public static byte toUnsignedByte(int n) {
        // Accepts only 0 to 255. For 200 the cast gives byte -56, which fromUnsignedByte maps back
        // to 200, so -56 is returned; 256 casts to 0 and -1 maps back to 255, both differ from n
        // and throw.
        if (n != fromUnsignedByte((byte)n)) throw new LoggedFailure("Can't convert "+n+" to unsigned byte");
        return (byte) n;
    }

    /**
     * Masking with 255 undoes sign extension, so byte -56 becomes 200 and byte -1 becomes 255.
     */
    public static int fromUnsignedByte(byte b) {
        return ((int)b) & (255);
    }

    public static byte toByte(int n) {
        // Accepts only -128 to 127; 128 casts to -128, which differs, so it throws with the
        // wrapped value in the message.
        if (n != (byte) n) throw new LoggedFailure("Can't convert " + n + " to byte (" + ((byte) n) + ")");
        return (byte) n;
    }

    /** Useful for pretty-printing types for debugging. */
    public static void dumpObj(Object o, String pf1, final String pf2) {
        // pf1 prefixes the first line written and pf2 every later line, so nested items line up
        // under the first. Arrays recurse with an index label and a continuation prefix padded
        // with as many spaces as the label has characters; Dumpable objects recurse into the parts
        // from dump(); collections log their class name, then each element; anything else is
        // logged with its toString. All output goes to the debug log.
        String pfx = pf1;
        if (o == null) { log.debug(pfx+"[null]"); return; }
        if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) {
                String s = pfx+i+": ";
                // new String(new char[n]) is n NUL characters, which replace turns into n spaces.
                dumpObj(Array.get(o, i), pfx+s, pf2+new String(new char[s.length()]).replace((char)0, ' '));
                pfx = pf2;
            }
        } else if (o instanceof Dumpable) {
            for (Object part : ((Dumpable) o).dump()) {
                dumpObj(part, pfx+" - ", pf2+"\t ");
                pfx = pf2;
            }
        } else if (o instanceof Collection) {
            log.debug(pfx+o.getClass().getName());
            for (Object part : (Collection<?>)o) {
                dumpObj(part, pfx+" - ", pf2+"\t ");
                pfx = pf2;
            }
        } else {
            log.debug(pfx+o);
        }
    }

    public static void trace(Object... obs) {
        log.debug("Trace at "+myCaller());
        for (Object o : obs) {
            dumpObj(o, ": ", "\t");
        }
    }

    /** Prints the value and returns it.  */
    public static <X> X traced(X x) {
        // myCaller here reports the frame that called traced, so the log line names where the
        // value came from; x passes through unchanged so the call can wrap any expression.
        log.debug(myCaller()+": "+x);
        return x;
    }

    public static byte[] toByteArray(Collection<Byte> bytes) {
        byte[] a = new byte[bytes.size()];
        int i = 0;
        for (byte b : bytes) {
            a[i++] = b;
        }
        return a;
    }

    public static List<Byte> fromByteArray(byte[] bytes) {
        List<Byte> l = Empty.list();
        for (byte b : bytes) l.add(b);
        return l;
    }

    /**
     * The message names the frame that called assertNull; this check runs whether or not
     * assertions are enabled.
     */
    public static <X> void assertNull(X what) {
        if (what != null) throw new AssertionError("Expected null in "+myCaller());
    }

    /**
     * Returns what unchanged so the check can sit inside an expression; a call with exactly a
     * value and a String binds to this overload rather than the varargs ones.
     */
    public static <X> X notNull(final X what, final String string) {
        if (what == null) throw new IllegalStateException(string);
        return what;
    }

    public static <X> X notNull(final X what) {
        if (what == null) throw new IllegalStateException("Unexpected null in "+myCaller());
        return what;
    }

    public static <X> X notNull(final X what, final Object... stash) {
        if (what == null) throw new IllegalStateException(Arrays.toString(stash));
        return what;
    }

    /**
     * The format is applied only when object is null, so building the message costs nothing on the
     * normal path; a String followed by more arguments binds here rather than to the Object
     * varargs overload.
     */
    public static <X> X notNull(final X object, final String format, final Object... args) {
        if (object == null) throw new IllegalStateException(String.format(format, args));
        return object;
    }

    /** Warning: the check is NOT assertion-controlled. */
    public static <X> X notNullNonFatal(final X object, final String format, final Object... args) {
        // Same shape as the formatted notNull but throws NonFatalErrorException, so callers can
        // tell this failure apart from an IllegalStateException.
        if (object == null) throw new NonFatalErrorException(String.format(format, args));
        return object;
    }

    /**
     * String.format runs only when the condition fails; the IllegalArgumentException marks the
     * caller's input as the problem.
     */
    public static void require(boolean condition, String format, final Object... args) {
        if (!condition) throw new IllegalArgumentException(String.format(format, args));
    }

    /**
     * Same as {@link #notNullNonFatal}, but for {@link Collection#isEmpty()}.
     */
    public static <X> Collection<X> notEmpty(final Collection<X> c, final String errMsg) {
        // A null collection is not checked and fails on isEmpty with a NullPointerException.
        if (c.isEmpty()) throw new NonFatalErrorException(errMsg);
        return c;
    }

    public static <X> X logged(final String msg, final X foo) {
        log.warn(msg+" "+foo);
        return foo;
    }

    public static <X> X logged(final X foo) {
        log.warn(foo);
        return foo;
    }

  	public static List<Integer> intArrayToList(int[] a) {
        List<Integer> l = Empty.list();
        for (int i : a) l.add(i);
        return l;
  	}

  	public static int[] listToIntArray(List<Integer> l) {
  		int[] a = new int[l.size()];
  		int k = 0;
		for (int i : l) a[k++] = i;
  		return a;
  	}

    /** Joins each entry's key and value with sep. */
    public static List<String> mapToList(Map<? extends Object, ? extends Object> map, final String sep) {
        // Order follows the map's own iteration order; with sep "=" an entry a -> 1 becomes "a=1",
        // and null keys or values appear as "null".
        List<String> l = new ArrayList<String>();
        for (Map.Entry<? extends Object, ? extends Object> me : map.entrySet())
            l.add(me.getKey()+sep+me.getValue());
        return l;
    }

    /**
     * Splits each string at the first occurrence of sep. The key is the text before it and the
     * value starts one character after that occurrence begins, so "a=b=c" with "=" gives a ->
     * "b=c". A later string with the same key replaces the earlier value.
     */
    public static Map<String, String> listToMap(Collection<String> list, String sep) {
        Map<String, String> m = Empty.hashMap();
        for (String s : list) {
            int k = s.indexOf(sep);
            if (k < 0) {
                // the value in the map may be null. The key in the map
                // may never be null.
                m.put(s, null);
            } else {
                m.put(s.substring(0, k), s.substring(k + 1));
            }
        }
        return m;
    }

    /** Invokes main of the class named by s[numberToSkip] with the arguments after it. */
    public static void chainMain(String[] s, int numberToSkip) throws Throwable {
        // Looks up a public static main(String[]) on the named class by reflection and passes it
        // the array from Tiny.shiftedArray; the null target works because main is static.
        try {
            Class.forName(s[numberToSkip]).getMethod("main", s.getClass()).
                    invoke(null, new Object[]{Tiny.shiftedArray(s, numberToSkip+1)});
        } catch (InvocationTargetException ite) {
            throw ite.getCause();
        }
    }

    /**
     * synchronized on the class makes the read and increment of uniqueId one step, so concurrent
     * callers never get the same value; the counter restarts at 0 with each JVM.
     */
    private synchronized static long getUniqueLong() { return uniqueId++; }

    /** Returns a unique String across this JVM lifetime. */
    public static String getUniqueId() { return String.valueOf(getUniqueLong()); }

    /**
     * month is zero-based as in Calendar, so 0 is January and 11 is December; year must be 1500 to
     * 3000 and day 1 to 31, and the day is not checked against the month's length. The message
     * shows the values in decimal, then in hex. Fields not set here come from the calendar
     * returned by Clock.getThreadLocalCalendarClear.
     */
    public static Date createDateYM0D(int year, int month, int day) {
        if (year < 1500 || year > 3000 || month < 0 || month >= 12 || day <= 0 || day > 31)
            throw new IllegalArgumentException(String.format("Invalid date values: y=%d %d %d (%x %x %x)",
                    year, month, day, year, month, day));
        final Calendar calendar = Clock.getThreadLocalCalendarClear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }

    /** Use only in HTML strings. */
    public static String getHtmlIndent(int depth) {
        // Returns a shared precomputed string, so no allocation happens per call; depth 3 gives
        // twelve no-break spaces.
        if (depth >= INDENT_DEPTH_MAX) throw new IllegalArgumentException("Number of indentation levels must be less than "+INDENT_DEPTH_MAX+", got " + depth);
        return HTML_INDENT[depth];
    }

    /** Use only in HTML strings. */
    public static String htmlIndent(final String s, int depth) {
        // Depth 0 returns s itself; otherwise the precomputed prefix is prepended, so depth 1 adds
        // four no-break spaces.
        if (depth >= INDENT_DEPTH_MAX) throw new IllegalArgumentException("Number of indentation levels must be less than "+INDENT_DEPTH_MAX+", got " + depth+", when indenting '"+s+"'");
        if (depth == 0) return s;
        return HTML_INDENT[depth]+s;
    }

    public static String htmlUnindent(final String s) {
        // Removes every no-break space in s, including ones that htmlIndent did not add.
        return s.replace(UNICODE_NO_BREAK_SPACE, "");
    }

    /** Use only in HTML strings. */
    public static String htmlReplaceIndent(final String s, final String replacement) {
        // Replaces each run of four no-break spaces, one indentation level, so a depth-2 prefix
        // becomes replacement twice; leftover single no-break spaces stay.
        return s.replace(HTML_INDENT[1], replacement);
    }

    @SuppressWarnings("unchecked")
    public static <X> X uncheckedCast(final Object o) { return Utils.uncheckedCast(o); }

    /**
     * Adapts a Runnable to a Callable whose call runs it and returns null; toString prefixes the
     * runnable's own text so logs show what was wrapped.
     */
    public static <X> Callable<X> nullCallable(final Runnable run) {
        return new Callable<X>() {
            @Override
            public String toString() { return "[callable-wrapped]"+run.toString(); }

            public X call() {
                run.run();
                return null;
            }
        };
    }

    /**
     * Runtime exceptions from callable pass through unchanged; any other exception goes to
     * Rethrow.uncheckedThrow.
     */
    public static <X> X callNoException(Callable<X> callable) {
        return callThrowing(callable, RuntimeException.class);
    }

    /**
     * If the caught exception is an instance of exceptionClass it is rethrown as that type,
     * keeping the throws clause precise; any other exception is handed to Rethrow.uncheckedThrow
     * and its result is thrown.
     */
    public static <X, Z extends Exception> X callThrowing(Callable<X> callable, Class<Z> exceptionClass) throws Z {
        try {
            return callable.call();
        } catch (Exception e) {
            if (exceptionClass.isAssignableFrom(e.getClass()))
                throw exceptionClass.cast(e);
            throw Rethrow.uncheckedThrow(e);
        }
    }

    /**
     * Returns null for no arguments; otherwise a new array whose length is the sum of the inputs,
     * with the first array's component type.
     */
    @SafeVarargs
    public static <X> X[] joinArray(final X[]... arrays) {
        return joinArrayPrimitive(arrays);
    }

    /**
     * Uses reflection, so it also joins primitive arrays: int[]{1, 2} and int[]{3} give int[]{1,
     * 2, 3}. A later array whose component type does not fit the first one's makes
     * System.arraycopy throw ArrayStoreException.
     */
    public static <X> X joinArrayPrimitive(final X... arrays) {
        if (arrays.length == 0) return null;
        int i = 0;
        for (Object o : arrays) {
            i += Array.getLength(o);
        }
        final X res = (X) Array.newInstance(arrays[0].getClass().getComponentType(), i);
        int j = 0;
        for (Object o : arrays) {
            int l = Array.getLength(o);
            System.arraycopy(o, 0, res, j, l);
            j += l;
        }
        return res;
    }

    /**
     * Schedules on the shared daemon timer after 1 ms, so the task runs on the timer thread once
     * any task already running there finishes.
     */
    public static void doLater(LogOnFailureTimerTask t) {
        background.schedule(t, 1);
    }

    public static void doLater(LogOnFailureTimerTask t, long delay, TimeUnit tu) {
        background.schedule(t, TimeUnit.MILLISECONDS.convert(delay, tu));
    }

    /** Returns true if integer i is even. */
    public static boolean isEven(final int i) {
        if ((i & 1) == 0) return true; else return false;
    }

    /** Returns true if integer i is odd. */
    public static boolean isOdd(final int i) {
        return !isEven(i);
    }

    /** Returns true if i'th bit is set in bitmap; counts from right, starting 0. */
    public static boolean isBitSet(final int bitmap, final int bitIndex) {
        // Java masks an int shift count to its low five bits, so bitIndex 32 tests bit 0;
        // isBitSet(5, 2) is true because 5 is binary 101.
        if ((bitmap & (1<<bitIndex)) != 0) return true; else return false;
    }

    /**
     * Looks up methodName once on the first object's class and invokes it on every object, casting
     * each result to Integer; an object of another class, a non-Integer result or a missing method
     * ends in the exception from Rethrow.rethrowWithComment naming the method and the first
     * object.
     */
    @SafeVarargs
    @Deprecated
    public static <X> List<Integer> toIntListForDebugOnly(final String methodName, final X... objects) {
        List<Integer> list = Empty.list();
        if (objects.length == 0) return list;
        X first = objects[0];
        try {
            Method m = first.getClass().getMethod(methodName);
            for (X x : objects) {
                Integer i = (Integer) m.invoke(x);
                list.add(i);
            }
        } catch (Exception ex) {
            throw Rethrow.rethrowWithComment(ex, "for "+methodName+" on "+first);
        }
        return list;
    }


    /**
     * @see #toIntListForDebugOnly(String, Object[])
     */
    public static <X> List<String> toListForDebugOnly(final String methodName, final Collection<X> objects) {
        // A null collection gives the single entry "<null>" instead of failing; each result is
        // turned into text with toString, so a null result ends in the wrapped exception.
        if (objects == null) {
            return Collections.singletonList("<null>");
        }

        List<String> list = Empty.list();
        if (objects.size() == 0) return list;
        X first = CollUtils.first(objects);
        try {
            Method m = first.getClass().getMethod(methodName);
            for (X x : objects) {
                String str = m.invoke(x).toString();
                list.add(str);
            }
        } catch (Exception ex) {
            throw Rethrow.rethrowWithComment(ex, "for "+methodName+" on "+first);
        }
        return list;
    }

    public static final String ISO_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Each pattern gets both a Format.SynchronizedDateFormatter and a Joda DateTimeFormatter; Joda
     * formatters are immutable and can be shared between threads.
     */
    public static final Format.SynchronizedDateFormatter ISO_DATE_FORMAT = Format.simpleDateFormatter(ISO_DATE_PATTERN);
    public static final DateTimeFormatter ISO_DATE_FORMATTER = DateTimeFormat.forPattern(ISO_DATE_PATTERN);

    public static final String ISO_DATETIME_PATTERN = ISO_DATE_PATTERN+" HH:mm:ss";
    public static final Format.SynchronizedDateFormatter ISO_DATETIME_FORMAT = Format.simpleDateFormatter(ISO_DATETIME_PATTERN);
    public static final DateTimeFormatter ISO_DATETIME_FORMATTER = DateTimeFormat.forPattern(ISO_DATETIME_PATTERN);

    /**
     * Uses an underscore and hyphens in place of the space and colons, so the text can be part of
     * a file name.
     */
    public static final String ISO_DATETIME_NOSPACE_PATTERN = ISO_DATE_PATTERN+"_HH-mm-ss";
    public static final Format.SynchronizedDateFormatter ISO_DATETIME_FORMAT_NOSPACE = Format.simpleDateFormatter(ISO_DATETIME_NOSPACE_PATTERN);
    public static final DateTimeFormatter ISO_DATETIME_NOSPACE_FORMATTER = DateTimeFormat.forPattern(ISO_DATETIME_NOSPACE_PATTERN);

    public static final String ISO_DATETIME_EXACT_PATTERN = ISO_DATE_PATTERN+"_HH-mm-ss.SSS";
    public static final Format.SynchronizedDateFormatter ISO_DATETIME_EXACT_FORMAT = Format.simpleDateFormatter(ISO_DATETIME_EXACT_PATTERN);
    public static final DateTimeFormatter ISO_DATETIME_EXACT_FORMATTER = DateTimeFormat.forPattern(ISO_DATETIME_EXACT_PATTERN);

    /**
     * Z prints the zone offset as a sign, hours and minutes, without a colon.
     */
    public static final String ISO_DATETIME_EXACT_WITH_TIME_ZONE_PATTERN = ISO_DATE_PATTERN+"_HH-mm-ss.SSS Z";
    public static final DateTimeFormatter ISO_DATETIME_EXACT_WITH_TIME_ZONE_FORMATTER = DateTimeFormat
            .forPattern(ISO_DATETIME_EXACT_WITH_TIME_ZONE_PATTERN);

    public static final Format.SynchronizedDateFormatter SQL_DATETIME_EXACT_FORMAT = Format.simpleDateFormatter("yyyy-MM-dd HH:mm:ss.SSS");

    public static final String ISO_DATE_PATTERN_WITH_SLASHES = "yyyy/MM/dd";
    public static final Format.SynchronizedDateFormatter ISO_DATE_FORMAT_WITH_SLASHES = Format.simpleDateFormatter(ISO_DATE_PATTERN_WITH_SLASHES);

    public static final DateTimeFormatter FULL_YEAR_FORMATTER = DateTimeFormat.forPattern("yyyy");

    public static final String MONTH_PATTERN = "MM";
    public static final DateTimeFormatter MONTH_FORMATTER = DateTimeFormat.forPattern(MONTH_PATTERN);

    public static final String DAY_PATTERN = "dd";
    public static final DateTimeFormatter DAY_FORMATTER = DateTimeFormat.forPattern(DAY_PATTERN);

    public static final String HOUR_PATTERN = "HH";
    public static final DateTimeFormatter HOUR_FORMATTER = DateTimeFormat.forPattern(HOUR_PATTERN);

    public static final String ISO_DATETIME_TIMEZONE_PATTERN = ISO_DATETIME_PATTERN+" (Z)";
    public static final DateTimeFormatter ISO_DATETIME_TIMEZONE_FORMATTER = DateTimeFormat
            .forPattern(ISO_DATETIME_TIMEZONE_PATTERN);

    public static final String ISO_TIME_NOSPACE_TIMEZONE_PATTERN = "HHmmssZ";
    public static final DateTimeFormatter ISO_TIME_NOSPACE_TIMEZONE_FORMATTER = DateTimeFormat
            .forPattern(ISO_TIME_NOSPACE_TIMEZONE_PATTERN);

    /** alphanum, may start with a number */
    public static final String ALPHANUM_ONE_OR_MORE = "[0-9a-zA-Z]+";
    public static final String ALPHANUM_UNDERSCORE_DOT_UNDERSCORE_ONE_OR_MORE = "[a-zA-Z0-9._]+";
    /**
     * The first character must be a letter or underscore and later ones lowercase letters, digits
     * or underscores, so "_" alone matches and "1a" does not. Used as is by the lowercase check
     * and case-insensitively by the pattern below.
     */
    private static final String ALPHANUM_LOWERCASE_UNDERSCORE_ONE_OR_MORE = "[a-z_][a-z0-9_]*";
    /** alphanum and underscore in any case, may NOT start with a number */
    private static final Pattern ALPHANUM_UNDERSCORE_ONE_OR_MORE = Pattern.compile(
            ALPHANUM_LOWERCASE_UNDERSCORE_ONE_OR_MORE, Pattern.CASE_INSENSITIVE);
    public static final String ALPHANUM_LOWER_ONE_OR_MORE = "[0-9a-z]+";

    /**
     * Matches one character other than an ASCII letter or digit, so accented letters also count as
     * non-alphanumeric.
     */
    private static final String NON_ALPHANUM_STRING = "[^0-9a-zA-Z]";
    public static final Pattern NON_ALPHANUM_PATTERN = Pattern.compile(NON_ALPHANUM_STRING);

    public static String formatIsoDateOrNull(Date d) {
        return d == null ? null : ISO_DATE_FORMAT.format(d);
    }

    public static String formatIsoDateTimeOrNull(Date d) {
        return d == null ? null : ISO_DATETIME_FORMAT.format(d);
    }

    /**
     * Null gives null. Otherwise each formatter is tried in order, date with time before date
     * alone, and the first successful parse wins; a string neither accepts ends in
     * NonFatalErrorException.
     */
    public static Date parseIsoDateOrNull(String s) {
        if (s != null) {
            final Format.SynchronizedDateFormatter[] tryDfs = {
                    ISO_DATETIME_FORMAT,
                    ISO_DATE_FORMAT,
            };
            for (final Format.SynchronizedDateFormatter df : tryDfs) {
                try {
                    return df.parse(s);
                } catch (ParseException e) {
                    // We want to try all options, and throw exception only if no valid is possible.
                }
            }
            throw new NonFatalErrorException("Invalid date (must be ISO format with optional time): "+s);
        }
        return null;
    }

    public static int hashCode(final Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /**
     * Unlike a Java assert statement, these checks run even with assertions disabled.
     */
    public static void assertNotNull(final Object... objects) {
        for (final Object o : objects) {
            if (o == null)
                throw new AssertionError("Object is null");
        }
    }

    public static void assertNull(final Object... objects) {
        for (final Object o : objects) {
            if (o != null)
                throw new AssertionError("Object is not null: " + o);
        }
    }

    /**
     * Strings for which Strings.hasContent is false are accepted without compiling.
     */
    public static void verifyValidPatternOrEmpty(String s) {
        if (Strings.hasContent(s)) { // empty strings are not verified
            verifyValidPattern(s);
        }
    }

    /**
     * Compiles s only to learn whether it is a valid regular expression and discards the Pattern;
     * the syntax error's message is carried into the NonFatalErrorException.
     */
    public static void verifyValidPattern(String s) {
        try {
            Pattern.compile(s);
        } catch (final Exception ex) {
            throw new NonFatalErrorException(s+" is not a valid pattern: "+ex.getMessage(), ex);
        }
    }

    /**
     * Lists vowels in both cases and counts y as one; only these ASCII letters match, so an
     * accented vowel is not a vowel here.
     */
    private static final String vowels = "aeiouyAEIOUY";

    public static boolean isVowel(final char c) {
        return vowels.indexOf(c) >= 0;
    }

    @Deprecated
    public static String toPlural(final String word) {
        // Lowercases only for the exception lookup. An input equal to its uppercase form gets an
        // uppercase plural, so "BOX" becomes "BOXES" and "BY" becomes "BYS"; a word without
        // letters such as "42" passes that test too, but uppercasing changes nothing.
        if (word == null) return null;
        String plural = PLURAL_EXCEPTIONS.get(word.toLowerCase());
        if (plural == null) plural = toPluralInternal(word);
        if (word.equals(word.toUpperCase())) plural = plural.toUpperCase();
        return plural;
    }

    /**
     * One-character words get "s". Otherwise rules apply in order: endings s, z, x, sh, ch or o
     * add "es" ("box" to "boxes", "hero" to "heroes"); a lowercase y after a non-vowel becomes
     * "ies" ("city" to "cities"); a final lowercase f becomes "ves" ("leaf" to "leaves"); "fe"
     * becomes "ves" ("knife" to "knives"). Checks through endsWith ignore case, while the y and f
     * checks compare exact characters.
     */
    private static String toPluralInternal(final String word) {
        // Individual exceptions are overridden in PLURAL_EXCEPTIONS, by default
        // just get plural by appending "s".
        final int len = word.length();
        if (len > 1) {
            char last = word.charAt(len - 1);
            char seclast = word.charAt(len - 2);
            if (endsWith(word, "s", "z", "x", "sh", "ch")) return word + "es";
            else if (endsWith(word, "o")) return word + "es";
            else if (!isVowel(seclast) && last == 'y') return word.substring(0, len - 1) + "ies";
            else if (last == 'f') return word.substring(0, len - 1) + "ves";
            else if (endsWith(word, "fe")) return word.substring(0, len - 2) + "ves";
        }
        return word + "s";
    }

    /**
     * Case-insensitive and true at the first matching ending; with no endings given it returns
     * false.
     */
    public static boolean endsWith(final String check, final String... endings) {
        for (final String e : endings) {
            if (check.toLowerCase().endsWith(e.toLowerCase())) return true;
        }
        return false;
    }

    /** Escapes characters outside printable ASCII, and '<', as <hex>. */
    public static String getAsAscii(final String name) {
        // Escaping '<' too keeps the output unambiguous, since a literal '<' could be mistaken for
        // an escape: "a<b" becomes "a<3c>b" and "é" becomes "<e9>". A tab, code 9, becomes "<9>"
        // with no padding.
        if (name == null) return null;
        final StringBuilder sb = Empty.sb();
        for (char c : name.toCharArray()) {
            if (c >= 32 && c <= 126 && c != '<') sb.append(c);
            else sb.append(String.format("<%s>", Integer.toHexString(c)));
        }
        return sb.toString();
    }

    /**
     * For strings the caller knows to be valid: a ParseException becomes an AssertionError, which
     * needs no throws clause.
     */
    public static Date uncheckedParse(final Format.DateFormatter df, final String s) {
        try {
            return df.parse(s);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    public static String onlyAlphanumeric(final String input) {
        // Each non-alphanumeric character gets its own underscore, so "a-b c" becomes "a_b_c" and
        // "a--b" becomes "a__b".
        return NON_ALPHANUM_PATTERN.matcher(input).replaceAll("_");
    }

    public static boolean isOnlyAlphanumeric(final String s) {
        // find looks for any offending character; the empty string has none, so it yields true.
        return !NON_ALPHANUM_PATTERN.matcher(s).find();
    }

    public static void verifyOnlyLowercaseAlphanumericAndUnderscore(String value) {
        // String.matches needs the whole value to match, so "abc_1" passes while "Abc", "1abc" and
        // "" throw.
        if (!value.matches(ALPHANUM_LOWERCASE_UNDERSCORE_ONE_OR_MORE)) {
            throw new NonFatalErrorException("Keyname/Label must be only lowercase English letters and numbers, and cannot start with a number: "+value);
        }
    }

    public static void verifyOnlyAlphanumericAndUnderscore(String value) {
        // Same rule as the lowercase check but case-insensitive, so "Abc_1" passes.
        if (!ALPHANUM_UNDERSCORE_ONE_OR_MORE.matcher(value).matches()) {
            throw new NonFatalErrorException("Identifier must be only English letters and numbers, and cannot start with a number: "+value);
        }
    }


    public static List<String> readResource(final Class<?> clazz, String first, String...more) {
        // Paths.get joins the parts with the platform's name separator before the resource is
        // looked up.
        return readResource(clazz, Paths.get(first, more).toString());
    }

    /** attn! {@link #readToList(Reader)} doest close stream */
    public static List<String> readResource(final Class<?> clazz, final String fn) {
        // The path is resolved by Class.getResourceAsStream against clazz, and a missing resource
        // fails inside unpackStream rather than giving null.
        try {
            return readToList(asReaderUTF8Lenient(getResourceAsStream(clazz, fn)));
        } catch (IOException ex) {
            throw Rethrow.rethrowWithComment(ex, "While reading " + fn + ", " + clazz);
        }
    }

    /** attn! the stream is not closed */
    public static String readResourceToString(final Class<?> clazz, final String fn) {
        try {
            return IOUtils.toString(asReaderUTF8Lenient(getResourceAsStream(clazz, fn)));
        } catch (IOException ex) {
            throw Rethrow.rethrowWithComment(ex, "While reading " + fn + ", " + clazz);
        }
    }

    /**
     * Reads a UTF-8 file into a list of lines, in their original order.
     */
    public static List<String> readToList(final File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return readToList(asReaderUTF8Lenient(in));
        }
    }

    /**
     * Reads all lines from r into an unmodifiable list.
     *
     * @param r is not closed
     */
    public static List<String> readToList(final Reader r) throws IOException {
        // readLine strips line terminators, so "a\r\nb" gives "a" and "b", and empty input gives
        // an empty list; callers get an unmodifiable view.
        final BufferedReader in = new BufferedReader(r);
        List<String> l = Empty.list();
        String line = null;
        while ((line = in.readLine()) != null) {
            l.add(line);
        }
        return Collections.unmodifiableList(l);
    }

    public static InputStream getResourceAsStream(final Class<?> clazz, final String fn) throws IOException {
        // A .gz or .bz2 ending on fn also decides how the bytes are unpacked, so callers receive
        // decompressed content.
        return unpackStream(clazz.getResourceAsStream(fn), fn);
    }

    public static InputStream getResourceAsStreamOrThrowUnchecked(final Class<?> clazz, final String fn) {
        try {
            return getResourceAsStream(clazz, fn);
        } catch (IOException e) {
            throw Rethrow.rethrow(e);
        }
    }

    public static File copyResourceToLocation(final String resource, final Class resourceClass, final File location) {
        // The copy goes to location joined with the resource name, so a resource name with
        // directories needs those directories under location; an existing file is overwritten.
        final File convertFile = new File(location, resource);
        OutputStream out = null;

        try {
            final InputStream resourceStream = getResourceAsStream(resourceClass, resource);
            if (resourceStream == null) {
                throw new FileNotFoundException("Cannot find resource '"+resource+"'");
            }
            out = new FileOutputStream(convertFile);

            final byte [] buf = new byte[4096];
            int bytesRead = -1;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((bytesRead = resourceStream.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
        } catch (IOException e) {
            Rethrow.rethrowWithComment(e, "Cannot copy resource '"+resource+"' to location '"+location.getPath()+"'");
        } finally {
            // Closing in finally releases the output file whether or not the copy failed; a close
            // error is only logged.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (final Exception ex) {
                Common.log.error("Could not close "+out, ex);
            }
        }
        return convertFile;
    }

    public static InputStream unpackStream(InputStream is, final String fn) throws IOException {
        // A missing resource arrives here as null, so the failure names the file instead of
        // surfacing later as a NullPointerException. Names ending in neither .gz nor .bz2 are
        // returned unchanged.
        if (is == null) throw new LoggedFailure("InputStream is null for "+fn);
        if (fn.endsWith(".gz")) {
            is = new BufferedInputStream(new GZIPInputStream(is));
        } else if (fn.endsWith(".bz2")) {
            // Ant's CBZip2InputStream expects its caller to have consumed the two-byte "BZ"
            // signature already, so these reads skip it.
            is.read();
            is.read();
            is = ProtectionLayer.unpackBzip(is);
        }
        return is;
    }

    /** Keeps the bzip2 classes from being loaded until a bz2 stream is unpacked. */
    private static class ProtectionLayer {
        private static InputStream unpackBzip(InputStream is) {
            is = new CBZip2InputStream(is);
            return is;
        }
    }

    /**
     * The PrintWriter has no auto-flush, so callers must flush or close it for bytes to reach os.
     */
    public static PrintWriter asPrintWriterUTF8(final OutputStream os) {
        return asPrintWriter(os, Encoding.CHARSET_UTF8);
    }

    public static PrintWriter asPrintWriter(final OutputStream os, final Charset cs) {
        try {
            return new PrintWriter(new OutputStreamWriter(os, cs.name()));
        } catch (final UnsupportedEncodingException t) {
            throw Rethrow.rethrowWithComment(t, "Should never happen");
        }
    }

    public static Reader asReader(final InputStream in, final String encoding) {
         return new UnicodeReader(in, encoding);
    }

    public static Reader asReaderUTF8Lenient(final InputStream in) {
        return asReader(in, "utf-8");
    }

    public static Reader asReaderUTF8(final InputStream in) {
        return new UnicodeReader(in, "utf-8", true);
    }

    public static void writeDataToFile(String data, File destination) throws IOException {
        // getBytes without a charset encodes with the platform default charset, so non-ASCII text
        // can come out differently on different machines.
        writeDataToFile(data.getBytes(), destination);
    }

    public static void writeDataToFile(byte[] bytes, File destination) throws IOException {
        OutputStream out = null;
        try {
            // FileOutputStream replaces any existing content; closeQuietly in finally ignores
            // errors on close.
            out = new FileOutputStream(destination);
            IOUtils.write(bytes, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }


    /**
     * Any value of the DB_TEST_CASE system property, even "false", turns this on; setIsDbTestCase
     * overrides it later.
     */
    private static boolean IS_DB_TEST_CASE = System.getProperty("DB_TEST_CASE") != null;

    public static void setIsDbTestCase(boolean useDbSanityTest) {
        IS_DB_TEST_CASE = useDbSanityTest;
    }

    public static boolean isDbTestCase() {
        return IS_DB_TEST_CASE;
    }

    /**
     * Holder class: WebappConfig is read on the first isDebugMode call and only then. Any value
     * other than "true", ignoring case, means debug mode, and entering it also calls
     * HtmlString.enableDebugMode at that moment.
     */
    private static class IsDebugModeLazyLoader {
        private static final boolean IS_DEBUG_MODE;
        static {
            IS_DEBUG_MODE = !Boolean.parseBoolean(WebappConfig.getProperty("webapp.production_mode"));
            if (IS_DEBUG_MODE) {
                HtmlString.enableDebugMode();
            }
        }
    }

    /**
     * True unless webapp.production_mode is set to true in {@link WebappConfig}.
     */
    public static boolean isDebugMode() {
        return IsDebugModeLazyLoader.IS_DEBUG_MODE;
    }

    public static boolean isQAEnvironment() {
        // Read on each call; only "true", ignoring case, counts, and a missing property gives
        // false.
        return Boolean.parseBoolean(System.getProperty("qaEnvironment"));
    }

    public static void sleep(long j) {
        try {
            // An interrupt restores the thread's interrupted flag and then ends in an
            // AssertionError, so the caller does not carry on as if the full time had passed.
            Thread.sleep(j);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new AssertionError(ex);
        }
    }

    public static void sleepQuietly(long j) {
        try {
            // On interrupt it returns early with the flag set, so a loop around it can check
            // Thread.interrupted().
            Thread.sleep(j);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepQuietly(final Duration time) {
        sleepQuietly(time.getMillis());
    }

    public static void sleepNanoTick() {
        // Spins, yielding the CPU each turn, until System.nanoTime reports a new value, so
        // timestamps taken before and after the call differ.
        long n = System.nanoTime();
        while (System.nanoTime() == n) {
            Thread.yield();
        }
    }

    public static boolean sleepQuietly(final long duration, final TimeUnit unit) {
        try {
            // Splits the nanoseconds into whole milliseconds and a remainder, the form
            // Thread.sleep(long, int) takes: 1500 microseconds is 1500000 ns, giving sleep(1,
            // 500000). Returns false, with the flag restored, when interrupted.
            long totalnano = unit.toNanos(duration);
            Thread.sleep(totalnano / 1000000, (int)(totalnano % 1000000));
            return true;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Casts through the raw type so one shared getter object serves every subtype X.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <X extends IHasIntegerId> Func<X, Integer> integerIdFunc() {
        return (Func) uncheckedCast(IHasIntegerId.ID_GETTER);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <X extends IHasName> Func<X, String> nameFunc() {
        return (Func) uncheckedCast(IHasName.NAME_GETTER);
    }

    /**
     * matches needs the whole string to be ASCII digits, so "007" passes while "-1", "+1", " 1"
     * and "" fail.
     */
    private static final Pattern intPattern = Pattern.compile("\\d+");
    public static boolean isPositiveOr0Int(final String s) {
        if (s == null) return false;
        return intPattern.matcher(s).matches();
    }
    public static boolean isPositiveOr0Int(final Integer i) {
        if (i == null || i < 0) return false;
        return true;
    }
    public static boolean isPositive(final Integer i) {
        if (i == null || i <= 0) return false;
        return true;
    }

    /**
     * Double.parseDouble ignores surrounding whitespace and accepts "NaN", "Infinity", exponents
     * such as "1e3" and suffixes such as "2d", so all of these count as doubles.
     */
    public static boolean isDouble(final String s) {
        if (s == null) return false;
        try {
            Double.parseDouble(s);
        } catch (NumberFormatException ex) { return false; }
        return true;
    }

    /**
     * close flushes the ObjectOutputStream's buffered data into bout, so it has to come before
     * toByteArray.
     */
    public static byte[] serialize(final Serializable obj) {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final ObjectOutputStream out;
        try {
            out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            out.close();
            return bout.toByteArray();
        } catch (IOException e) {
            throw Rethrow.rethrowWithComment(e, "Could not serialize "+obj);
        }
    }

    /**
     * Any failure, including a class of the stored object that is missing from the classpath, is
     * wrapped with the same message.
     */
    public static Object deserialize(final byte[] bytes) {
        try {
            final ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            final ObjectInputStream in = new ObjectInputStream(bin);
            return in.readObject();
        } catch (Exception e) {
            throw Rethrow.rethrowWithComment(e, "Could not deserialize from byte array");
        }
    }

    // codeIntTight and decodeIntTight form a unique byte mapping for all ints.
    // The output byte array has smaller numbers take less bytes. This implementation
    // produces even numbers for positive ints and odd numbers for negative ones.

    public static void codeIntTight(final OutputStream out, int k)
            throws IOException {
        // Packs sign and magnitude into one number: the magnitude is doubled and the low bit marks
        // a negative value. Bytes carry seven bits each, lowest group first, with the high bit set
        // when more follow. k = 100 gives 200, written as 0xC8 (72 plus the continuation bit) then
        // 0x01; k = -5 gives 11, one byte 0x0B. Math.abs on a long keeps Integer.MIN_VALUE
        // positive, and it takes five bytes.
        long low7 = 0x7F; /*127*/
        long i = Math.abs((long)k)*2;
        if (k < 0) i |= 1;
        byte b;
        do {
            b = toUnsignedByte((int) (i & low7));
            i >>= 7;
            if (i != 0) {
                b |= 0x80;
            }
            out.write(b);
        } while (i != 0);
    }

    /**
     * Collects seven-bit groups from the low end, shifting each by 7 more per byte, until a byte
     * without the high bit. Reading 0xC8 then 0x01 gives 72 + 128 = 200; bit 0 is clear, so the
     * result is 100. BigInteger keeps the sum exact however many bytes arrive.
     */
    public static int decodeIntTight(final InputStream in) throws IOException {
        int shift = 0;
        byte b;
        BigInteger i = BigInteger.ZERO;
        do {
            // The int from read is cut to a byte, so values pushed as signed bytes, as
            // decodeIntTightFromStack does, decode the same as 0 to 255.
            b = (byte) in.read();
            int low7 = b & 0x7F; /*127*/
            i = i.or(BigInteger.valueOf(low7).shiftLeft( 7 * shift++ ));
        } while ((b & 0x80) != 0);
        // For Integer.MIN_VALUE the encoded value is 2^32 + 1; shifting gives 2^31 and negating
        // gives -2^31, which intValue returns as the int minimum.
        boolean neg = i.testBit(0);
        i = i.shiftRight(1);
        if (neg) {
            i = i.negate();
        }
        return i.intValue();
    }

    /**
     * Appends the encoding of k to l; ByteArrayOutputStream never throws IOException on write, so
     * the catch only satisfies the compiler.
     */
    public static void codeIntTight(final List<Byte> l, int k) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            codeIntTight(out, k);
        } catch (IOException ex) {
            throw new AssertionError(ex); // shouldn't happen
        }
        for (byte b : out.toByteArray()) l.add(b);
    }

    public static List<Integer> decodeIntTight(List<Byte> l) {
        // Pushing a reversed copy puts the first byte on top, so pop returns bytes in list order.
        // Decoding repeats until every byte is used; bytes that end inside a number make pop throw
        // EmptyStackException.
        final Stack<Byte> stack = new Stack<Byte>();
        stack.addAll(CollUtils.reversedCopy(l));
        List<Integer> ints = Empty.list();
        while (!stack.isEmpty()) ints.add(decodeIntTightFromStack(stack));
        return ints;
    }

    public static int decodeIntTightFromStack(final Stack<Byte> stack) {
        try {
            return decodeIntTight(new InputStream() {
                @Override public int read() throws IOException {
                    final byte n = stack.pop();
                    return n;
                }
            });
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }

    public static String readFileToString(File f) throws IOException {
        StringWriter sw = new StringWriter();
        IO.copyAndCloseBoth(Common.asReaderUTF8Lenient(new FileInputStream(f)), sw);
        return sw.toString();
    }

    public static final String JAVA_VERSION = System.getProperty("java.version");
    public static String getJavaStats() {
        final Runtime rt = Runtime.getRuntime();
        return String.format("Java %s Mem: %s Used: %s Free: %s", JAVA_VERSION,
                Format.toSiBytes(rt.totalMemory()),
                Format.toSiBytes(Tiny.usedMemory()),
                Format.toSiBytes(rt.freeMemory()));
    }

    /**
     * Entries are applied one after another in the map's iteration order, each on the previous
     * result, so replacements can chain: with a -> b applied before b -> c, "a" becomes "c". A
     * null s is returned as null.
     */
    public static String replace(final String s, final Map<String, String> map) {
        if (s == null) return s;
        String s2 = s;
        for (Map.Entry<String, String> me : map.entrySet()) {
            final String lookfor = me.getKey();
            final String replacewith = me.getValue();
            s2 = s2.replace(lookfor, replacewith);
        }
        return s2;
    }

    /** @see #getStackTrace(Throwable, Throwable) */
    public static String getStackTrace(final Throwable t) {
        return getStackTrace(t, null);
    }

    /** Don't include the part of the stacktrace that's already present in removeContext */
    public static String getStackTrace(final Throwable t, Throwable removeContext) {
        // Compares both traces from the outermost frame inward, starting at index 1, and cuts t's
        // frames up to the first that differs. If t is [a, b, main] innermost first and the
        // context is [x, b, main], the reversed lists agree at index 1 and differ at index 2, so
        // only a is printed. With no difference inside the shorter trace nothing is cut. Causes
        // follow, trimmed against the same context.
        if (t == null) return "\n[no stack trace]";
        final List<String> l = Empty.list();
        List<StackTraceElement> t1 = Empty.list(Arrays.asList(t.getStackTrace()));
        if (removeContext != null) {
            t1 = CollUtils.reverse(t1);
            List<StackTraceElement> t2 = CollUtils.reverse(Empty.list(Arrays.asList(removeContext.getStackTrace())));
            int min = Math.min(t1.size(), t2.size());
            for (int i = 1; i < min; i++) {
                if (!t1.get(i).equals(t2.get(i))) {
                    t1 = t1.subList(i, t1.size());
                    break;
                }
            }
            t1 = CollUtils.reverse(t1);
        }
        // The empty first entry makes the joined text start with a newline; each frame is indented
        // by two tabs.
        l.add("");
        for (final StackTraceElement e : t1) {
            l.add("\t\t"+e.toString());
        }
        final Throwable cause = t.getCause();
        return Strings.joinObjects("\n", l) + (cause != null ? getStackTrace(cause, removeContext) : "");
    }

    /**
     * Maps every frame to its class through getClass, which throws when a frame's class cannot be
     * loaded, then keeps only classes also in classes; true when any remain.
     */
    public static boolean isInStackTrace(final Throwable t, final Set<Class<?>> classes) {
        final Set<Class<?>> tc = Empty.hashSet();
        for (final StackTraceElement st : t.getStackTrace()) {
            tc.add(getClass(st));
        }
        tc.retainAll(classes);
        return !tc.isEmpty();
    }

    /**
     * start must come from System.nanoTime; the difference is truncated to whole milliseconds, so
     * 1999999 ns shows as 1 ms.
     */
    public static String elapsedMs(long start) {
        return String.format("%s ms", nanoToMs(System.nanoTime() - start));
    }

    public static String elapsedMsPretty(long start) {
        return Format.formatPrettyButShortNs(System.nanoTime() - start);
    }

    public static long nanoToMs(long n) {
        return TimeUnit.MILLISECONDS.convert(n, TimeUnit.NANOSECONDS);
    }

    public static long nanoToMicro(long n) {
        return TimeUnit.MICROSECONDS.convert(n, TimeUnit.NANOSECONDS);
    }

    /**
     * Strings that are not plain digits give 0. A digit string above Integer.MAX_VALUE passes the
     * check and then makes parseInt throw NumberFormatException.
     */
    public static int parsePositiveOr0Int(final String t) {
        if (isPositiveOr0Int(t)) {
            return Integer.parseInt(t);
        } else {
            return 0;
        }
    }

    public static int parsePositiveOr0Int(final String t, int def) {
        if (isPositiveOr0Int(t)) {
            return Integer.parseInt(t);
        } else {
            return def;
        }
    }

    /**
     * null gives null; any other string goes through parseIntOrFail, which trims it and throws
     * NonFatalErrorException when it is not a number.
     */
    public static Integer parseIntOrNull(String v) {
        return v == null ? null : parseIntOrFail(v);
    }

    /**
     * Trims first, so " 42 " gives 42; a null t fails on trim with a NullPointerException, which
     * is not caught.
     */
    public static int parseIntOrFail(final String t) {
        try {
            return Integer.parseInt(t.trim());
        } catch (NumberFormatException ex) {
            throw new NonFatalErrorException("Value must be a number: "+t);
        }
    }

    /**
     * Does not trim, unlike parseIntOrFail, so " 42" gives null.
     */
    public static Integer parseIntNoFail(String s) {
        if (s == null) return null;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static Long parseLongNoFail(String s) {
        if (s == null) return null;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Catching Exception also covers the NullPointerException that parseDouble throws for null, so
     * null also ends in NonFatalErrorException.
     */
    public static double parseDoubleOrFail(final String t) {
        try {
            return Double.parseDouble(t);
        } catch (Exception ex) {
            throw new NonFatalErrorException("Value must be a number: "+t);
        }
    }

    /**
     * prefix comes first: true when any element of c starts with it; an empty prefix matches any
     * element, and an empty c gives false.
     */
    public static boolean startsWith(final String prefix, final Collection<String> c) {
        for (final String s : c) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing; calling it marks a variable or parameter as used.
     */
    public static void unused(final Object o) {
    }

    public interface Dumpable {
        Object[] dump();
    }

    /**
     * Without UNICODE_CHARACTER_CLASS, \p{Print} covers printable ASCII only, so tabs, accented
     * letters and other non-ASCII characters also become spaces.
     */
    private static final Pattern CLEAN_CHAR_PATTERN = Pattern.compile("[^\\p{Print}]");
    /**
     * Clean up a string
     * 1) replace all unprintable character to space character
     * 2)remove trim leading and trailing spaces
     */

    public static String cleanString(final String str) {
        return CLEAN_CHAR_PATTERN.matcher(str).replaceAll(" ").trim();
    }

    /**
     * Removes anything from a '<' to the next '>', so "a<b>c" gives "ac" and "1 < 2 > 0" gives "1
     * 0"; entities such as &amp; are left as they are.
     */
    private static final Pattern stripHtmlPattern = Pattern.compile("<[^>]+>");
    public static String stripHtml(final String s) {
        return stripHtmlPattern.matcher(s).replaceAll("");
    }

    /**
     * Prints to standard out the shared prefix, the two differing character codes with their
     * index, and each string from that index; equal strings print only a note.
     */
    public static void printFromFirstDiff(final String s1, final String s2) {
        if (s1.equals(s2)) {
            System.out.println("Strings are equal");
            return;
        }

        // Scans only the shorter length. When one string is a prefix of the other, no mismatch is
        // found there, so common1 stays 0 and both strings print from the start.
        final int n = Math.min(s1.length(), s2.length());
        int common1 = 0;
        for (int i = 0; i < n; ++i) {
            if (s1.charAt(i) != s2.charAt(i)) {
                common1 = i;
                break;
            }
        }

        System.out.println("Common: "+s1.substring(0, common1));
        System.out.println("Diff c: "+(int) s1.charAt(common1)+" vs "+(int) s2.charAt(common1)+" (at "+common1+")");
        System.out.println("Diff 1: "+s1.substring(common1));
        System.out.println("Diff 2: "+s2.substring(common1));
    }

    public static String getFileExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    public static String dos2Unix(final String s) {
        // The regex takes "\r\n" as one unit, so it becomes a single "\n", and a lone "\r" also
        // becomes "\n".
        return s.replaceAll("\r\n?", "\n");
    }

    private static final String[] ordinals = {
        "first",
        "second",
        "third",
        "fourth",
        "fifth",
        "sixth",
        "seventh",
        "eighth",
        "ninth",
        "tenth",
    };
    /**
     * Numbers 1 to 10 get words, so 3 gives "third"; larger numbers give digits and a dot, so 12
     * gives "12.". The positivity check runs only with assertions enabled.
     */
    public static String getOrdinal(final int number) {
        assert(number > 0) : "Must be positive: " + number;
        if (number <= ordinals.length)
            return ordinals[number-1];
        return number + ".";
    }

    /**
     * Lists files only, not directories, each relative to dir and starting with the separator:
     * under /a the file /a/b/c.txt gives "/b/c.txt". Order follows File.listFiles, which does not
     * sort.
     */
    public static List<String> listRecursive(final File dir) {
        final List<String> l = Empty.list();
        listRecursive(dir.getAbsolutePath(), dir, l);
        return l;
    }

    /**
     * Every recursive call keeps the same basePath, so cutting its length off each absolute path
     * leaves the part below the starting directory.
     */
    private static void listRecursive(final String basePath, final File dir, final List<String> fl) {
        for (final File f : dir.listFiles()) {
            if (f.isDirectory()) {
                listRecursive(basePath, f, fl);
            } else {
                fl.add(f.getAbsolutePath().substring(basePath.length()));
            }
        }
    }

    public static File createEmptyTmpDir(final String name) throws IOException {
        // createTempFile reserves a unique name; deleting that file and making a directory with
        // the same name gives an empty directory whose name starts with name.
        final File f = File.createTempFile(name+"-for-test", "-tmp");
        f.delete();
        f.mkdir();
        return f;
    }

    public static int count(final boolean... vals) {
        int cnt = 0;
        for (boolean b : vals) {
            if (b) {
                cnt++;
            }
        }
        return cnt;
    }

    public static int getJvmPID() {
        try {
            // Perl's getppid is the process that started it, this JVM, so the printed number is
            // the JVM's process id; /usr/bin/perl must exist.
            final Process p = Runtime.getRuntime().exec(new String[] { "/usr/bin/perl", "-e", "print getppid()" });
            p.waitFor();
            return Integer.parseInt(IOUtils.toString(p.getInputStream()));
        } catch (Exception t) { throw Rethrow.uncheckedThrow(t); }
    }

    /**
     * Return a array containing value meant for execute a command using sudo.
     * - It will find an absolute path for sudo binary
     */
    public static String[] cmdToSudo(boolean sudo, String... cmdArray) {
        // sudo is located through findExecutableInUsualSuspects, not PATH, and -n makes sudo fail
        // instead of prompting for a password. Without sudo the array is returned as given.
        if (sudo) {
            final String[] sudoCmdArray = new String[cmdArray.length + 2];
            sudoCmdArray[0] = findExecutableInUsualSuspects("sudo").getAbsolutePath();
            sudoCmdArray[1] = "-n";
            System.arraycopy(cmdArray, 0, sudoCmdArray, 2, cmdArray.length);
            return sudoCmdArray;
        } else {
            return cmdArray;
        }
    }

    /**
     * Runs the cmd.
     * @param sudo - if true, run the command using sudo -n
     * @return true if execution was successful (return 0), false otherwise
     */
    private static boolean runProcess(boolean sudo, String... cmd) {
        // Any output on standard error counts as failure and throws, even with exit code 0;
        // otherwise the result reflects the exit code. Checked exceptions go through
        // Rethrow.uncheckedThrow.
        try {
            String[] cmdArray = cmdToSudo(sudo, cmd);
            final Process p = Runtime.getRuntime().exec(cmdArray);
            p.waitFor();
            String error = IOUtils.toString(p.getErrorStream());
            if (error.length() != 0) {
                throw new RuntimeException("Failed to run " + Strings.join(" ", cmdArray) + ": " + error);
            }
            if (p.exitValue() == 0) {
                return true;
            }
            return false;
        } catch (final Exception t) {
            throw Rethrow.uncheckedThrow(t);
        }
    }

    /**
     * Check if a specified file is opened by some process.
     * @param file - absolute path for file to check
     * @param sudo - if sudo should be used
     * @return true if is still open, else false
     */
    public static boolean isFileCurrentlyOpen( final File file, boolean sudo) {
        // lsof exits with 0 when some process has the file open, which runProcess turns into true;
        // a missing lsof binary goes through Rethrow.uncheckedThrow.
        try {
            return runProcess(sudo, findExecutableInUsualSuspectsOrThrow("lsof").getAbsolutePath(), file.getAbsolutePath());
        } catch (final FileNotFoundException fne) { throw Rethrow.uncheckedThrow(fne); }
    }

    /**
     * Change permission for a specified file.
     * @param file - absolute path for file to check
     * @param permission - file permission using octal numeric representation, e.g 0600, 0640, 0666.
     * @param sudo - if sudo should be used
     * @return true if command exit code was 0, else false
     */
    public static boolean changeFilePermission( final File file, final String permission, boolean sudo) {
        // permission is handed to chmod unchanged as its mode argument.
        try {
            return runProcess(sudo, findExecutableInUsualSuspectsOrThrow("chmod").getAbsolutePath(), permission, file.getAbsolutePath());
        } catch (final FileNotFoundException fne) { throw Rethrow.uncheckedThrow(fne); }
    }

    public static void dumpThreads() {
        try {
            // Sends SIGQUIT to the parent of the Perl process, which is the JVM; the JVM answers
            // SIGQUIT by printing a thread dump to its standard output. A failure to start Perl is
            // only printed in red.
            final Process p = Runtime.getRuntime().exec(new String[] { "/usr/bin/perl", "-e", "kill 'QUIT', getppid()" });
            p.waitFor();
        } catch (final Exception e) {
            Color.RED.println("exec failed: "+e);
        }
    }

    /** Color ansi stuff. Note: only use for logging and debugging. */
    public enum Color {
        /**
         * Each constant holds the parameter of an ANSI SGR escape, such as "31" for red text or
         * "1;31" for bold red.
         */
        RED("31"),
        BRED("1;31"),
        GREEN("32"),
        BGREEN("1;32"),
        BROWN("33"),
        BLUE("34"),
        PURPLE("35"),
        CYAN("36"),
        PLAIN("37"),
        GRAY("90"),
        WHITE("1"),
        YELLOW("93");

        String ss;

        Color(String code) { this.ss = code; }

        public String wrap(final Object o) {
            // Codes are added only when the ansi system property is set, whatever its value; the
            // trailing "\033[0m" resets attributes so later output is unaffected. Output goes to
            // standard error.
            return ANSI ? ("\033["+ss+"m"+o+ "\033[0m") : ""+o;
        }

        public void println(final Object o) {
            System.err.println(wrap(o));
        }

        public void print(final Object o) {
            System.err.print(wrap(o));
        }

        public void printf(final String string, final Object... o) { print(String.format(string, o)); }

        public static final boolean ANSI = System.getProperty("ansi") != null;
    }

    /**
     * Pairs of directory and file-name suffix, searched in this order; only one entry adds ".exe".
     */
    private static final String[] usualSuspectsExecutableLocations = {
        "/usr/bin", "",
        "/usr/local/bin", "",
        "/opt/local/bin", "",
        "/sw/bin", "",
        "c:\\cygwin\\bin", ".exe",
        "/bin", "",
        "/usr/sbin", "",
    };

    /** Looks for an executable locally in a few usual suspects locations.
     * Will not try to run anything to figure out the PATH. */
    public static File findExecutableInUsualSuspects(String fn) {
        // Steps through the table two entries at a time and returns the first path that exists, or
        // null when none does. Existence is the only test, so a file that is not executable would
        // also be returned.
        for (int i = 0; i < usualSuspectsExecutableLocations.length; i += 2) {
            File f = new File(
                    usualSuspectsExecutableLocations[i] + File.separatorChar + fn +
                            usualSuspectsExecutableLocations[i+1]);
            if (f.exists())
                return f;
        }
        return null;
    }

    public static File findExecutableInUsualSuspectsOrThrow(String fn) throws FileNotFoundException {
        File file = findExecutableInUsualSuspects(fn);
        if (file == null)
            throw new FileNotFoundException("Executable not found: "+fn);
        return file;
    }

    /** Adds the executable's path to cmds, or env followed by bin if it is not found. */
    public static void addExecutableToCommand(final List<String> cmds, final String bin) throws FileNotFoundException {
        // A binary found in a usual location is added by absolute path; otherwise env's path and
        // bin are added, so env looks bin up on PATH when the command runs. Only when env is
        // missing too does it throw.
        File f = findExecutableInUsualSuspects(bin);
        if (f != null) {
            // executable found, use as-is
            cmds.add(f.getAbsolutePath());
        } else {
            f = findExecutableInUsualSuspects("env");
            if (f == null) {
                throw new FileNotFoundException("Executable not found: "+bin);
            }

            // executable not found, assume is in PATH
            cmds.add(f.getAbsolutePath());
            cmds.add(bin);
        }
    }

    public static String className(Object obj) {
        return obj == null ? "null" : obj.getClass().getName();
    }

    public static <X extends Throwable> X initCause(final X x, final Throwable cause) {
        // Returns x so it can be thrown in one expression; Throwable.initCause throws
        // IllegalStateException when x already has a cause.
        x.initCause(cause);
        return x;
    }

    /**
     * True when any value is true; no arguments give false, while allOf with no arguments gives
     * true.
     */
    public static boolean oneOf(boolean... vals) {
        for (final boolean b : vals) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    public static boolean allOf(boolean... vals) {
        for (final boolean b : vals) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    public static boolean allOf(List<Boolean> vals) {
        // ArrayUtils.toPrimitive throws NullPointerException for a null element.
        return allOf(ArrayUtils.toPrimitive(vals.toArray(new Boolean[0])));
    }

    /**
     * Null counts as neither true nor false, so isTrue(null) and isFalse(null) are both false.
     */
    public static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    public static boolean isFalse(Boolean b) {
        return b != null && !b;
    }

    /**
     * The name must match a constant exactly, including case; an unknown name gives null, but a
     * null s makes Enum.valueOf throw NullPointerException, which is not caught.
     */
    public static <T extends Enum<T>> T enumValueOrNull(final Class<T> enumType, final String s) {
        try {
            return Enum.valueOf(enumType, s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Ordinals index the constants in declaration order; out-of-range values, negatives included,
     * give null.
     */
    public static <T extends Enum<T>> T enumValueFromOrdinalOrNull(final Class<T> enumType, final int n) {
        final T[] allEnumValues = enumType.getEnumConstants();
        if (n < 0 || n >= allEnumValues.length) return null;
        return allEnumValues[n];
    }

    public static <T extends Enum<T>> T enumValueFromOrdinalOrNull(final Class<T> enumType, final String s) {
        // null gives null and " 2 " is trimmed to ordinal 2; text that is not a number throws
        // NonFatalErrorException rather than giving null.
        final Integer n = parseIntOrNull(s);
        return n == null ? null : enumValueFromOrdinalOrNull(enumType, n);
    }

    public static Fixture wrapFixture(final Fixture outer, final Fixture inner) {
        return new CommonClosure4(outer, inner);
    }

    public static Properties loadUtf8Properties(final File file) throws IOException {
        return loadProperties(file, Encoding.CHARSET_UTF8);
    }

    public static Properties loadUtf8Properties(final Class<?> clazz, final String fn) throws IOException {
        // try-with-resources closes the resource stream after loading; the content is unpacked by
        // extension and read as UTF-8, unlike Properties.load(InputStream), which reads
        // ISO-8859-1.
        try (InputStream is = Common.getResourceAsStream(clazz, fn)) {
            final Properties properties = new Properties();
            properties.load(new InputStreamReader(is, Encoding.CHARSET_UTF8));
            return properties;
        }
    }

    public static Properties loadUtf8PropertiesOrBlank(final File file) throws IOException {
        // A missing file gives an empty Properties; a file that exists but cannot be read still
        // throws.
        return file.exists() ? loadUtf8Properties(file) : new Properties();
    }

    /**
     * channel.lock waits while another process holds an overlapping lock, but throws
     * OverlappingFileLockException at once when this JVM already holds or is waiting for one; that
     * case is retried for as long as the Poll loop keeps iterating, and the last such exception is
     * thrown afterwards. Other IOExceptions end the retry immediately.
     */
    public static FileLock retryFileLock(final FileChannel channel, final long position, final long size, final boolean shared) throws IOException {
        OverlappingFileLockException ex = null;

        for (final Poll p : Poll.loop(1, 100, TimeUnit.MILLISECONDS).noRequired()) {
            try {
                return channel.lock(position, size, shared);
            } catch (OverlappingFileLockException e) {
                ex = e;
            }
        }
        assert ex != null : "retryFileLock finished without an exception";
        throw ex;
    }

    public static Properties loadProperties(final File file, final Charset charset) throws IOException {
        final Properties properties = new Properties();
        // Opened for reading, which a shared lock needs; the lock spans every position, 0 to
        // Long.MAX_VALUE, so readers can overlap while saveProperties' exclusive lock keeps them
        // out.
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
             Reader reader = Channels.newReader(channel, charset.newDecoder(), -1)) {
            // The inner try releases the lock as soon as loading ends, before the reader and
            // channel close.
            try (FileLock lock = retryFileLock(channel, 0, Long.MAX_VALUE, true)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    public static void saveProperties(final Properties properties,
            final String comment,
            final File file,
            final Charset charset) throws IOException {

        // Opened for writing, which the exclusive lock needs; CREATE makes the file when it is
        // missing.
        try (FileChannel channel = FileChannel.open(file.toPath(),
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE);
             Writer writer = Channels.newWriter(channel, charset.newEncoder(), -1)) {
            try (FileLock lock = retryFileLock(channel, 0, Long.MAX_VALUE, false)) {
                // Truncating only once the lock is held keeps a reader under the shared lock from
                // seeing an emptied file; without truncating, new content shorter than the old
                // would leave the old tail in place.
                channel.truncate(0); // cleanup the file
                // Properties.store flushes its writer, so the text reaches the channel while the
                // lock is still held.
                properties.store(writer, comment);
            }
        }
    }
}
