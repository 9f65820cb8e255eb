/*
 * Base for spaces that only support lookup by key: every write, versioned read, status query and
 * cache invalidation throws UnsupportedOperationException, leaving subclasses to implement
 * getByKey and the XScoper methods.
 */
package wellavik.pub.ctx;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import wellavik.db.WithVersion;

public abstract class ReadOnlySpace<X extends Idable> implements Space<X> {
	@Override
	public Iterable<WithVersion<X>> getAllWithStatus(EnumSet<?> statuses, int limit) {
		throw notSupported();
	}

	@Override
	public void noteChanges(X object) {
		throw notSupported();
	}

	@Override
	public boolean noteChangesIfNotObsolete(WithVersion<X> object) {
		throw notSupported();
	}

	@Override
	public void register(X... objects) {
		throw notSupported();
	}

	@Override
	public void storeAllInitial(Collection<X> objects) {
		throw notSupported();
	}

	@Override
	public <StatusType extends Enum<StatusType>> Map<String, StatusType> getStatusForKeys(Class<StatusType> statusType, Set<String> keys) {
		throw notSupported();
	}

	@Override
	public WithVersion<X> getByKeyVersioned(String key) {
		throw notSupported();
	}

	@Override
	public boolean invalidate(String key) {
		throw notSupported();
	}

	/**
	 * Throws itself rather than returning; the RuntimeException return type only lets callers
	 * write throw notSupported().
	 */
	private RuntimeException notSupported() {
		throw new UnsupportedOperationException("This space is read-only");
	}
}
