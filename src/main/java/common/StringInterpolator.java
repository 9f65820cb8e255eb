package common;

import common.exception.NonFatalErrorException;

import tiny.Func;
import tiny.Funcs;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;

import tiny.Empty;

/**
 * Supports tag interpolation where the format is "[=token:arg]".
 * The input string includes text that will either be ignored or interpolated.
 * Example:<br/>
 * [=x] is interpolated as the string <code>context.getInterpolation("x", null)</code>
 * [=y:filter] is interpolated as the string <code>context.getInterpolation("y", "filter")</code>
 * .
 */
public class StringInterpolator {

  /**
   * Interpolates the provided string with values provided according to the provided context. Only
   * returns errors for syntactically incorrect formulations
   * TODO: have better error reporting during formulation parsing,
   * Eg. syntax errors, unknown values, etc.
   */
  public static String interpolate(String text, Context context) throws ParseException {
    // Text without "[=" is returned unchanged, even if its brackets are unbalanced.
    if (context == null || text == null || !text.contains("[=")) {
      return text;
    }
    return interpolate0(text, context);
  }

  /**
   * Interpolates all of them.
   */
  public static List<String> interpolate(Collection<String> strings, final Context context) {
    // The first ParseException aborts the whole mapping as a NonFatalErrorException naming the
    // failing string.
    return Funcs.map(strings, new Func<String,String>() {
      public String call(String text) {
        try {
          return interpolate(text, context);
        } catch (ParseException e) {
          throw new NonFatalErrorException("Failed to interpolate '" + text + "'", e);
        }
      }
    });
  }

  /**
   * Simply checks for []-matching
   */
  public static boolean validate(String s) {
    // Only bracket balance is checked, e.g. "][" fails because the count goes negative. Tag syntax
    // is not checked.
    int openBrackets = 0;
    for (int c=0, length = s.length(); c < length; c++) {
      char ch = s.charAt(c);
      switch (ch) {
      case '[':
        openBrackets++;
        break;
      case ']':
        openBrackets--;
        if (openBrackets < 0) return false;
        break;
      }
    }
    return (openBrackets == 0);
  }

  /**
   * A stray "]" at top level ends parsing early and throws with its offset. An unclosed "[=" just
   * runs to the end of the text.
   */
  private static String interpolate0(String text, Context context) throws ParseException {
    StringBuilder sb = Empty.sb(text.length() + 20);
    int end = parse(text, 0, sb, context);

    if (end != text.length()) {
      throw new ParseException("String ended early", end);
    }
    return sb.toString();
  }

  /**
   * Parses pieces of square bracket-wrapped code: [=a:b:c] or plain text.
   *
   * @param sb String of final interpolated results
   */
  private static int parse(CharSequence text, int i, StringBuilder sb, Context context) throws ParseException {
    // Each call consumes text up to and including the first unmatched "]" and returns the index
    // after it.
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == ']') {
        i++;
        break;
      }
      if (c == '[' && i+1 < text.length() && text.charAt(i+1) == '=') {
        i = i + 2; // advance past "[="
        StringBuilder inner = new StringBuilder();
        // Nested tags are interpolated first, so token and arg hold already-interpolated text.
        i = parse(text, i, inner, context);

        // The search starts at 1 and splits only at the first later colon. So "[=:x:y]" gives
        // token ":x" and arg "y", and "[=:1:2:3]" gives arg "2:3".
        int colon = inner.indexOf(":", 1); // skip past first character (could be a colon if it is start of string)
        String token;
        String arg;
        if (colon >= 1) {
          token = inner.substring(0, colon);
          arg = inner.substring(colon+1);
        } else {
          token = inner.toString();
          arg = null;
        }
        sb.append(context.getInterpolation(token, arg));
      } else if (c == '[') {
        // Plain brackets are copied through with their contents interpolated; the closing "]" is
        // re-added because the recursive call consumes it.
        sb.append('[');
        i = parse(text, i+1, sb, context);
        sb.append(']');
      } else {
        sb.append(c);
        i++;
      }
    }
    return i;
  }

  public static interface Context {
    CharSequence getInterpolation(String token, String arg) throws ParseException;
  }

  /**
   * Variant of {@link #interpolate(String, common.StringInterpolator.Context)} that logs on error and returns the
   * input wrapped in double square brackets.
   */
  private static final Log log = Common.getLog();
  public static String interpolateWithLogging(String text, Context context) {
    try {
      return interpolate(text, context);
    } catch (ParseException e) {
      log.warn("Could not parse '" + text + "'", e);
      // On failure the raw input is returned wrapped in double brackets instead of throwing.
      return String.format("[[%s]]", text);
    }
  }

  public static class StringInterpolatorTest extends TestCase {
    public void testInterpolate() throws Exception {
      Context context = new Context() {
        public CharSequence getInterpolation(String token, String arg) {
          return String.format("{a=%s, b=%s}", token, arg);
        }
      };
      assertEquals("a b c", interpolate("a b c", context));
      assertEquals("[a] [?b] [:::]", interpolate("[a] [?b] [:::]", context));
      assertEquals("{a=x, b=null}", interpolate("[=x]", context));
      assertEquals("{a=, b=null}", interpolate("[=]", context));
      assertEquals("{a=?x, b=y}", interpolate("[=?x:y]", context));
      assertEquals("{a=:x, b=y}", interpolate("[=:x:y]", context));
      assertEquals("{a=#x, b=y}", interpolate("[=#x:y]", context));
      assertEquals("{a=:1, b=2:3:4:5}", interpolate("[=:1:2:3:4:5]", context));

      // nesting
      assertEquals("{a=1{a=2, b=a{a=3, b=b}c4}5, b=null}", interpolate("[=1[=2:a[=3:b]c4]5]", context));

      // validation
      for (String s : Arrays.asList("]", "]  ", "[em]hi[/em", "[em]hi[/em]][]")) {
        assertFalse(s, validate(s));
      }
      for (String s : Arrays.asList("a b c", "[a] [?b] [:::]", "[=x]", "[=]", "[=?x:y]", "[=:x:y]",
                                    "[=#x:y]", "[=:1:2:3:4:5]", "[em]hi[/em]", "[[=u_field][em][/em]]", "  []  ")) {
        assertTrue(s, validate(s));
      }
    }
  }
}
