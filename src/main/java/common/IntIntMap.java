/*
 * Adds a flat int[] form and a comma-separated text form to a pcj int-to-int hash map; asString
 * goes through toIntArray, and fromString goes through fromIntArray.
 */
package common;

import bak.pcj.map.IntKeyIntMapIterator;
import bak.pcj.map.IntKeyIntOpenHashMap;

/** An int to int hash map (pcj), equal by content, with a flat int[] and a text form. */
public class IntIntMap extends IntKeyIntOpenHashMap {
	/** k1,v1,k2,v2,... */
	public int[] toIntArray() {
		// Pairs come in the entry iterator's order, which is not sorted by key.
		int[] a = new int[2 * size()];
		int i = 0;
		for (IntKeyIntMapIterator it = entries(); it.hasNext();) {
			it.next();
			a[i++] = it.getKey();
			a[i++] = it.getValue();
		}
		return a;
	}

	public static IntIntMap fromIntArray(int[] a) {
		IntIntMap m = new IntIntMap();
		// An odd trailing element is ignored, and a key that appears twice keeps its last value.
		for (int i = 0; i + 1 < a.length; i += 2)
			m.put(a[i], a[i + 1]);
		return m;
	}

	/** "k1,v1,k2,v2,..." */
	public String asString() {
		StringBuilder sb = new StringBuilder();
		for (int x : toIntArray())
			sb.append(sb.length() == 0 ? "" : ",").append(x);
		return sb.toString();
	}

	public static IntIntMap fromString(String s) {
		// Splitting an empty string would give one empty part and a NumberFormatException, so it
		// becomes no parts; e.g. "1, 2,3,4" gives {1=2, 3=4}.
		String[] parts = s.isEmpty() ? new String[0] : s.split(",");
		int[] a = new int[parts.length];
		for (int i = 0; i < a.length; i++)
			a[i] = Integer.parseInt(parts[i].trim());
		return fromIntArray(a);
	}
}
