package tiny;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** String helpers; all accept null where noted. */
public final class Strings {
	private Strings() {
	}

	/** Lower-case name particles, unless they start the name. */
	private static final Set<String> NAME_PARTICLES = Empty.hashSet(Arrays.asList("von", "van", "der", "den", "de", "di", "da", "la", "le", "du", "del"));

	/** After "Mac" these stay lower-case (Macintosh, Machado, Mackie, Macias, ...). */
	private static final String[] MAC_EXCEPTIONS = { "h", "k", "in", "ias", "iol", "iulis", "evicius", "lin", "omber", "quarie" };

	/** @return false for null or blank */
	public static boolean hasContent(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** @return s trimmed, null for null */
	public static String trimmed(String s) {
		return s == null ? null : s.trim();
	}

	public static String[] trim(String... ss) {
		String[] r = new String[ss.length];
		for (int i = 0; i < ss.length; i++)
			r[i] = ss[i].trim();
		return r;
	}

	public static String trimLeft(String s) {
		return s.replaceFirst("^\\s+", "");
	}

	public static String trimRight(String s) {
		return s.replaceFirst("\\s+$", "");
	}

	/** Strips non-letters and non-digits from both ends, e.g. quotes. */
	public static String trimNonAlphaNum(String s) {
		return s.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
	}

	/** "foo,.[]bar  ..bing()" → "foo bar bing" */
	public static String singleWords(String s) {
		return join(" ", s.split("[^\\p{L}\\p{N}]+"));
	}

	public static String toStringNullIsBlank(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String fromBytes(byte[] b, Charset cs) {
		return new String(b, cs);
	}

	/** Strips the surrounding [ ] of a List.toString(). */
	public static String unwrap(String s) {
		return s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
	}

	/** @return s, cut to max characters ending in "..." when longer */
	public static String shorten(String s, int max) {
		return s.length() <= max ? s : s.substring(0, Math.max(0, max - 3)) + "...";
	}

	/** @return s, cut to max characters with a note of how much was left out */
	public static String maxForDisplay(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		return s.substring(0, max) + "... (" + (s.length() - max) + " more characters)";
	}

	/** "READY" → "Ready" */
	public static String capitalizeFirstCharacterLowercaseRest(String s) {
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}

	/** TIMED_WAITING → "Timed waiting" */
	public static String formatEnum(Enum<?> e) {
		return capitalizeFirstCharacterLowercaseRest(e.name().replace('_', ' '));
	}

	/** "pamela j maccarthy" → "Pamela J MacCarthy", "werner von braun" → "Werner von Braun" */
	public static String capitalizeAndTrimEnglishNames(String s) {
		StringBuilder sb = Empty.sb();
		for (String w : s.trim().toLowerCase().split("\\s+")) {
			boolean first = sb.length() == 0;
			if (!first)
				sb.append(' ');
			if (!first && NAME_PARTICLES.contains(w)) {
				sb.append(w);
				continue;
			}
			String sep = "";
			for (String part : w.split("-", -1)) {
				sb.append(sep).append(capitalizeNamePart(part, first));
				sep = "-";
			}
		}
		return sb.toString();
	}

	private static String capitalizeNamePart(String p, boolean first) {
		char[] c = p.toCharArray();
		for (int i = 0; i < c.length; i++)
			if (i == 0 || c[i - 1] == '.' || c[i - 1] == '\'')
				c[i] = Character.toUpperCase(c[i]);
		String s = new String(c);
		if (!first && s.startsWith("D'"))
			s = "d" + s.substring(1);
		if (s.endsWith("'S"))
			s = s.substring(0, s.length() - 1) + "s";
		if (s.startsWith("Mc") && s.length() > 2)
			return "Mc" + s.substring(2, 3).toUpperCase() + s.substring(3);
		if (s.startsWith("Mac") && s.length() > 5) {
			String rest = s.substring(3);
			for (String x : MAC_EXCEPTIONS)
				if (rest.startsWith(x))
					return s;
			return "Mac" + rest.substring(0, 1).toUpperCase() + rest.substring(1);
		}
		return s;
	}

	/** Splits at the literal separator; null or "" → empty list. */
	public static List<String> split(String s, String sep) {
		if (s == null || s.isEmpty())
			return Empty.list();
		return Empty.list(Arrays.asList(s.split(Pattern.quote(sep), -1)));
	}

	/** Splits at the literal separator; with trim, each part is trimmed and empty parts are dropped. */
	public static List<String> split(String s, String sep, boolean trim) {
		List<String> l = split(s, sep);
		if (!trim)
			return l;
		List<String> r = Empty.list();
		for (String p : l)
			if (!p.trim().isEmpty())
				r.add(p.trim());
		return r;
	}

	/** Splits at the regex, dropping empty parts. */
	public static List<String> splitNoEmpty(String s, String regex) {
		List<String> l = Empty.list();
		for (String p : s.split(regex))
			if (!p.isEmpty())
				l.add(p);
		return l;
	}

	/** Splits at the regex and parses each (trimmed) part; null or blank → empty list. */
	public static List<Integer> splitToInt(String s, String regex) {
		List<Integer> l = Empty.list();
		if (!hasContent(s))
			return l;
		for (String p : s.trim().split(regex))
			l.add(Integer.parseInt(p.trim()));
		return l;
	}

	/** Joins the elements that are neither null nor empty. */
	public static String join(String sep, Collection<String> c) {
		StringBuilder sb = Empty.sb();
		for (String s : c) {
			if (s == null || s.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(s);
		}
		return sb.toString();
	}

	public static String join(String sep, String... ss) {
		return join(sep, Arrays.asList(ss));
	}

	/** "k=v" for each entry. */
	public static String join(String sep, Map<?, ?> m) {
		return joinObjects(sep, m);
	}

	/** Joins all elements, keeping empty ones (null as ""). */
	public static String joinNoFold(String sep, Collection<String> c) {
		StringBuilder sb = Empty.sb();
		String s = "";
		for (String e : c) {
			sb.append(s).append(e == null ? "" : e);
			s = sep;
		}
		return sb.toString();
	}

	/** Joins the toString of every element. */
	public static String joinObjects(String sep, Collection<?> c) {
		StringBuilder sb = Empty.sb();
		String s = "";
		for (Object o : c) {
			sb.append(s).append(o);
			s = sep;
		}
		return sb.toString();
	}

	/** "k=v" for each entry. */
	public static String joinObjects(String sep, Map<?, ?> m) {
		List<String> l = Empty.list();
		for (Map.Entry<?, ?> e : m.entrySet())
			l.add(e.getKey() + "=" + e.getValue());
		return joinObjects(sep, l);
	}

	/** @return null for null or unparsable */
	public static Integer parseIntOrNull(String s) {
		try {
			return s == null ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int parseIntOrDefault(String s, int def) {
		Integer i = parseIntOrNull(s);
		return i == null ? def : i;
	}

	public static long parseLongOrDefault(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double parseDoubleOrDefault(String s, double def) {
		try {
			return s == null ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "true"/"false" in any case; anything else → def */
	public static boolean parseBooleanOrDefault(String s, boolean def) {
		s = trimmed(s);
		if ("true".equalsIgnoreCase(s))
			return true;
		if ("false".equalsIgnoreCase(s))
			return false;
		return def;
	}
}
