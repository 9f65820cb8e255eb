/*
 * Stores values keyed by ScratchTag and falls back to a tag's default when no value is held.
 * Values can be read and written directly, or in external form where the tag converts them. Whole
 * pads can be copied, merged with or without overwriting, compared and sealed against change. Enum
 * values are externalized by ordinal, and jsFlipper builds Integer tags registered under string
 * keys.
 */
package common.typetagging;

import common.Common;
import common.IntMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

import tiny.CollUtils;
import tiny.Compare;
import tiny.Empty;

/**
 * A typed hash map. The object stored for each key must be exactly the
 * type specified by that key.
 */
public class Scratchpad
{
	private static final Log LOG = Common.getLog();

	private Map<ScratchTag<?>,Object> map = Empty.hashMap();

	public Scratchpad()
	{
		super();
	}

	public Scratchpad(Scratchpad other)
	{
		this();
		copyFrom(other);
	}

	/**
	 * Wraps the current map, so any later put, remove, clear or copy into this pad throws
	 * UnsupportedOperationException.
	 */
	public Scratchpad sealed() { map = Collections.unmodifiableMap(map); return this; }

	public Scratchpad copy()
	{
		return new Scratchpad(this);
	}

	public <X> X get(ScratchTag<X> tag)
	{
		if(tag==null) LOG.error("Trying to get scratchpad value for null tag",new Throwable());
		X x = (X)map.get(tag);
		// A stored null also falls back to the default.
		if(x==null && tag!=null) x = tag.defVal;
		return x;
	}

	public <X> X put(ScratchTag<X> tag,X val)
	{
		assert tag!=null:"Tried to put scratchpad value for null tag: "+val;
		return (X)map.put(tag, val);
	}

	public void putAll(Map<ScratchTag<?>, Object> vals)
	{
		map.putAll(vals);
	}

	public <X> X remove(ScratchTag<X> tag)
	{
		assert tag!=null:"Tried to remove scratchpad value for null tag";
		return (X)map.remove(tag);
	}

	public <X> void copyValueForTag(ScratchTag<X> tag,Scratchpad other)
	{
		assert tag!=null:"Tried to copy scratchpad value for null tag";
		// Reading through get means a tag's default is copied as an explicit value.
		X x = other.get(tag);
		if(x!=null) put(tag,x);
	}

	// Entry access
	public int size()							{ return map.size(); }
	public boolean isEmpty()					{ return map.isEmpty(); }
	public boolean containsKey(ScratchTag<?> tag)				{ return map.containsKey(tag); }
	public boolean containsValue(Object value)	{ return map.containsValue(value); }
	public void clear() { map.clear(); }
	public Set<Map.Entry<ScratchTag<?>,Object>> entrySet()
	{
		return map.entrySet();
	}
	public Set<ScratchTag<?>> keySet() { return map.keySet(); }
	// End entry access

	/**
	 * @return The scratchpad entries ordered by ascending key
	 */
	public Map<ScratchTag<?>, Object> mapCopy()
	{
		return CollUtils.sortedByKeyCopy(map);
	}

	public <X> Object getExternalForTag(ScratchTag<X> tag)
	{
		X x = get(tag);
		if(x==null) return null;
		return tag.toExternal(x);
	}

	public <X> void putFromExternalForTag(ScratchTag<X> tag,Object val)
	{
		assert tag!=null:"Tried to put scratchpad value for null tag: "+val;
		// A null value is ignored rather than clearing the entry.
		if(val==null) return;
		put(tag,tag.fromExternal(val));
	}

	/**
	 * Overrides old values
	 */
	public void copyFrom(Scratchpad other)
	{
		map.putAll(other.map);
	}

	/**
	 * Does NOT override old values
	 */
	public void copyNotSetFrom(Scratchpad other)
	{
		// Keys held here count as set even when their values are null. For example, this {A:1} and
		// other {A:2,B:3} give {A:1,B:3}.
		HashMap<ScratchTag<?>, Object> missing = Empty.hashMap(other.map);
		missing.keySet().removeAll(map.keySet());
		map.putAll(missing);
	}

	public static <EC extends Enum<EC>> IntMapper<EC> enumExternalizer(
			final Class<EC> enumClass)
	{
		final Enum[] table = enumClass.getEnumConstants();
		return new IntMapper<EC>()
		{
			@Override
			public Class<EC> getType()
			{
				return enumClass;
			}

			@Override
			public Class<Integer> getExternalType()
			{
				return Integer.class;
			}

			@Override
			public Integer toExternal(EC x)
			{
				return x.ordinal();
			}

			@Override
			public EC fromExternal(Integer o)
			{
				// Indexes the constants by ordinal, so 1 maps back to the second constant. An
				// out-of-range number throws, and the mapping changes if the constants are
				// reordered.
				return (EC) table[o];
			}
		};
	}

	/**
	 * @return <code>true</code> iff the values in the scratchpad for all keys
	 *         that exist in this scratchpad match those in that scratchpad.
	 *         Extra keys in the other scratchpad are ignored.
	 */
	public boolean equalsMyTags(Scratchpad sp)
	{
		for(Map.Entry<ScratchTag<?>,Object> e : this.entrySet())
		{
			// Uses sp.get, so a value missing there still matches when it equals the tag's
			// default.
			if(!Compare.equals(e.getValue(),sp.get(e.getKey()))) return false;
		}
		return true;
	}

	public boolean equals(Object o)
	{
		if(o instanceof Scratchpad)
		{
			Scratchpad sp = (Scratchpad) o;
			return map.equals(sp.map);
		}
		return super.equals(o);
	}

	public int hashCode()
	{
		return map.hashCode();
	}

	public String toString()
	{
		return "Scratchpad " + CollUtils.sortedByKeyCopy(map);
	}

	public static final Map<String, ScratchTag<Integer>> jsTags = Empty.hashMap();
	/**
	 * Registering the same key again replaces the earlier tag in jsTags, while a repeated tagID
	 * throws from the ScratchTag constructor.
	 */
	public static ScratchTag<Integer> jsFlipper(int tagID, String key, int defaultValue)
	{
		ScratchTag<Integer> st = ScratchTag.itag(tagID).withDefault(defaultValue);
		jsTags.put(key, st);
		return st;
	}
}
