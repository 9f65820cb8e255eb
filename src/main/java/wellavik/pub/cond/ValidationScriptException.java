package wellavik.pub.cond;

/**
 * Unchecked exception for failures to compile or run a validation script.
 */
public class ValidationScriptException extends RuntimeException {
  public ValidationScriptException(String message, Throwable cause) {
    super(message, cause);
  }
}
