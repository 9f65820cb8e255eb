package wellavik.openproxy;

import common.web.CommonWeb;

import javax.servlet.http.HttpServletRequest;

/** Tells whether a request came through a proxy: one that names itself (Via) or the client it forwards for. */
public class OpenProxyDetector {
	public boolean isOpenProxy(HttpServletRequest request) {
		return request.getHeader("Via") != null || !CommonWeb.getForwardedFor(request).isEmpty();
	}
}
