/*
 * Provides typed keys for a Scratchpad, each with a unique integer id, an external type and an
 * optional Mapper that converts between the tag's type and that external type. Every constructed
 * tag registers itself in a static id table, so getTagForId can later find it from a stored id.
 * With no mapper, toExternal and fromExternal pass values through unchanged.
 */
package common.typetagging;

import common.Common;
import common.Mapper;
import common.TypedMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import tiny.Empty;

public class ScratchTag<X> implements TypedMap.TypeTag<X>, Comparable<ScratchTag<?>>
{
	private int id;
	private Class<?> externalType;
	private Mapper<X,Object> mapper;
	// optional default, returned when no value is set
	X defVal;

	/**
	 * @param mapper The {@link Mapper} that converts from the tag domain to the externalized domain, or null for identity.
	 */
	public ScratchTag(Class<?> externalType,int id,Mapper<X,?> mapper)
	{
		assert ViewState.isTypeExternalizable(externalType):"Type " + externalType+" cannot be externalized";
		this.externalType = externalType;
		this.id = id;
		// A repeated id throws even with assertions off, but only after put has already replaced
		// the earlier entry.
		if(tagsById.containsValue(this))
			throw new AssertionError("Duplicate ScratchTag: "+this+" -> "+tagsById);
		if(tagsById.put(id,this)!=null)
			throw new AssertionError("Duplicate TypeTag id "+id);
		this.mapper = Common.uncheckedCast(mapper);
	}

	public Class<?> getExternalType() {
		return externalType;
	}

	public int getId() {
		return id;
	}

	public Object toExternal(X x) {
		if(mapper==null) return x; // identity externalizer means external domain is same as internal
		return mapper.toExternal(x);
	}

	void putFromExternal(Scratchpad sp,Object s)
	{
		// The class must match exactly, so a subclass of the external type fails.
		assert externalType==s.getClass():"Tried to set object "+s+" with type "+s.getClass()+", expected "+externalType;
		sp.put(this, fromExternal(s));
	}

	void remove(Scratchpad sp) {
		sp.remove(this);
	}

	public X fromExternal(Object s)
	{
		// A null input yields the default when one is set; otherwise null goes on to the cast or
		// the mapper.
		if(s == null && defVal != null) return defVal;
		if(mapper==null) return (X)s; // identity externalizer means external domain is same as internal
		return mapper.fromExternal(s);
	}

	private String debugName="unknown_scratchtag";
	public String toString()
	{
		return debugName+"("+id+")";
	}

	public int compareTo(ScratchTag<?> o)
	{
		// Orders by id: ids 3 and 7 give -4, so 3 sorts first.
		return id-o.id;
	}

	public ScratchTag<X> withDefault(X x)
	{
		// Changes the shared tag in place, so the default applies everywhere the tag is used.
		defVal = x;
		return this;
	}

	public static ScratchTag<?> getTagForId(int id)
	{
		return tagsById.get(id);
	}

	static private final Map<Integer, ScratchTag<?>> tagsById = Empty.hashMap();

	public static <X> ScratchTag<X> tag(int id,Mapper<X,?> mapper)
	{
		return new ScratchTag<X>(mapper.getExternalType(),id,mapper);
	}

	public static <X> ScratchTag<X> tag(Class<X> type,int id)
	{
		return new ScratchTag<X>(type,id,null);
	}

	public static ScratchTag<Integer> itag(int id)
	{
		return new ScratchTag<Integer>(Integer.class,id,null);
	}

	public static ScratchTag<Boolean> btag(int id)
	{
		return new ScratchTag<Boolean>(Boolean.class,id,null);
	}

	public static Object grabScratchTagNamesForDebugging(Class<?> clazz)
	{
		// Only public fields are visited. Each static field holding a tag gives that tag its field
		// name, a failure is logged and the loop continues, and the method always returns null.
		for(Field f:clazz.getFields())
		{
			if(Modifier.isStatic(f.getModifiers()))
			{
				try
				{
					Object o = f.get(null);
					if(o instanceof ScratchTag)
					{
						((ScratchTag)o).debugName = f.getName();
					}
				}
				catch(IllegalArgumentException e)
				{
					Common.log.error(e);
				}
				catch(IllegalAccessException e)
				{
					Common.log.error(e);
				}
			}
		}
		return null;
	}
}
