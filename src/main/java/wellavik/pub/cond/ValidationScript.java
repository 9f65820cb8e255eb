/*
 * Compiles JavaScript with Rhino and runs it with a ValidationFunctions object bound to the script
 * global "fields". Compiled Scripts are cached by source text in an LRU cache, so each distinct
 * text is compiled only when the cache lacks it. runScript runs under a ScriptExecutionTimer built
 * from the caller's limit. compile only fills the cache, so syntax errors can surface before any
 * run. Failures from either path are rethrown as ValidationScriptException with the original
 * cause.
 */
package wellavik.pub.cond;

import common.Called;
import common.Common;
import common.caching.ConcurrentLruCache;
import common.js.InstructionCountListener;
import common.js.ObservingContextFactory;
import common.js.RhinoScope;
import common.js.ScriptExecutionTimer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

import tiny.Empty;

public class ValidationScript {
  static final Log LOG = Common.getLog();

  private ValidationScript() {}

  /**
   * Map-backed implementation that accepts every value, echoes alternative ids and names back
   * unchanged, and remembers values passed to set.
   */
  public static class TestValidationFunctions implements ValidationFunctions {
    private Map<String, String> values = Empty.linkedHashMap();

    @Called
    @Override
    public boolean isValid(String field, String val) {
      return true;
    }

    @Called
    @Override
    public void set(String field, String val) {
      values.put(field, val);
    }

    @Called
    @Override
    public String get(String field) {
      // An unset field reads as "0" rather than null, which testSuccess relies on.
      return values.containsKey(field) ? values.get(field) : "0";
    }

    @Called
    @Override
    public String getAltById(String field, String id) {
      return id;
    }

    @Called
    @Override
    public String getAltByName(String field, String name) {
      return name;
    }

    @Override
    public Log getLog() {
      return LOG;
    }

    public Map getValues() { return values; }
  }

  public interface ValidationFunctions {
    boolean isValid(String field, String value);
    void set(String field, String value);
    String get(String field);
    String getAltById(String field, String id);
    String getAltByName(String field, String name);
    Log getLog();
  }

  /**
   * Keyed by the full script text, so two texts differing only in whitespace are compiled and
   * cached separately.
   */
  private static final ConcurrentLruCache<String,Script> scriptCache = new ConcurrentLruCache<String,Script>("validationScriptCache") {
    /**
     * Given a javascript program, return a Script for that program (to be passed to .exec).
     */
    @Override
    public Script loadValueForKey(final String script) {
      // Compilation uses a context factory built with no InstructionCountListener, so only
      // execution in runScript is timed.
      return (Script) getContextFactory(null).call(new ContextAction() {
        public Object run(Context ctx) {
          return ctx.compileString(script, null /*source*/, 1 /*line*/, null /*securityDomain*/);
        }
      });
    }
  };

  public static final long DEFAULT_SCRIPT_TIMEOUT_MILLIS = 1000;// Default script time limit

  static ContextFactory getContextFactory(InstructionCountListener icl) {
    return new ObservingContextFactory(icl);
  }

  public static Object runScript(final ValidationFunctions functions, String script, long timeControlMillis) {
    try {
      // Compile (or fetch the cached) script, then run it under an execution timer
      final Script compiledScript = scriptCache.find(script);
      // A new factory and timer are made per call, so each run gets its own timeControlMillis
      // budget.
      return getContextFactory(new ScriptExecutionTimer(timeControlMillis)).call(new ContextAction() {
        public Object run(Context ctx) {
          ScriptableObject scope = RhinoScope.getScopeInstance(ctx);
          // Attribute 0 leaves "fields" writable, enumerable and deletable in this scope.
          scope.defineProperty("fields", Context.javaToJS(functions, scope), 0);
          long start = System.nanoTime();
          Object result = compiledScript.exec(ctx, scope);
          long time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
          // This warning uses the fixed 1000 ms default, independent of the timeControlMillis the
          // timer enforces.
          if (time > DEFAULT_SCRIPT_TIMEOUT_MILLIS) LOG.warn("Long script execution time : " + time + " ms");
          return Context.jsToJava(result, Object.class);  // If the script ends with a string, just convert it to a java string
        }
      });
    } catch (Exception ex) {
      // Every failure, including the timer's TimeoutException and compile errors, is wrapped with
      // its cause kept so callers can inspect it.
      throw new ValidationScriptException("Script execution could not be completed due to an exception", ex);
    }
  }

  public static void compile(String script) {
    try {
      scriptCache.find(script);
    } catch (Exception ex) {
      throw new ValidationScriptException("Could not compile script" + ex.getMessage(), ex);
    }
  }

  public static String getConditionString(String script) {
    if (script == null) return null;
    // Escapes quotes and backslashes so the script fits in a single-quoted literal, e.g. a'b
    // becomes SCRIPT('a\'b'); a null script yields null.
    return ConditionParser.TT.SCRIPT.name() + "('" + StringEscapeUtils.escapeJavaScript(script) + "')";
  }
}
