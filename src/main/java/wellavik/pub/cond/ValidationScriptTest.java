/*
 * Checks the three outcomes of ValidationScript.runScript: a loop stopped by the timer, a syntax
 * error, and a successful read of an unset field.
 */
package wellavik.pub.cond;

import common.js.ScriptExecutionTimer;

import org.junit.Assert;
import org.junit.Test;
import org.mozilla.javascript.EvaluatorException;

public class ValidationScriptTest {

  @Test(timeout=1000, expected = ValidationScriptException.class)
  public void testInfiniteLoop() {
    try {
      // The 200 ms script limit sits below the 1000 ms JUnit timeout, so the timer must stop the
      // loop first.
      ValidationScript.runScript(new ValidationScript.TestValidationFunctions(), "while(true) c = 323144 / 17;", 200);
    } catch (ValidationScriptException ex) {
      // The cause is checked and the wrapper rethrown so the expected exception attribute also
      // passes.
      Assert.assertEquals(ScriptExecutionTimer.TimeoutException.class, ex.getCause().getClass());
      throw ex;
    }
  }

  @Test(timeout=500, expected = ValidationScriptException.class)
  public void testUnexpectedException() {
    String script =
        "var s = 'abc'.sub string(1,2)";  // syntax error produces EvaluatorException

    try {
      ValidationScript.runScript(new ValidationScript.TestValidationFunctions(), script, 1000);
    } catch (ValidationScriptException ex) {
      Assert.assertEquals(EvaluatorException.class, ex.getCause().getClass());
      throw ex;
    }
  }

  @Test
  public void testSuccess() {
    String script = "var s = fields.get('hello'); s";
    Object o = ValidationScript.runScript(new ValidationScript.TestValidationFunctions(), script, 1000);
    // TestValidationFunctions returns "0" for a field never set.
    Assert.assertEquals("0", o.toString());
  }


}
