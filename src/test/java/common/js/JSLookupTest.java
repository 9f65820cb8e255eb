/*
 * Calls JSLookup inside a Rhino context, passing JavaScript objects as key sets, against a CSV
 * table named 'hotels' under the work directory. It checks the columns of a found row, read as
 * properties, then a miss, then a key set with the wrong columns.
 */
package common.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** A script looks up rows of a CSV file in the work directory's js-lookup folder (workdir/js-lookup/hotels.csv). */
public class JSLookupTest {
	@Test
	public void lookupByTheKeyColumns() {
		final JSLookup lookup = new JSLookup();
		// The lookups run inside the block given to callGeneric, which supplies the Context cx
		// they use.
		RhinoScope.callGeneric(new RhinoScope.ContextActionGeneric<Void>() {
			@Override
			public Void run(Context cx) {
				Scriptable scope = RhinoScope.getScopeInstance(cx);
				Scriptable hotel = lookup.lookup("hotels", keys(cx, scope, "({code: 'NYC', country: 'US'})"));
				assertEquals("Harborview, Manhattan", ScriptableObject.getProperty(hotel, "name"));
				assertEquals("East", ScriptableObject.getProperty(hotel, "region"));
				// Keys that match no row give null rather than an error.
				assertNull(lookup.lookup("hotels", keys(cx, scope, "({code: 'OSL', country: 'US'})")));
				try {
					lookup.lookup("hotels", keys(cx, scope, "({code: 'OSL'})"));
					fail();
				} catch (RuntimeException e) {
					// A key set missing a key column is refused, and the message names both the
					// given keys and the expected ones.
					assertEquals("Invalid set of keys in [code], expected: [country, code]", e.getMessage());
				}
				return null;
			}
		});
	}

	private static Scriptable keys(Context cx, Scriptable scope, String js) {
		// Evaluates the source as a script. The parentheses make the braces an object literal
		// rather than a block, so the result is the object itself.
		return (Scriptable) cx.evaluateString(scope, js, "keys", 1, null);
	}
}
