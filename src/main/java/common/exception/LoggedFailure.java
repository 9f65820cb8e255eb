/*
 * Unchecked exception that writes itself to a commons-logging Log at warn level as soon as it is
 * built. Every constructor builds its message through format and then calls log, using either the
 * class logger or the one passed in. The variants that take a cause append the cause's toString to
 * the message.
 */
package common.exception;

import common.Common;

import java.util.Arrays;
import java.util.IllegalFormatException;

import org.apache.commons.logging.Log;

import tiny.Empty;
import tiny.Strings;

/**
 * Note, this is a non-checked exception.
 */
public class LoggedFailure extends RuntimeException
{
  private static final Log LOG = Common.getLog();

  public LoggedFailure(Throwable cause, String format, Object... args)
  {
    this(LOG, cause, format, args);
  }

  public LoggedFailure(Log log, Throwable cause, String format, Object... args)
  {
    super(format(log, format, args) + ": " + cause, cause);
    log(log);
  }

  public LoggedFailure(String format, Object... args)
  {
    this(LOG, format, args);
  }

  public LoggedFailure(Log log, String format, Object... args)
  {
    super(format(log, format, args));
    log(log);
  }

  /**
   * Example: ("Lost %s", "x") gives "Lost x"; ("Lost row", 5, "x") has no '%', so
   * Strings.joinObjects appends the args with " - " separators; a format that String.format
   * rejects is logged as an error and falls back to that appended form.
   */
  private static String format(Log log, String format, Object... args)
  {
    if (args.length == 0)
      return format; // Don't do anything, in case of % content
    try {
      if (format.indexOf('%') >= 0)
        return String.format(format, args);
    } catch (IllegalFormatException e) {
      log.error(":-) Bad format in " + format);
    }
    return format + " - " + Strings.joinObjects(" - ", Arrays.asList(args));
  }

  void log(Log log)
  {
    StringBuilder message = Empty.sb(getMessage());
    Throwable cause = getCause();
    // Walks the whole cause chain so each nested cause's text lands in one log line; the throwable
    // handed to the log is the direct cause when there is one, otherwise this exception.
    for (Throwable t = cause; t != null; t = t.getCause())
      message.append(" - Caused by: " + t.toString());
    log.warn(message, cause == null ? this : cause);
  }
}
