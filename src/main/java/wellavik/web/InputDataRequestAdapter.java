/*
 * Adapts a servlet request to the engine's input data: each parameter as a list of strings, plus
 * the client's address stored as an argument when the adapter is built.
 */
package wellavik.web;

import common.TypedMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import wellavik.pub.ctx.InputDataBase;

/** The parameters of a request (multi-valued ones too) as input data; the client's IP as argument REMOTE_IP. */
public class InputDataRequestAdapter extends InputDataBase {
	public static final TypedMap.TypeTag<String> REMOTE_IP = TypedMap.tag("remoteIp");

	private final HttpServletRequest request;

	public InputDataRequestAdapter(HttpServletRequest request) {
		this.request = request;
		getArguments().put(REMOTE_IP, request.getRemoteAddr());
	}

	@Override
	public List<String> getStrings(String key) {
		String[] values = request.getParameterValues(key);
		// A parameter that is absent gives an empty list, never null.
		return values == null ? Collections.<String>emptyList() : Arrays.asList(values);
	}

	@Override
	public String toString() {
		// Lists only the parameter names, not their values.
		return "inputData=" + request.getParameterMap().keySet() + " arguments=" + getArguments();
	}
}
