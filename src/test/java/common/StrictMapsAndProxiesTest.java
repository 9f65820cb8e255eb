/*
 * Checks that a StrictMap throws instead of quietly overwriting a key or accepting an absent one,
 * and that the proxies Tiny builds answer as these calls expect.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.junit.Test;

/** Strict maps and the proxies of {@link Tiny}. */
public class StrictMapsAndProxiesTest {

	@Test
	public void strictMapRefusesSilentMistakes() {
		final StrictMap<String, Integer> m = Tiny.strictMap();
		assertNull(m.put("a", 1));
		assertEquals(Integer.valueOf(1), m.replace("a", 2));
		assertEquals(Integer.valueOf(2), m.get("a"));
		try {
			m.put("a", 3);
			fail("put overwrote");
		} catch (AssertionError expected) {
		}
		// Each pass tries one operation on the absent key "b": i = 0 is get, 1 is remove and 2 is
		// replace. Each one must throw NullPointerException.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) m.get("b");
				else if (i == 1) m.remove("b");
				else m.replace("b", 1);
				fail("absent key accepted");
			} catch (NullPointerException expected) {
			}
		}
		assertEquals("StrictMap {a=2}", m.toString());
	}

	@Test
	public void proxies() {
		@SuppressWarnings("unchecked")
		Comparator<String> cmp = Tiny.retrofitInterface(Comparator.class, new Object() {
			@SuppressWarnings("unused")
			public int compare(Object a, Object b) {
				// Compares by string length, so "a" against "abc" gives 1 - 3 = -2.
				return a.toString().length() - b.toString().length();
			}
		});
		assertEquals(-2, cmp.compare("a", "abc"));

		List<?> dead = Tiny.dead(List.class);
		// The dead list gives size 0 but isEmpty false, so its answers follow the return type, not
		// List's contract.
		assertEquals(0, dead.size());
		assertFalse(dead.isEmpty());
		assertFalse(dead.iterator().hasNext());
		// a primitive answer of a dead or a target-less logging proxy is its zero
		assertEquals(0, Tiny.dead(DoubleSupplier.class).getAsDouble(), 0);
		assertEquals(0, Tiny.logProxy(CharSequence.class, null).length());
	}
}
