/*
 * Sets response headers that either let caches keep a response for a year or forbid caching
 * altogether.
 */
package tiny.web;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

public final class HttpHeaders {
	private HttpHeaders() {
	}

	private static final long ONE_YEAR_SECONDS = TimeUnit.DAYS.toSeconds(365);

	/** Lets browsers and proxies keep the response for a year. */
	public static void addCacheForeverHeaders(HttpServletResponse res) {
		res.setHeader("Cache-Control", "public, max-age=" + ONE_YEAR_SECONDS);
		// Expires is an absolute date: now plus 31,536,000,000 ms, computed in long so it cannot
		// overflow int.
		res.setDateHeader("Expires", System.currentTimeMillis() + ONE_YEAR_SECONDS * 1000);
	}

	public static void addNoCacheHeaders(HttpServletResponse res) {
		res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		res.setHeader("Pragma", "no-cache");
		// Expires 0 is the epoch, a date already past, so old caches that ignore Cache-Control
		// still treat the response as stale.
		res.setDateHeader("Expires", 0);
	}
}
