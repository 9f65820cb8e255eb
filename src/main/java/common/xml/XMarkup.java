/*
 * Registry of tag parsers for XML-bound classes, indexed both by class and by tag name, from which
 * readers, writers and XInstance objects are made. The factories root a markup at a base class and
 * record the caller's location for error messages. include registers a class, its annotated nested
 * classes and the classes its XType lists in needs. find resolves a tag name while reading and a
 * class while writing. instance and with pair the markup with an XContext that supplies keys for
 * references.
 */
package common.xml;

import common.Common;
import common.xml.tag.XType;

import java.util.Collection;
import java.util.Map;

import org.xml.sax.SAXException;

import tiny.Empty;

/**
 * Represents the set of XTypes.
 * <p>
 * Example:
 *
 * <pre>
 * XMarkup&lt;Font&gt; xf = XMarkup.forClass(Font.class);
 *
 * something = xf.instance().testCycle(something);
 * </pre>
 */
public class XMarkup<T> {
	/**
	 * Its key set serves as the list of included classes, copied by include(XMarkup) and returned
	 * by getAllClassesInMarkup.
	 */
	private final Map<Class<?>, XTagParser> byClass = Empty.hashMap();
	final Map<String, XTagParser> types = Empty.hashMap();
	String headerComment;
	final Class<T> base;
	/**
	 * Caller location recorded at creation, reported when a class lookup fails.
	 */
	private final String debub;

	private XMarkup(Class<T> base, String debub) {
		this.base = base;
		this.debub = debub;
	}

	public static <T> XMarkup<T> extending(XMarkup<T> markup) {
		return new XMarkup<T>(markup.base, Common.myCaller().toString()).include(markup);
	}

	public static <T> XMarkup<T> forClass(Class<T> top) {
		return new XMarkup<T>(top, Common.myCaller().toString()).include(top);
	}

	public static <T> XMarkup<T> forInterface(Class<T> top) {
		return new XMarkup<T>(top, Common.myCaller().toString());
	}

	public XMarkup<T> include(XMarkup<?> x) {
		for (Class<?> c : x.byClass.keySet()) include(c);
		return this;
	}

	public XMarkup<T> include(Class<?>... classes) {
		for (Class<?> c : classes) include(c);
		return this;
	}

	/**
	 * The parser is built before the duplicate check, so a class it cannot map fails even if
	 * already present. An already registered class returns early, and because both maps are filled
	 * before recursing, cycles through needs or nesting stop. Two classes claiming the same tag
	 * name is an Error. Every failure is rethrown as an Error naming the class.
	 */
	public <X> XMarkup<T> include(Class<X> targ) {
		try {
			XTagParser<X> xl = new XTagParser<X>(targ, this);
			if (byClass.containsKey(targ)) return this;
			if (types.containsKey(xl.tagName)) throw new Error("Dupe for " + xl.tagName + " (" + targ + " vs " + types.get(xl.tagName).resultClass
				+ ")");
			types.put(xl.tagName, xl);
			byClass.put(targ, xl);
			includeNested(targ);
			XType xt = targ.getAnnotation(XType.class);
			for (Class<?> c : xt.needs()) include(c);
			return this;
		} catch (Exception e) {
			throw new Error("Couldn't add " + targ, e);
		} catch (Error e) {
			throw new Error("Couldn't add " + targ, e);
		}
	}

	public boolean hasTag(String local) {
		return types.containsKey(local);
	}

	/**
	 * Unknown tags raise XUnknownTagTypeException, which readers surface as a SAXException's
	 * cause.
	 */
	public XTagParser find(String local) throws XUnknownTagTypeException {
		XTagParser g = types.get(local);
		if (g == null) throw new XUnknownTagTypeException(local);
		return g;
	}

	public <X> XTagParser<X> find(Class<X> clazz) throws SAXException {
		XTagParser<X> g = byClass.get(clazz);
		if (g == null) throw new XException(clazz + " is not xmlizable... defined at " + debub);
		return g;
	}

	/**
	 * Only direct nested classes with XType are added here. Deeper levels come through include
	 * calling this again.
	 */
	public XMarkup<T> includeNested(Class<?> targ) {
		for (Class<?> c : targ.getDeclaredClasses()) if (c.isAnnotationPresent(XType.class)) include(c);
		return this;
	}

	public XReader<T> reader() {
		return instance().reader();
	}

	public XWriter<T> writer() {
		return instance().writer();
	}

	public XInstance<T> instance() {
		return with(XContext.EMPTY);
	}

	/**
	 * The scoper builds the root context from EMPTY.
	 */
	public XInstance<T> instance(XScoper s) {
		return with(s.scope(XContext.EMPTY));
	}

	public XInstance<T> with(XContext ctx) {
		return new XInstance<T>(this, ctx);
	}

	public XMarkup<T> setHeaderComment(String string) {
		headerComment = string;
		return this;
	}

	public T cast(Object o) {
		return base.cast(o);
	}

	public String toDebugString(Object o) {
		try {
			// References are written as SimpleName:value instead of real keys, and lookups are
			// refused. Any SAXException becomes a bracketed message instead of being thrown.
			return with(new XContext.XContextBase() {
				@Override
				public Object getObject(String id, Class<?> type) {
					throw new UnsupportedOperationException();
				}

				@Override
				public String getKey(Object obj, Class<?> type) {
					return type.getSimpleName() + ":" + obj;
				}
			}).writer().padded().toStringPartial(o);
		} catch (SAXException e) {
			return "[couldn't xmlize: " + e + "]";
		}
	}

	/**
	 * This is the map's key set view rather than a copy.
	 */
	public Collection<Class<?>> getAllClassesInMarkup() {
		return byClass.keySet();
	}

	public Class<T> getBaseClass() {
		return base;
	}
}
