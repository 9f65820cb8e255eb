package common.exception;

import tiny.exception.NotValidException;

/**
 * A marker class to differentiate retryable exceptions.
 */
public class NonFatalErrorException extends NotValidException
{
  public NonFatalErrorException(String msg)
  {
    super(msg);
  }

  public NonFatalErrorException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * Returns cause if it is a NonFatalErrorException, otherwise returns a new
   * NonFatalErrorException with given cause and message.
   */
  public static NonFatalErrorException wrapIfNeeded(Throwable cause, String msg)
  {
    // An existing NonFatalErrorException is returned as it is, so msg is dropped and no nested
    // wrapper is made.
    if (cause instanceof NonFatalErrorException)
      return (NonFatalErrorException) cause;
    return new NonFatalErrorException(msg, cause);
  }
}
