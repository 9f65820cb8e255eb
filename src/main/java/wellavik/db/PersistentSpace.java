/*
 * Stores objects of one class through a TestShuffler as versioned rows with a status. Reads come
 * either from a per-key cache that is checked against the row's current version, or fresh with
 * their version for later conditional writes. Each write passes an expected version, and the
 * shuffler returns 0 on a mismatch. Serializer failures become PermanentlyBroken.
 */
package wellavik.db;

import common.xml.XContext;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Idable;
import wellavik.pub.ctx.NotPresent;
import wellavik.pub.ctx.Space;
import wellavik.pub.ctx.SpaceCtx;

import tiny.Empty;
import tiny.exception.PermanentlyBroken;

/**
 * A space whose objects are stored as rows by a shuffler; getByKey keeps the objects it read while their
 * row's version stays the same, getByKeyVersioned always reads a fresh copy.
 */
public class PersistentSpace<S extends Idable<String>> implements Space<S> {
	private final TestShuffler shuffler;
	private final Class<S> clazz;
	/**
	 * Maps each key to the last object read and its row version; writes leave entries in place,
	 * and stale entries are found by their version.
	 */
	private final Map<String, WithVersion<S>> cache = Empty.concurrentMap();

	public PersistentSpace(TestShuffler shuffler, Class<S> clazz) {
		this.shuffler = shuffler;
		this.clazz = clazz;
	}

	@Override
	public XContext scope(XContext context) {
		return new SpaceCtx<S>(context, clazz, this);
	}

	@Override
	public S getByKey(String key) throws NotPresent, PermanentlyBroken {
		WithVersion<S> found = cache.get(key);
		// A store since the last read raises the row version, for example from 2 to 3, so the
		// cached copy at 2 is reloaded.
		if (found == null || found.getVersion() != shuffler.version(key)) {
			found = getByKeyVersioned(key);
			cache.put(key, found);
		}
		return found.getObject();
	}

	@Override
	public WithVersion<S> getByKeyVersioned(String key) throws NotPresent, PermanentlyBroken {
		WithVersion<Object> row;
		try {
			row = shuffler.load(key);
		} catch (SAXException e) {
			throw new PermanentlyBroken("Cannot read " + clazz.getSimpleName() + " " + key, e);
		}
		if (row == null) throw new NotPresent(clazz.getSimpleName() + " " + key + " not found");
		return new WithVersion<S>(clazz.cast(row.getObject()), row.getVersion());
	}

	@Override
	public boolean invalidate(String key) {
		return cache.remove(key) != null;
	}

	@Override
	public void register(S... objects) throws PermanentlyBroken {
		for (S object : objects) {
			// Expected version 0 succeeds only while the key has no row, so a duplicate id returns
			// 0; objects earlier in the array stay stored.
			if (store(object, 0) == 0) throw new PermanentlyBroken(clazz.getSimpleName() + " " + object.getId() + " already exists");
		}
	}

	@Override
	public void storeAllInitial(Collection<S> objects) throws PermanentlyBroken {
		for (S object : objects) {
			register(object);
		}
	}

	@Override
	public void noteChanges(S object) {
		try {
			// ANY skips the version check and overwrites whatever row exists; PermanentlyBroken is
			// rethrown unchecked because this method declares no exception.
			store(object, TestShuffler.ANY);
		} catch (PermanentlyBroken e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean noteChangesIfNotObsolete(WithVersion<S> object) {
		try {
			// Succeeds only if no other store has changed the row since this copy was read: a copy
			// read at 3 returns false once another store has made the row 4.
			return store(object.getObject(), object.getVersion()) != 0;
		} catch (PermanentlyBroken e) {
			throw new IllegalStateException(e);
		}
	}

	private long store(S object, long expectedVersion) throws PermanentlyBroken {
		try {
			return shuffler.store(object.getId(), object, expectedVersion);
		} catch (SAXException e) {
			throw new PermanentlyBroken("Cannot write " + clazz.getSimpleName() + " " + object.getId(), e);
		}
	}

	@Override
	public <StatusType extends Enum<StatusType>> Map<String, StatusType> getStatusForKeys(Class<StatusType> statusType, Set<String> keys) {
		Map<String, StatusType> result = Empty.hashMap();
		for (Map.Entry<String, String> e : shuffler.statuses(keys).entrySet()) {
			// Keys with no row or no status are left out; a stored status that names no constant
			// of statusType makes Enum.valueOf throw IllegalArgumentException.
			result.put(e.getKey(), Enum.valueOf(statusType, e.getValue()));
		}
		return result;
	}

	@Override
	public Iterable<WithVersion<S>> getAllWithStatus(EnumSet<?> statuses, int limit) throws PermanentlyBroken {
		Set<String> names = Empty.hashSet();
		for (Enum<?> status : statuses) {
			names.add(status.name());
		}
		List<WithVersion<S>> result = Empty.list();
		// Statuses are matched by constant name, at most limit keys are returned, and each row is
		// read fresh.
		for (String key : shuffler.keysWithStatus(names, limit)) {
			try {
				result.add(getByKeyVersioned(key));
			} catch (NotPresent e) {
				throw new IllegalStateException(e); // rows are never removed
			}
		}
		return result;
	}
}
