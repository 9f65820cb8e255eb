/*
 * Tests the condition parser by round-tripping text: remake parses a string with ConditionParser
 * under the TEST_SYNTAX_ONLY context, wrapped in Check.inTime, then prints the result back through
 * the same context. Each test compares that printed output with the expected canonical text.
 * TEST_SYNTAX_ONLY is the shared piece that turns field keys into typed Field objects and back, so
 * a field's type decides how its value prints. Other tests cover malformed input, a very large
 * nested expression, heavily escaped string literals, MaxCharCondition output and a resource file
 * that must already be canonical.
 */
package wellavik.pub.cond;

import common.Common;
import common.test.Check;
import common.xml.XContext;

import tiny.Empty;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import junit.framework.TestCase;

import org.xml.sax.SAXException;

import wellavik.pub.spec.BoolField;
import wellavik.pub.spec.DateField;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

public class ConditionTest extends TestCase {

    /**
     * Resolves field keys by fixed name: xb gives a BoolField, xd a DateField, xi an IntField, and
     * every other key a StringField. This is why the xd case expects the date reprinted in
     * DateField.RFCDATE form. The asserts only run when assertions are enabled.
     */
    public static final XContext TEST_SYNTAX_ONLY = new XContext.XContextBase() {
        @Override public String getKey(Object oo, Class<?> type) throws SAXException {
            assert type == Field.class;
            Field f = (Field) oo;
            return f.getKey();
        }
        @Override public Object getObject(String key, Class<?> type) throws SAXException {
            assert type == Field.class;
            if (key.equals("xb")) return new BoolField(key);
            if (key.equals("xd")) return new DateField(key);
            if (key.equals("xi")) return new IntField(key);
            return new StringField(key);
        }
    };

    public void test() throws Exception {
        Date testDate = new Date();

        // Each row holds an input and the text it must print as, and a row with one entry must
        // print unchanged. For example, {"not true", "(not true)"} expects added parentheses and
        // {"", "true"} expects empty input to mean true. The requires rows expect a rewrite to an
        // or whose left side is negated.
        final String[][] cases = {
                {"xb = true", "xb = 'true'"},
                {"xb = 'true'", "xb = 'true'"},
                {"xb = false", "xb = 'false'"},
                {"xb = 'false'", "xb = 'false'"},
                {"", "true"},
                {"true"},
                {"not true", "(not true)"},
                {"false"},
                {"x = \"foo\"", "x = 'foo'"},
                {"x = \"1: it's\"", "x = '1: it\\'s'"},
                { "x = '2: it\\'s'", "x = '2: it\\'s'"},
                {"x = ' and '"},
                {"x = 'it\\'s'"},
                {"x = '5\\\\7'"},
                {"x != 1"},
                {"x ~ 1", "(x ~ 1)"},
                {"x \u2260 1", "x != 1"},
                {"x = ' and '"},
                {"x = 'a' or y = 'b' and z = 3", "(x = 'a' or (y = 'b' and z = 3))"},
                {"Y = 'a' AnD z = 'B'", "(Y = 'a' and z = 'B')"},
                {"(x in {1, 2, 3, 'foo'} or x = 3)"},
                {"not x in {1, 2, 3, 'foo'} or x = 3", "(x not in {1, 2, 3, 'foo'} or x = 3)"},
                {"at least 5 of {x = 1, y = 1, z = 1}"},
                {"at most 2 of {x = 1, y = 'bar'}"},
                { "(x = 1 requires y = 3)", "(x != 1 or y = 3)"},
                { "z=3 requires x=1 and y=2", "(z != 3 or (x = 1 and y = 2))"},
                { "x is_a_valid_survey_code", "x IS_A_VALID_SURVEY_CODE ['']"},
                { "x is_a_valid_survey_code ['prefix']", "x IS_A_VALID_SURVEY_CODE ['prefix']"},
                { "script('while(true);')", "SCRIPT('while(true);')"},
                { "script('myVar=\\'tst\\'')", "SCRIPT('myVar=\\'tst\\'')"},
                { "script('//coment\n\ra = 1')", "SCRIPT('\\/\\/coment\\n\\ra = 1')"},
                { "matches('foo.*')", "MATCHES('foo.*')"},
                { "xd = '" + Common.formatIsoDateTimeOrNull(testDate) + "'", "xd = '" + DateField.RFCDATE.format(testDate) + "'" }
        };

        for (String[] s : cases) {
            Common.Color.GREEN.println(Arrays.toString(s));
            // s[s.length - 1] is the second entry when there is one and otherwise the input
            // itself, so single-entry rows check an exact round trip.
            assertEquals(s[s.length - 1], remake(s[0]));
        }

        String[] badInputs = { "1", "x", "x='", "and=3", "matches=3", "matches", "or present" } ;
        for (String s : badInputs) {
            try {
                // The AssertionError is thrown only if remake returns. It is an Error, not a
                // RuntimeException, so it escapes the catch below and fails the test. A
                // RuntimeException from parsing is the expected outcome and is only logged.
                throw new AssertionError(s + " should have thrown exception, returned " + remake(s));
            } catch (RuntimeException re) {
                System.out.println(s + " failed ok with " + re);
            }
        }
    }

    public void testBrutal() throws Exception {
        final String pain = "((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and q_h_had_casual_dining_dinner = 1) and subsample 2 in 2 of {((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and q_h_had_fine_dining_dinner = 1) or q_h_had_fine_dining_dinner = 1), ((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and q_h_had_fine_dining_breakfast = 1) or q_h_had_fine_dining_breakfast = 1), ((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and q_h_had_casual_dining_dinner = 1) or q_h_had_casual_dining_dinner = 1), ((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and q_h_had_casual_dining_breakfast = 1) or q_h_had_casual_dining_breakfast = 1), ((((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and (q_h_had_room_service = 1 or q_h_had_room_service2 = 1)) or ((ug_survey_brand = 'Harborview' or ug_survey_brand = 'Lakeside') and (q_h_had_room_service = 1 or q_h_had_room_service2 = 1))) or (u_room_service = 'Grab it and Go' and (q_h_had_room_service = 1 or q_h_had_room_service2 = 1))) or (q_h_had_room_service = 1 or q_h_had_room_service2 = 1)), ((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and q_h_had_bar_lounge = 1) or q_h_had_bar_lounge = 1), ((at least 2 of {q_h_had_fine_dining_dinner = 1, q_h_had_fine_dining_breakfast = 1, q_h_had_casual_dining_dinner = 1, q_h_had_casual_dining_breakfast = 1, q_h_had_room_service = 1, q_h_had_room_service2 = 1, q_h_had_bar_lounge = 1, q_h_had_bar_lounge_2 = 1} and q_h_had_bar_lounge_2 = 1) or q_h_had_bar_lounge_2 = 1)})";

        // Joining the long nested expression to itself with or doubles the input. Only parsing
        // under Condition.SYNTAX_ONLY runs inside Check.inTime, with no printing.
        Check.inTime(new Callable<Condition>() { @Override public Condition call() {
            return ConditionParser.parse(pain + " or " + pain, Condition.SYNTAX_ONLY);
        }}, 800, 5);
    }

    /**
     * Challenging string literals.
     */
    public void testStringLiteral() throws Exception {
        checkParseLiteral("No embedded quotes", "'", "foo");
        checkParseLiteral("Embedded quotes", "'", "foo \\'bar\\' frab");
        checkParseLiteral("Escaped escape", "'", "foo \\\\");

        {
            StringBuilder sb = Empty.sb();
            // Each repetition appends three characters (a, backslash, double quote), so the body
            // holds 10000 escaped double quotes inside a double-quoted literal. The expected
            // output keeps them verbatim inside single quotes.
            for (int i = 0; i < 10000; ++i) sb.append("a\\\"");
            checkParseLiteral("Lots of escaped quote characters", "\"", sb.toString());
        }

        {
            {
                StringBuilder sb = Empty.sb().append("blah");
                // Each step appends two backslashes, that is one escaped backslash, so the body
                // ends in an even run of backslashes right before the closing quote, which must
                // still close the literal.
                for (int i = 0; i < 10000; ++i) sb.append("\\\\");
                checkParseLiteral("Lots of escaped escape characters before quote", "'", sb.toString());
            }
        }
    }

    public void testMaxCharCondition() throws Exception {
        String maxCharCond = new MaxCharCondition(new StringField("q_something"), 42).toString();
        // toString() with no context and the round trip through TEST_SYNTAX_ONLY must give the
        // same text, with the limit 42 placed in the {0,42} quantifier.
        assertEquals("(q_something ~ '\\\\A(.|\\\\n|\\\\r|\\\\r\\\\n){0,42}\\\\z')", maxCharCond);
        assertEquals("(q_something ~ '\\\\A(.|\\\\n|\\\\r|\\\\r\\\\n){0,42}\\\\z')", remake(maxCharCond));
    }

    /**
     * Wraps str in the given quote character inside SCRIPT(...) and expects the printed form to
     * use single quotes around the same unchanged body.
     */
    private void checkParseLiteral(String msg, String quote, String str) throws Exception {
        String stmt = "SCRIPT(" + quote + str + quote + ")";
        String expect = "SCRIPT(\'" + str + "\')";
        assertEquals(msg, expect, remake(stmt));
    }

    private String remake(final String s) throws Exception {
        // Parsing and printing both use TEST_SYNTAX_ONLY, so keys turned into Field objects print
        // back under the same names. .first picks the parsed Condition out of what Check.inTime
        // returns.
        Condition cond = Check.inTime(new Callable<Condition>() {
            @Override public Condition call() {
                return ConditionParser.parse(s, TEST_SYNTAX_ONLY);
            }
        }, 500, 5).first;
        return cond.toString(TEST_SYNTAX_ONLY);

    }

    public void testBigScript() throws Exception {
        String sc = Common.readResourceToString(getClass(), "conditionBig.txt");
        // The resource must already be in canonical printed form, since it is compared with its
        // own round trip.
        assertEquals(sc, remake(sc));
    }

    public static void main(String[] args) {
        for (String s : args) {
            // Parses each command-line argument under Condition.SYNTAX_ONLY and prints its
            // toString() form.
            Condition c = ConditionParser.parse(s, Condition.SYNTAX_ONLY);
            System.out.println(c);
        }
    }
}
