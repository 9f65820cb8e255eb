package wellavik.db;

import common.Common;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

import tiny.Empty;

/**
 * Moves objects between memory and their stored rows, here rows kept in memory.
 * A row holds a version (1 for the first store, 0 = no row), a status and the XML.
 */
public class TestShuffler {
	/** Expected version that matches any row, present or not. */
	static final long ANY = -1;

	private static final class Row {
		final long version;
		final String status, xml;

		Row(long version, String status, String xml) {
			this.version = version;
			this.status = status;
			this.xml = xml;
		}
	}

	private final TupleSerializer<Object> serializer;
	private final Map<String, Row> rows = Empty.linkedHashMap();

	public TestShuffler(TupleSerializer<?> serializer) {
		this.serializer = Common.uncheckedCast(serializer);
	}

	synchronized long version(String key) {
		Row row = rows.get(key);
		return row == null ? 0 : row.version;
	}

	/** @return the object read from its row, or null when there is none */
	WithVersion<Object> load(String key) throws SAXException {
		Row row;
		synchronized (this) {
			row = rows.get(key);
		}
		return row == null ? null : new WithVersion<Object>(serializer.fromXml(row.xml, row.status), row.version);
	}

	/**
	 * Stores the object if its row still has the expected version (0: no row yet, or {@link #ANY}).
	 *
	 * @return the new version, or 0 when the expected version is obsolete
	 */
	long store(String key, Object object, long expected) throws SAXException {
		String xml = serializer.toXml(object);
		String status = serializer.status(object);
		synchronized (this) {
			long current = version(key);
			if (expected != ANY && expected != current) return 0;
			rows.put(key, new Row(current + 1, status, xml));
			return current + 1;
		}
	}

	/** @return key to status of the given keys that have a row with a status */
	synchronized Map<String, String> statuses(Collection<String> keys) {
		Map<String, String> result = Empty.hashMap();
		for (String key : keys) {
			Row row = rows.get(key);
			if (row != null && row.status != null) result.put(key, row.status);
		}
		return result;
	}

	/** @return at most limit keys whose row has one of the statuses */
	synchronized List<String> keysWithStatus(Set<String> statuses, int limit) {
		List<String> result = Empty.list();
		for (Map.Entry<String, Row> e : rows.entrySet()) {
			if (result.size() >= limit) break;
			if (statuses.contains(e.getValue().status)) result.add(e.getKey());
		}
		return result;
	}
}
