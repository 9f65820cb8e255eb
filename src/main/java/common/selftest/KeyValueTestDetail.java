package common.selftest;

import tiny.Func;
import tiny.Funcs;

import java.util.Collections;
import java.util.Map;

import tiny.Empty;
import tiny.Strings;

/**
 * {@link TestDetail} implementation which holds key/value pairs in memory and prints out a comma
 * separated list.
 * <p/>
 * Not synchronized; assumes that any given instance is used by only one thread.
 */
public class KeyValueTestDetail implements TestDetail {
    /**
     * A linked map keeps insertion order, so toString lists pairs in the order they were put.
     * Putting a key again replaces its value but keeps its first position.
     */
    private final Map<String, Object> keyValuePairs = Empty.linkedHashMap();

    public KeyValueTestDetail() {}

    public KeyValueTestDetail(String name, Object value) {
        keyValuePairs.put(name, value);
    }

    @Override
    public String toString() {
        return Strings.join(",", Funcs.map(keyValuePairs.entrySet(),
                new Func<Map.Entry<String, Object>, String>() {
                    @Override
                    public String call(Map.Entry<String, Object> pair) {
                        // Values must be non-null, since toString is called on each.
                        return String.format("%s=%s", pair.getKey(), pair.getValue().toString());
                    }
                }));
    }

    @Override
    public Map<String, ?> asMap() {
        // Read-only view; later puts show through it.
        return Collections.unmodifiableMap(keyValuePairs);
    }

    public KeyValueTestDetail put(String name, Object value) {
        keyValuePairs.put(name, value);
        return this;
    }
}
