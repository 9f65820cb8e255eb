package wellavik.pub.ctx;

import common.xml.XScoper;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import wellavik.db.WithVersion;

import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

/**
 * Store of Idable objects addressed by String keys. getByKey reports a missing key with
 * NotPresent, never with null. Versioned reads give a token for optimistic locking that is passed
 * back unchanged to noteChangesIfNotObsolete. getAllWithStatus may return null when the space
 * cannot filter by status. TemporaryFailure and PermanentlyBroken separate failures worth retrying
 * from lasting ones.
 */
public interface Space<S extends Idable> extends XScoper {

	/**
	 * Retrieve an object by its id.
	 *
	 * @param key the object's key
	 * @return the object
	 * @throws NotPresent when the object is not available
	 */
	public S getByKey(String key) throws NotPresent, TemporaryFailure, PermanentlyBroken;

	/**
	 * Return the object, plus version number for optimistic locking. Note that the number has not a meaning to you,
	 * just return the same object when calling {@link #noteChangesIfNotObsolete(WithVersion)}
	 * after making your changes in the object
	 *
	 * @see #getByKey(String)
	 */
	public WithVersion<S> getByKeyVersioned(String key) throws NotPresent, TemporaryFailure, PermanentlyBroken;

	/**
	 * Invalidate (clear) any cache there may possibly be
	 *
	 * @param key
	 * @return false if there wasn't cached data
	 */
	public boolean invalidate(String key);

	/**
	 * Must only be called on newly create instances, only if they are valid
	 *
	 * @param objects
	 */
	public void register(S... objects) throws TemporaryFailure, PermanentlyBroken;

	/**
	 * Store all objects that are new (not just created from the database).
	 * <p/>
	 * Must only be called on newly created instances that are valid
	 *
	 * @param objects
	 */
	public void storeAllInitial(Collection<S> objects) throws TemporaryFailure, PermanentlyBroken;

	/**
	 * This implies that the objects returned from {@link #getByKey(String) getById} have been modified in the
	 * meantime.
	 * <p/>
	 * Only call this for objects obtained from {@link #getByKey(String) getById}
	 *
	 * @param object
	 */
	public void noteChanges(S object);

	/**
	 * @return true when the change was stored in the DB
	 */
	public boolean noteChangesIfNotObsolete(WithVersion<S> object);


	/**
	 * Returns a mapping from id to status for all the provided ids. Ids that aren't found will not be returned.
	 */
	public <StatusType extends Enum<StatusType>> Map<String, StatusType> getStatusForKeys(Class<StatusType> statusType, Set<String> keys) throws TemporaryFailure, PermanentlyBroken;

	/**
	 * Returns all of the entities in the space with one of the requested statuses.
	 *
	 * @return Null if this object does not support fetching items by status
	 */
	@Nullable
	public Iterable<WithVersion<S>> getAllWithStatus(EnumSet<?> statuses, int limit) throws TemporaryFailure, PermanentlyBroken;
}
