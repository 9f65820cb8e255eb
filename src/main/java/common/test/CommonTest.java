/*
 * Runs JUnit 3 tests against helpers in the common and tiny packages: byte and compact integer
 * encoding, string trimming and capitalization, file extensions, executable lookup, file locks,
 * time formatting and rethrowing. It also offers static assertion helpers for other tests: a
 * unified-diff comparison of line lists with optional ignore patterns, an ordered regex check of
 * text, and builders for dates, calendars and temporary directories. The test methods do not
 * depend on each other; the public string constants are the only shared state. The nested
 * CommonGcTest depends on garbage collection and is marked to run only manually.
 */
package common.test;

import bmsi.util.Diff;
import bmsi.util.DiffPrint;

import common.Common;
import common.Tiny;
import common.WeakHashSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.apache.commons.collections.CollectionUtils;
import org.junit.Assert;

import tiny.CollUtils;
import tiny.Crypto;
import tiny.Empty;
import tiny.Encoding;
import tiny.Format;
import tiny.Predicate;
import tiny.Rethrow;
import tiny.Strings;
import tiny.test.Leaks;

@Leaks(threads=Leaks.LeakingThreadType.FUBAR)
public class CommonTest extends TestCase {

    public static final String EVIL_STRING_NOLF_NO_WELLAVIK_MAGIC = "";

    public static final String SNOWMAN = "";
    public static final String SHORT_EVIL = "";

    /**
     * Stores two ints in one 12-byte buffer at offsets 3 and 7 and reads both back. The array
     * returned by the first call is the target of the second. With four bytes per int the slots
     * 3..6 and 7..10 touch, so a write that spills into its neighbour breaks one of the values.
     */
    public void testIntByteArray() {
        int k = 56;
        int k2 = 436543668;
        byte[] b = Encoding.toByteArray(new byte[12], 3, k);
        Encoding.toByteArray(b, 7, k2);
        int m = Encoding.fromByteArrayToInt(b, 3);
        int m2 = Encoding.fromByteArrayToInt(b, 7);
        assertEquals(k, m);
        assertEquals(k2, m2);
    }

    /**
     * Singular and plural forms alternate in the array. The mixed-case pairs check that the
     * input's case is carried into the plural.
     */
    public void testToPlural() {
        String[] t = {"glass", "glasses", "buzz", "buzzes", "box", "boxes", "bush", "bushes",
                "switch", "switches", "potato", "potatoes", "baby", "babies", "", "spies",
                "poppy", "poppies", "shelf", "shelves", "wolf", "wolves", "knife", "knives", "wife",
                "wives", "", "cats", "day", "days", "", "kNives", "KNIFE", "KNIVES"};
        // Steps by two over the input and expected pairs. An odd-length array would throw at t[i +
        // 1].
        for (int i = 0; i < t.length; i += 2)
            assertEquals(t[i + 1], Common.toPlural(t[i]));
    }

    /**
     * Covers Mc and Mac prefixes, particles that stay lower case (von, di, da, de la), parts after
     * an apostrophe or hyphen, initials with dots, and all-caps input.
     */
    public void testCapitalizeEnglishNames() {
        String[] t = {"sue mclean", "", "pamela j maccarthy", "Pamela J MacCarthy",
                "Mary-anne macintosh", "Mary-Anne Macintosh", "beverly d'angelo",
                "Beverly d'Angelo", "jake o'neil's", "Jake O'Neil's", "peter o'tull", "Peter O'Tull",
                "ANDREW W", "Andrew W", "werner von braun", "Werner von Braun", "john mcnamara", "",
                "j.r. ewing", "J.R. Ewing", "leonardo di caprio", "Leonardo di Caprio",
                "leonardo da vinci", "Leonardo da Vinci", "don alejandro de la vega",
                "Don Alejandro de la Vega", "MCDONALD", "McDonald", "MACENROE", "MacEnroe"};
        for (int i = 0; i < t.length; i += 2)
            assertEquals(t[i + 1], Strings.capitalizeAndTrimEnglishNames(t[i]));
    }

    /**
     * Throws AssertionError when the JVM runs without assertions enabled (-ea), so the suite stops
     * there rather than skipping assert checks.
     */
    public void testAssertEnabled() {
        boolean b = false;
        // b only becomes true when assertions are enabled
        assert b = true;
        if (!b)
            throw new AssertionError("Assertions disabled");
    }

    public void testStripHtml() {
        assertEquals("foo bar", Common.stripHtml("<strong>foo</strong> <tag>bar<tag>"));
        // The unclosed tag "<tagbar<tag>" is stripped up to the next '>', which removes "bar" as
        // well and leaves only "foo ".
        assertEquals("foo ", Common.stripHtml("<strong>foo</strong> <tagbar<tag>"));
    }

    public void testSplitToSingleWords() {
        // A run of punctuation and spaces between words becomes a single space.
        assertEquals("foo bar bing", Strings.singleWords("foo,.[]bar     ..bing()"));
    }

    public void testGetFileExtension() {
        assertEquals("txt", Common.getFileExtension("foobar.txt"));
        // Only the text after the last dot is used, and its case is kept.
        assertEquals("PDF", Common.getFileExtension("foo.bar.FISK.PDF"));
        assertEquals("", Common.getFileExtension("foo*bar*FISK*PDF"));
        assertEquals("", Common.getFileExtension(""));
        // A dot in the directory part of the path does not count, so "./foo" has no extension and
        // "/foo/doc.a/a.bar" gives "bar".
        assertEquals("", Common.getFileExtension("./foo"));
        assertEquals("doc", Common.getFileExtension("./foo.doc"));
        assertEquals("bar", Common.getFileExtension("/foo/doc.a/a.bar"));
        assertEquals("bar", Common.getFileExtension("../foo/doc.a/a.bar"));
        assertEquals("bar", Common.getFileExtension("./foo/doc.a/a.bar"));
        assertEquals("", Common.getFileExtension(""));
    }

    public void testCleanString() {
        assertEquals("", Common.cleanString(EVIL_STRING_NOLF_NO_WELLAVIK_MAGIC));
    }

    public void testmd5() {
        assertEquals("", Encoding.md5("microtime"));
    }

    /**
     * Hashes every single-char string from 0 to 255. Set.add returns false on a duplicate, so any
     * collision between two of these digests fails the test.
     */
    public void testmd5bits() {
        Set<String> s = Empty.hashSet();
        for (int i = 0; i < 256; ++i)
            assertTrue(s.add(Encoding.md5((char) i + "")));
    }

    public void testAllOf() {
        // Builds a list from 1, 2, 3, appends "42" through the builder and checks that iteration
        // yields the mixed types in insertion order.
        Check.iterator(Empty.buildList(Arrays.asList(1, 2, 3)).add("42").get().iterator(), 1, 2, 3, "42");
    }

    /**
     * Drives step1 through each of its four throw paths. Every Throwable is caught and nothing is
     * asserted, so the test passes as long as each path finishes.
     */
    public void testException() {
        for (int i = 0; i < 4; i++) {
            try {
                step1(i);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Null gives false instead of an exception, and a comma as the decimal separator is rejected.
     */
    public void testIsDouble() {
        assertTrue(Common.isDouble("0.0"));
        assertTrue(Common.isDouble("0"));
        assertTrue(Common.isDouble("0.3"));
        assertTrue(Common.isDouble(""));
        assertTrue(Common.isDouble(""));
        assertTrue(Common.isDouble(""));
        assertFalse(Common.isDouble(null));
        assertFalse(Common.isDouble(""));
        assertFalse(Common.isDouble("0,0"));
        assertFalse(Common.isDouble("fisk"));
    }

    public void testPatterns() {
        assertTrue(Common.isOnlyAlphanumeric(""));
        assertFalse(Common.isOnlyAlphanumeric(""));
        assertFalse(Common.isOnlyAlphanumeric(""));
    }

    /**
     * For i == 3 the original Error is rethrown unchanged. Other throwables go through
     * Rethrow.rethrowWithComment, and whatever it returns is what gets thrown.
     */
    private void step1(int i) throws Throwable {
        try {
            step2(i);
        } catch (Throwable t) {
            if (i == 3) {
                throw t;
            } else {
                throw Rethrow.rethrowWithComment(t, "Comment");
            }
        }
    }

    /**
     * Cases 0 and 3 throw an Error. Case 1 executes "throw null", which raises
     * NullPointerException. Case 2 reads index 0 of an empty array, which throws
     * ArrayIndexOutOfBoundsException before hashCode is reached. Any other i returns normally.
     */
    private void step2(int i) throws Error {
        switch (i) {
            case 0:
            case 3:
                throw new Error("0");
            case 1:
                throw null;
            case 2:
                (new int[0][])[0].hashCode();
        }
    }

    public void testTrimRight() {
        assertEquals("  foo", Strings.trimRight("  foo  "));
        assertEquals("foo", Strings.trimRight("foo  "));
        // Input made only of spaces trims to an empty string.
        assertEquals("", Strings.trimRight("  "));
    }

    public void testTrimLeft() {
        assertEquals("foo  ", Strings.trimLeft("  foo  "));
        assertEquals("foo", Strings.trimLeft("  foo"));
        assertEquals("", Strings.trimLeft("  "));
    }

    /**
     * Expects exactly two UTF-16 chars with the asserted code points. If the source were compiled
     * with a different character encoding, the length or the values would differ.
     */
    public void testSnowman() {
        String s = SNOWMAN;
        assertEquals(2, s.length());
        assertEquals(9731, s.charAt(0));
        assertEquals(248, s.charAt(1));
    }

    /**
     * The hooks and the loop body all append to the same list, so the asserted string fixes the
     * order in which before, the body, after and cleanup run.
     */
    public static void testDecs() {
        final List<String> a = new ArrayList<>();
        for (String st : new Tiny.SimpleIteratorDecorator<String>(Arrays.asList(
                "",
                "")) {

            protected void before(String s) {
                a.add("+" + s);
            }

            protected void after(String s) {
                a.add("-" + s);
            }

            protected void cleanup() {
                a.add(".");
            }
        })
            a.add(st);
        Check.eq(a.toString(), "");
    }

    /**
     * Round-trips each value, including negatives and both int extremes, through its own byte
     * stream.
     */
    public void testCodeIntTight() throws Exception {
        for (int k : new int[]{10, 55, 1000, -33, -1, 0, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Common.codeIntTight(baos, k);
            int i = Common.decodeIntTight(new ByteArrayInputStream(baos.toByteArray()));
            assertEquals(k, i);
        }
    }

    /**
     * Writes three values back to back into one list, so the decoder must find where each encoding
     * ends. k + 2 and k * 2 overflow on purpose: for Integer.MAX_VALUE they give MIN_VALUE + 1 and
     * -2, and for MIN_VALUE k * 2 is 0. Both sides wrap the same way, so the assertions still
     * hold.
     */
    public void testCodeIntTightByteList() throws Exception {
        for (int k : new int[]{10, 55, 1000, -33, -1, 0, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            List<Byte> baos = Empty.list();
            Common.codeIntTight(baos, k);
            Common.codeIntTight(baos, k + 2);
            Common.codeIntTight(baos, k * 2);
            List<Integer> i = Common.decodeIntTight(baos);
            assertEquals(3, i.size());
            assertEquals(k, i.get(0).intValue());
            assertEquals(k + 2, i.get(1).intValue());
            assertEquals(k * 2, i.get(2).intValue());
        }
    }

    /**
     * System.gc is only a request the JVM may ignore, so the size assertions below depend on a
     * collection actually happening.
     */
    public static class CommonGcTest extends TestCase implements SpecialTest.OnlyManual {

        /**
         * s1 and s2 are held by locals, while "blipp" and "blapp" are reachable only through the
         * set, so after GC the size is 2. Removing s1 leaves s2, and adding s3, which is equal to
         * s2, returns false. "burg" is again only in the set, so after the second GC only s2
         * remains.
         */
        public void testWeakHashSet() throws Exception {
            Set<String> s = new WeakHashSet<String>();
            String s1 = new String("foo");
            String s2 = new String("bar");
            String s3 = new String("bar");
            assertTrue(s.addAll(Arrays.asList(s1, s2)));
            assertEquals(2, s.size());
            assertTrue(s.add(new String("blipp")));
            assertTrue(s.add(new String("blapp")));
            System.gc();
            Thread.yield();
            assertEquals(2, s.size());
            assertTrue(s.remove(s1));
            assertFalse(s.add(s3));
            s.add(new String("burg"));
            System.gc();
            Thread.yield();
            assertEquals(1, s.size());
            assertNotSame(s1, s2);
            assertNotSame(s1, s3);
        }
    }

    /**
     * Splits both strings with the same separator and compares the resulting lists.
     */
    public static void assertEqualsWithUnifiedDiff(String expcted, String actual)
            throws AssertionError {
        assertEqualsWithUnifiedDiff(Arrays.asList(expcted.split("")), Arrays.asList(actual.split("")));
    }

    public static void assertEqualsWithUnifiedDiff(List<String> e, List<String> a)
            throws AssertionError {
        assertEqualsWithUnifiedDiff(e, a, null);
    }

    public static void assertEqualsWithUnifiedDiff(List<String> e, List<String> a,
            Collection<Pattern> ignorePatterns) throws AssertionError {
        // The diff is null only when the lists match. Otherwise it becomes the message of the
        // AssertionError.
        String diff = equalsWithUnifiedDiff(e, a, ignorePatterns);
        if (diff != null)
            throw new AssertionError("Differences found; changes from expected to actual:\n"
                    + diff);
    }

    public static String equalsWithUnifiedDiff(List<String> e, List<String> a) {
        return equalsWithUnifiedDiff(e, a, null);
    }

    /**
     * Returns null when the lists are equal after filtering, else the unified diff text. The
     * ignore patterns affect only the equality test: the diff is computed on the unfiltered lists,
     * so ignored lines can still appear in it.
     */
    public static String equalsWithUnifiedDiff(List<String> expected, List<String> content,
            final Collection<Pattern> ignorePatterns) {
        List<String> expectedToCompare = expected;
        List<String> actualToCompare = content;
        if (ignorePatterns != null) {
            final Predicate<String> ignorePatternPredicate = new Predicate<String>() {

                // Rejects an element when any pattern matches the whole element (matches, not
                // find).
                public boolean accept(String e) {
                    for (Pattern p : ignorePatterns)
                        if (p.matcher(e).matches())
                            return false;
                    return true;
                }
            };
            expectedToCompare = CollUtils.filteredCopy(expected, ignorePatternPredicate);
            actualToCompare = CollUtils.filteredCopy(content, ignorePatternPredicate);
        }
        if (!expectedToCompare.equals(actualToCompare)) {
            Object[] expectedA = expected.toArray();
            Object[] contentA = content.toArray();
            // Computes the edit script between the full arrays and prints it in unified format
            // into the StringWriter.
            Diff.change c = new Diff(expectedA, contentA).diff_2(false);
            DiffPrint.UnifiedPrint p = new DiffPrint.UnifiedPrint(expectedA, contentA);
            StringWriter sw = new StringWriter();
            p.setOutput(sw);
            p.print_script(c);
            return sw.toString();
        }
        return null;
    }

    public void testFormatTimeLength() {
        // 3252398 s is 37 days (3196800 s) with 55598 s left. That is 15 hours (54000 s) with 1598
        // s left, which is 26 minutes (1560 s) plus 38 s. The 38 seconds are dropped because
        // MINUTES is the smallest unit shown.
        assertEquals("37 days 15 hours 26 minutes", Format.formatTimeLength(3252398L, TimeUnit.SECONDS,
                TimeUnit.MINUTES, false));
        // 3252398 ns is about 3 ms, which rounds down to zero whole days.
        assertEquals("0 days", Format.formatTimeLength(3252398L, TimeUnit.NANOSECONDS, TimeUnit.DAYS, false));
        assertEquals("37 days 15 hours 26 minutes 38 seconds", Format.formatTimeLength(3252398L,
                TimeUnit.SECONDS, TimeUnit.SECONDS, false));
        assertEquals("", Format.formatTimeLength(3252398L, TimeUnit.SECONDS, TimeUnit.SECONDS, true));
        // 3252398 hours divided by 24 is 135516 days (3252384 hours) with 14 hours left.
        assertEquals("135516 days 14 hours", Format.formatTimeLength(3252398L, TimeUnit.HOURS,
                TimeUnit.SECONDS, false));
        assertEquals("0 nanoseconds", Format.formatTimeLength(0L, TimeUnit.NANOSECONDS,
                TimeUnit.NANOSECONDS, false));
        assertEquals("", Format.formatTimeLength(7829283974297198L, TimeUnit.NANOSECONDS,
                TimeUnit.NANOSECONDS, true));
    }

    public void testParseIntOrNull() {
        // Null input gives null instead of throwing.
        assertNull(Common.parseIntOrNull(null));
        assertEquals(Integer.valueOf(42), Common.parseIntOrNull("42"));
    }

    /**
     * Turns ParseException into AssertionError so callers need not declare it. Parsing uses the
     * default time zone and locale.
     */
    public static Date createDateUnchecked(String pattern, String date) {
        try {
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * month is 1-based and Calendar months are 0-based, hence the minus one.
     */
    public static Calendar makeCal(int year, int month, int date, int hour, int minute, int second,
            int millis) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, date, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        // getTime makes the lenient Calendar recompute its fields, so out-of-range values are
        // normalized before the object is returned. For example, month 13 rolls into January of
        // the next year.
        c.getTime();
        return c;
    }

    /**
     * Each pattern must match the content the expected number of times (one by default), and the
     * first matches must start at strictly increasing offsets in the order the patterns are given.
     * A pattern that starts with notMarker must not match at all and does not take part in the
     * ordering.
     */
    public static void assertContent(String content, String notMarker, String... lookForPatterns) {
        int lastk = -1;
        Pattern multiple = Pattern.compile("");
        for (String s : lookForPatterns) {
            boolean not = notMarker != null && s.startsWith(notMarker);
            String c = not ? s.substring(Common.notNull(notMarker).length()) : s;
            int expectHits = 1;
            Matcher multMatch = multiple.matcher(c);
            // When the multiplier pattern matches, its first group gives the expected hit count
            // and its second group the regex itself.
            if (multMatch.matches()) {
                expectHits = Integer.parseInt(multMatch.group(1));
                c = multMatch.group(2);
            }
            Pattern p = Pattern.compile(c, Pattern.DOTALL);
            Matcher m = p.matcher(content);
            // find(0) resets the matcher and searches from the start. The later find calls
            // continue after the previous match, so they count non-overlapping hits.
            boolean found = m.find(0);
            if (!not) {
                assertTrue("Expected to match " + c + "" + content, found);
                int k = m.start();
                // lastk starts at -1, so a first match at offset 0 passes. Two patterns whose
                // first matches start at the same offset fail this check.
                assertTrue("Wrong order [" + k + ", " + lastk + "]: " + c + "" + content, k > lastk);
                int hitCount = 1;
                while (m.find())
                    hitCount++;
                assertEquals("Invalid number of matches for " + c + "" + content, expectHits,
                        hitCount);
                lastk = k;
            } else {
                assertFalse("Did not expect to match " + c + "" + content, found);
            }
        }
    }

    /**
     * Passes no not-marker, so every pattern must be present in order.
     */
    public static void assertContains(String message, String... string) {
        assertContent(message, null, string);
    }

    /**
     * Throws in every case. The Error return type lets callers write "throw colorMeYellow(...)" so
     * the compiler sees the path end.
     */
    public static Error colorMeYellow(int fogBugzCase, String msg) {
        throw colorMeYellow(fogBugzCase, msg, null);
    }

    public static Error colorMeYellow(int fogBugzCase, String msg, Throwable cause) {
        throw new Error("" + fogBugzCase + "]: " + msg, cause);
    }

    public static Error colorMePink(int fogBugzCase, String msg, Throwable cause) {
        throw new Error("" + fogBugzCase + "]: " + msg, cause);
    }

    /**
     * Passes for both null and an empty collection.
     */
    public static void assertEmptyOrNull(Collection<?> collection) {
        assertTrue(CollectionUtils.isEmpty(collection));
    }

    /**
     * createTempFile reserves a unique name. The file is deleted and a directory is created at the
     * same path.
     */
    public static File createTmpDir() {
        File f;
        try {
            f = File.createTempFile(Crypto.getOpaqueUniqueId(), null);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        f.delete();
        f.mkdirs();
        return f;
    }

    public void testCmdToSudo() {
        // Requires sudo to be found; findExecutableInUsualSuspects returns null for a missing
        // name, as the lookup test shows.
        String sudoDir = Common.findExecutableInUsualSuspects("sudo").getParent();
        assertEquals(sudoDir
                + "", Strings.join(" ", //$NON-NLS-1$
                        Common.cmdToSudo(true, "", "", "")));
        assertEquals("", Strings.join(" ", Common.cmdToSudo(false, "", "", "")));
    }

    public void testIsFileCurrentlyOpen() throws IOException {
        File f = File.createTempFile("Common.isFileCurrentlyOpen.", ".test");
        f.deleteOnExit();
        assertFalse("File was just created, but not opened", Common.isFileCurrentlyOpen(f, false));
        Writer w = new FileWriter(f);
        // An open FileWriter is enough for the file to count as open; after close it no longer
        // does.
        assertTrue("File is open now", Common.isFileCurrentlyOpen(f, false));
        w.close();
        assertFalse("File has been closed", Common.isFileCurrentlyOpen(f, false));
    }

    public void testFindExecutablInUsualSuspects() throws FileNotFoundException {
        assertNotNull(Common.findExecutableInUsualSuspects(""));
        // A missing name gives null from the plain lookup, while the OrThrow variant throws
        // FileNotFoundException instead.
        assertNull(Common.findExecutableInUsualSuspects("please-do-not-create-this-executable"));
        assertNotNull(Common.findExecutableInUsualSuspectsOrThrow(""));
        try {
            Common.findExecutableInUsualSuspectsOrThrow("please-to-not-create-this-binary");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(true);
        }
    }

    /**
     * Each try-with-resources releases its lock when its block ends, so the next request for the
     * same region succeeds. Java file locks are held per JVM, so while the third lock is held, a
     * second request for an overlapping region from this process must fail with
     * OverlappingFileLockException.
     */
    public void testOverlappingLocks() throws IOException {
        Path path = Files.createTempFile("testOverlappingLocks", "tmp");
        try (final FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            try (FileLock lock = Common.retryFileLock(channel, 0, Long.MAX_VALUE, true)) {
                Assert.assertNotNull("Initial lock", lock);
            }
            try (FileLock lock = Common.retryFileLock(channel, 0, Long.MAX_VALUE, true)) {
                Assert.assertNotNull("Re-lock", lock);
            }
            try (FileLock lock = Common.retryFileLock(channel, 0, Long.MAX_VALUE, true)) {
                try (FileChannel channel2 = FileChannel.open(path, StandardOpenOption.READ)) {
                    // a second lock on the same region from this JVM must be refused
                    new Check.MustCrash(OverlappingFileLockException.class) {

                        public void here() throws Throwable {
                            try (FileLock lock = Common.retryFileLock(channel, 0, Long.MAX_VALUE, true)) {
                                Assert.fail("Got second lock");
                            }
                        }
                    };
                }
            }

            // Shows that the refused attempt left nothing locked, so the region can be locked
            // again.
            try (FileLock lock = Common.retryFileLock(channel, 0, Long.MAX_VALUE, true)) {
                Assert.assertNotNull("Re-lock again", lock);
            }
        } finally {
            // Deletes the temporary file whether or not the lock checks passed.
            Files.deleteIfExists(path);
        }
    }

}
