/*
 * Unchecked failure whose constructors only code in common.selftest can call.
 */
package common.selftest;

public class SelfTestException extends RuntimeException {

  SelfTestException(String message) {
    super(message);
  }

  SelfTestException(String message, Throwable cause) {
    super(message, cause);
  }

}
