package wellavik.web;

import common.Common;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;

/** Receives the errors of the survey pages: logs each with the request it failed. */
public class ErrorTracker {
	private static final Log LOG = Common.getLog();

	public void error(HttpServletRequest request, String message, Throwable cause) {
		LOG.error(request.getMethod() + " " + request.getRequestURI() + ": " + message, cause);
	}
}
