/*
 * Interpolates text against a context, logging malformed input and returning "-" instead of
 * throwing ParseException.
 */
package wellavik.pub.ctx;

import common.Common;
import common.StringInterpolator;

import java.text.ParseException;

import org.apache.commons.logging.Log;

public class StringTools {

	private static final Log LOG = Common.getLog();

	public static String interpolate(String text, StringInterpolator.Context context) {
		try {
			return StringInterpolator.interpolate(text, context);
		} catch (ParseException e) {
			LOG.warn("Malformed string: " + text, e);
			// Callers get a visible placeholder rather than an exception.
			return "-";
		}
	}
}
