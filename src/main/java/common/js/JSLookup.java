/*
 * Answers JavaScript lookups against CSV tables stored per id under the js-lookup working
 * directory. The public lookup method turns a script object's properties into a string map. It
 * gets the SourceData for the id from sourceDatas, which parses the CSV through loadSourceData
 * when that id is requested, and asks it for the matching row. SourceData splits the header into
 * key and value columns and indexes each data row by its joined key values. It answers a lookup
 * with a new NativeObject holding the row's value columns, or null.
 */
package common.js;

import com.Ostermiller.util.CSVParser;

import common.Common;
import common.Workdir;

import tiny.Empty;
import tiny.Func;
import tiny.Funcs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import tiny.MemoizingMap;
import tiny.Strings;

/**
 * A "js-lookup" is an object that contains a fixed mapping from a set of
 * key=>value pairs to another set of key=>value pairs. Javascript can query an
 * object, pass in a set of keys/values and receive the corresponding
 * values/keys in return.
 */
public class JSLookup extends ScriptableObject {

	public static final String JSLOOKUP_DIR_NAME = "js-lookup";

	/**
	 * One parsed table. Example: header *country,*size,price and row DE,L,5 store key DE|L with
	 * values [5], so a lookup of size L and country DE, given in either order, yields an object
	 * with price 5.
	 */
	static class SourceData {
		public SourceData(String[][] csv) {
			String[] keyColumnNamesArr = Arrays.copyOf(csv[0], csv[0].length);
			boolean[] keyColumnIndices = new boolean[keyColumnNamesArr.length];
			for (int i = 0; i < keyColumnNamesArr.length; i++) {
				// A leading star marks a key column; the star is dropped so scripts use the bare
				// name.
				if (keyColumnNamesArr[i].startsWith("*")) {
					keyColumnNamesArr[i] = keyColumnNamesArr[i].substring(1);
					keyColumnHeaderNames.add(keyColumnNamesArr[i]);
					keyColumnIndices[i] = true;
				} else {
					valueColumnHeaderNames.add(keyColumnNamesArr[i]);
				}
			}
			for (int r = 1; r < csv.length; r++) {
				String[] row = csv[r];
				List<String> keys = Empty.<String> list(keyColumnHeaderNames.size());
				List<String> values = Empty.<String> list(valueColumnHeaderNames.size());
				// Cells go to keys or values by their column's role, keeping header order within
				// each list.
				for (int col = 0; col < row.length; col++) {
					(keyColumnIndices[col] ? keys : values).add(row[col]);
				}
				// A second row with the same key values would make lookups ambiguous, so it aborts
				// loading.
				if (valuesMap.put(toMapKey(keys), values.toArray(new String[0])) != null) {
					throw new RuntimeException("Duplicate row for keys: " + keys);
				}
			}
		}

		public NativeObject lookup(final Map<String, String> keys) {
			// The caller must supply exactly the key columns; a missing, extra or renamed key is
			// rejected, not ignored.
			if (keys.size() != keyColumnHeaderNames.size() || !keys.keySet().containsAll(keyColumnHeaderNames)) {
				throw new RuntimeException("Invalid set of keys in " + keys.keySet() + ", expected: "
						+ keyColumnHeaderNames);
			}
			// Key values are read in header order, not the caller's order, so the joined string
			// matches the one built while loading.
			String mapKey = toMapKey(Funcs.map(keyColumnHeaderNames, new Func<String, String>() {
				@Override
				public String call(String keyColumnHeaderName) {
					return keys.get(keyColumnHeaderName);
				}
			}));
			String[] values = valuesMap.get(mapKey);
			if (values != null) {
				NativeObject jsObj = new NativeObject();
				for (int i = 0; i < values.length; i++) {
					// Values are matched to names by position; a row shorter than the header
					// yields only its leading value columns.
					ScriptableObject.putProperty(jsObj, valueColumnHeaderNames.get(i), values[i]);
				}
				return jsObj;
			} else {
				return null;
			}
		}

		/**
		 * Joins key values with a pipe after escaping any pipe inside a value, so keys a|b,c give
		 * a\|b|c and cannot collide with keys a,b|c, which give a|b\|c.
		 */
		private String toMapKey(List<String> keys) {
			return Strings.joinNoFold(keySeparator, Funcs.map(keys, escapeKeySeparatorFunc));
		}

		private final Map<String, String[]> valuesMap = Empty.hashMap();
		private final List<String> keyColumnHeaderNames = Empty.list();
		private final List<String> valueColumnHeaderNames = Empty.list();
		private static final String keySeparator = "|";
		private static final Func<String, String> escapeKeySeparatorFunc = new Func<String, String>() {
			private final Pattern replacePat = Pattern.compile(keySeparator, Pattern.LITERAL);
			// In a replaceAll replacement a doubled backslash means one literal backslash, so each
			// pipe becomes backslash-pipe.
			private final String keySeparatorEscaped = "\\\\" + keySeparator;

			@Override
			public String call(String arg) {
				if (arg.contains(keySeparator)) {
					return replacePat.matcher(arg).replaceAll(keySeparatorEscaped);
				} else {
					return arg;
				}
			}
		};
	}

	/**
	 * CSV read errors are rethrown unchecked, naming the id.
	 */
	private SourceData loadSourceData(String sourceDataId) {
		try {
			return new SourceData(CSVParser.parse(Common.asReaderUTF8Lenient(getSourceDataAsStream(sourceDataId))));
		} catch (IOException e) {
			throw new RuntimeException("While parsing " + sourceDataId, e);
		}
	}

	/**
	 * Protected so a subclass can supply the CSV from elsewhere; by default it opens <id>.csv in
	 * the js-lookup working directory.
	 */
	protected InputStream getSourceDataAsStream(String sourceDataId) throws IOException {
		return new FileInputStream(Workdir.openFileInWorkdir(JSLOOKUP_DIR_NAME, sourceDataId + ".csv"));
	}

	private final MemoizingMap<String, SourceData> sourceDatas = new MemoizingMap<String, SourceData>() {
		@Override
		protected SourceData loadValueForKey(String sourceDataId) {
			return loadSourceData(sourceDataId);
		}
	};

	/**
	 * Does a key-lookup in source data with the specified sourceDataId.
	 * 
	 * @param sourceDataId
	 * @param lookupKeys
	 * @return A JavaScript object that contains a mapping of key names to
	 *         values, as specified in the CSV file under the same sourceDataId.
	 */
	public Scriptable lookup(String sourceDataId, Scriptable lookupKeys) {
		Map<String, String> keys = Empty.hashMap();
		for (Object key : lookupKeys.getIds()) {
			String strKey = String.valueOf(key);
			Object property = getProperty(lookupKeys, strKey);
			// Property values are stringified so numbers and strings both compare against the CSV
			// text; a null property stays null.
			keys.put(strKey, property == null ? null : property.toString());
		}
		return sourceDatas.get(sourceDataId).lookup(keys);
	}

	@Override
	public String getClassName() {
		return "JSLookup";
	}
}
