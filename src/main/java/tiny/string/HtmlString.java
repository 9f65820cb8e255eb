package tiny.string;

/** A piece of HTML: text that is already safe to put into a page. */
public class HtmlString implements CharSequence {
	private static volatile boolean debugMode;

	private final String html;

	private HtmlString(String html) {
		this.html = html;
	}

	/** Wraps html as it is, without escaping. */
	public static HtmlString rawUnsafe(String html) {
		return new HtmlString(html);
	}

	/** Concatenation; parts that are not HtmlStrings are escaped. */
	public static HtmlString cat(CharSequence... parts) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence p : parts)
			sb.append(toHtml(p));
		return new HtmlString(sb.toString());
	}

	/** String.format whose arguments are escaped unless they are HtmlStrings. */
	public static HtmlString format(String format, Object... args) {
		Object[] escaped = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			// Numbers, booleans, dates and calendars pass through unescaped so that conversions
			// such as %d or %tY still get their types. A Character is kept only when escaping
			// leaves it unchanged. A null is kept and printed as "null".
			boolean keep = a == null || a instanceof HtmlString || a instanceof Number || a instanceof Boolean
					|| (a instanceof Character && escape(a.toString()).equals(a.toString()))
					|| a instanceof java.util.Date || a instanceof java.util.Calendar;
			escaped[i] = keep ? a : escape(a.toString());
		}
		return new HtmlString(String.format(format, escaped));
	}

	/**
	 * Each character is replaced once, so escaping twice escapes again: "&amp;" becomes
	 * "&amp;amp;". A null s throws.
	 */
	public static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Called for non-production webapps; only recorded, the HTML produced is the same in both modes. */
	public static void enableDebugMode() {
		debugMode = true;
	}

	private static String toHtml(CharSequence cs) {
		// A null part becomes the text "null".
		return cs instanceof HtmlString ? cs.toString() : escape(String.valueOf(cs));
	}

	public String asString() {
		return html;
	}

	@Override
	public String toString() {
		return html;
	}

	@Override
	public int length() {
		return html.length();
	}

	@Override
	public char charAt(int index) {
		return html.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return html.subSequence(start, end);
	}

	@Override
	public boolean equals(Object o) {
		// An HtmlString never equals a plain String, even one with the same text.
		return o instanceof HtmlString && html.equals(((HtmlString) o).html);
	}

	@Override
	public int hashCode() {
		return html.hashCode();
	}
}
