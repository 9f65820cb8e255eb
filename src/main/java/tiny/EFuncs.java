package tiny;

import java.util.List;

/** Functions that may throw. */
public final class EFuncs {
	private EFuncs() {
	}

	/** @return the constants with the given names (case-insensitive)
	 * @throws IllegalArgumentException for an unknown name */
	public static <E extends Enum<E>> List<E> enumsFromStrings(Class<E> type, Iterable<String> names) {
		List<E> l = Empty.list();
		for (String name : names)
			l.add(enumFromString(type, name));
		return l;
	}

	private static <E extends Enum<E>> E enumFromString(Class<E> type, String name) {
		// The match ignores case and surrounding whitespace. A null name throws
		// NullPointerException.
		for (E e : type.getEnumConstants())
			if (e.name().equalsIgnoreCase(name.trim())) return e;
		throw new IllegalArgumentException("No constant " + name + " in " + type.getSimpleName());
	}
}
