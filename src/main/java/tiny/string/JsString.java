package tiny.string;

import java.util.Collection;
import java.util.Map;

import com.google.gson.Gson;

/** A piece of JavaScript source, e.g. a literal. */
public class JsString {
	/** Gson escapes <, >, &, = and ' in strings, so its literals are safe inside a script element. */
	private static final Gson GSON = new Gson();

	private final String js;

	private JsString(String js) {
		this.js = js;
	}

	/** Wraps js as it is, without escaping. */
	public static JsString raw(String js) {
		return new JsString(js);
	}

	/** A JSON literal for maps, collections, arrays, strings, numbers, booleans and null. */
	public static JsString forObject(Object o) {
		return new JsString(GSON.toJson(o));
	}

	/** A JS array literal. */
	public static JsString forArray(Collection<?> c) {
		return forObject(c);
	}

	/** A JS object literal with the map's keys as strings; entries are separated by sep. */
	public static JsString forMap(Map<?, ?> m, String sep) {
		StringBuilder sb = new StringBuilder("{");
		String s = "";
		for (Map.Entry<?, ?> e : m.entrySet()) {
			sb.append(s).append(GSON.toJson(String.valueOf(e.getKey()))).append(':').append(GSON.toJson(e.getValue()));
			s = sep;
		}
		return new JsString(sb.append('}').toString());
	}

	/** This code as HTML that is safe inside a script element ("</" cannot end it). */
	public HtmlString inScript() {
		return HtmlString.rawUnsafe(js.replace("</", "<\\/"));
	}

	@Override
	public String toString() {
		return js;
	}
}
