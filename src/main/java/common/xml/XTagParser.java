/*
 * Builds, by reflection over one class annotated with XType, a streaming reader and writer for one
 * XML element type. Attribute specs bind element attributes to fields or to xmlGet/xmlSet method
 * pairs, and an ordered list of child specs binds nested elements to single fields, lists and
 * maps. start creates the target object through an injector, loads its attributes, and returns a
 * loader that takes SAX-style startElement, characters and endElement calls. Each nested element
 * goes to the next child spec in order that accepts it, and a continuation stores the finished
 * child in the parent before handing control back. parseForType and stringForValue convert
 * attribute strings to values and back, so the same specs serve reading (load, takeOne) and
 * writing (readFrom, getAllFrom).
 */
package common.xml;

import common.Common;
import common.IO;
import common.Tiny;
import common.xml.tag.XAttr;
import common.xml.tag.XBody;
import common.xml.tag.XCallback;
import common.xml.tag.XChild;
import common.xml.tag.XCustom;
import common.xml.tag.XListAttr;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleList;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XStringable;
import common.xml.tag.XType;

import bak.pcj.list.DoubleArrayList;
import bak.pcj.list.IntArrayList;
import bak.pcj.list.IntList;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import tiny.Clock;
import tiny.Empty;
import tiny.Encoding;
import tiny.Rethrow;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class XTagParser<X> {
	// Registry of known tags; child specs use it to check whether a nested element's local name is
	// registered and to fetch that tag's parser.
	private final XMarkup<?> markup;
	
	// One child slot in the parent's content model. canTake decides whether a tag fits, start
	// returns the loader for it, and takeOne stores the finished child. wantMoreThan and
	// needMoreThan give the slot's cardinality, given num children already taken. getAllFrom
	// returns the children to write out.
	interface SubSpec
	{
		boolean canTake(String localName) throws SAXException;
		@SuppressWarnings("hiding")
		XLoader start(Object parent, String localName, Attributes a, Cont up, XContext xns) throws Exception;
		void takeOne(Object parent, Object child, Attributes a, XContext xns) throws Exception;
		
		/**
		 * wantMoreThan(n) is true if the slot still accepts a child after n; needMoreThan(n) is
		 * true if n is below the slot's minimum, so moving on would be an error.
		 */
		boolean wantMoreThan(int num);
		boolean needMoreThan(int num);
		Collection<?> getAllFrom(Object val) throws Exception;
	}

	// Base for specs backed by one field. It accepts any registered tag whose parser produces a
	// subclass of objType, so a field of some base type accepts the tags of all its registered
	// subtypes.
	abstract class SingleFieldSS implements SubSpec
	{
		private Field field;
		private Class<?> objType;

		public SingleFieldSS(Field field, Class<?> objType) {
			super();
			this.field = field;
			this.objType = objType;
		}

		@Override
		public boolean canTake(String localName) throws SAXException {
			// hasTag is checked first so that find is only called for names the registry knows.
			if (markup.hasTag(localName) && objType.isAssignableFrom(markup.find(localName).resultClass)) {
				return true;
			}
			
			return false;
		}

		@Override
		public XLoader<?> start(Object parent, String localName, Attributes a, Cont up, XContext xns) throws Exception {
			// The child tag's own parser does the work; up is the continuation that later calls
			// takeOne on this spec.
			return markup.find(localName).start(up, a, xns);
		}
		@Override
		public String toString() {
			// Shows up in the "should have been one of these" lists of the routing errors.
			return "<"+field+">";
		}
	}

	// A Map field whose values are whole child elements; the key is read from attribute attr of
	// each child element and parsed to keyType.
	private class MapFieldSS extends SingleFieldSS
	{
		private final boolean optional;
		private final Class<?> keyType;
		private final Field f;
		private final String attr;

		private MapFieldSS(Field field, Class<?> type, boolean optional, Class<?> keyType, Field f, String attr) {
			super(field, type);
			this.optional = optional;
			this.keyType = keyType;
			this.f = f;
			this.attr = attr;
		}

		@Override
		public void takeOne(Object parent, Object child, Attributes a, XContext xns) throws Exception {
			// a holds the child's own attributes, copied in startElement so they are still
			// readable when the child ends.
			String keyStr = a.getValue(attr);
			Object key = parseForType(xns, keyStr, keyType);
			Map m = (Map) f.get(parent);
			// The map must already exist in the object after creation; the parser never creates
			// it.
			if (m == null) throw new XException("map is null in "+f);
			Object old = m.put(key, child);
			// put has already replaced the old value. If the old value implements MapHack, it is
			// asked to merge with the new child and the merge result goes back under the key. If
			// it doesn't, or the merge throws, a collision error is raised. For example, two
			// children with the same key value end up in this branch.
			if (old != null) {
				if (!(old instanceof XCallback.MapHack)) throw new XException(f+" had collision for key "+key+": "+old+" vs "+child);
				try {
					m.put(key, ((XCallback.MapHack)old).xMapHack(child));
				}
				catch (SAXException se) {
					throw new XException(f+" had collision for key "+key+": "+old+" vs "+child, se);
				}
			}
		}
		
		@Override
		public boolean wantMoreThan(int num) {
			// A map takes any number of entries.
			return true;
		}
		@Override
		public boolean needMoreThan(int num) {
			// At least one entry is required unless the field is marked XOptional.
			if (num == 0 && !optional) return true;
			return false;
		}
		@Override
		public Collection<?> getAllFrom(Object val) throws Exception {
			// Null values are rejected because each value has to be written out as an element.
			Map<?,?> m = (Map) f.get(val);
			Collection<?> c = m.values();
			for (Object o : c) {
				if (o == null) throw new XException("Null value in map for "+f+", we don't support that");
			}
			if (needMoreThan(c.size())) throw new XException(f+" can't be empty");
			return c;
		}
	}

	// Inverse of parseForType. It dispatches mostly on the declared type, but int[], double[] and
	// XStringable are tested on the runtime value. For example, int[]{1,2,3} gives "1 2 3". Types
	// not listed fall back to the context, which writes the value as a reference key.
	static String stringForValue(XContext xns, Object value, Class<?> type) throws SAXException, Error {		
		if (value instanceof int[]) {
			StringBuffer sb = new StringBuffer();
			String sep = "";
			for (int d : (int[]) value) {
				sb.append(sep);
				sep = " ";
				sb.append(d);
			}
			return sb.toString();
		}
		if (type == Class.class) {
			return ((Class<?>)value).getName();
		}
		else if (value instanceof double[]) {
			StringBuffer sb = new StringBuffer();
			String sep = "";
			for (double d : (double[]) value) {
				sb.append(sep);
				sep = " ";
				sb.append(d);
			}
			return sb.toString();
		}
		else if (type.isEnum()) {
			return ((Enum) value).name();
		}
		else if (type == Pattern.class) {
			Pattern p = ((Pattern) value);
			return regexToString(p);
		}
		else if (type == int.class || type == Boolean.class || type == Integer.class || type == long.class || type == double.class || type == Double.class || type == Long.class || type == String.class || type == boolean.class || type == URL.class || type == char.class || type == Character.class) {
			return value.toString();
		}
		else if (type == SimpleDateFormat.class) {
			return ((SimpleDateFormat) value).toPattern();
		}
		else if (type == DateTime.class || type == Date.class) {
			// A Date is turned into a DateTime so both use the same zoned format, which is also
			// the first format parseForType tries.
			return Common.ISO_DATETIME_EXACT_WITH_TIME_ZONE_FORMATTER.print(type == DateTime.class ? (DateTime) value : Clock.toDateTime((Date) value));
		}
		else if (type == Minutes.class) {
			return String.valueOf(((Minutes) value).getMinutes());
		}
		else if (type == Days.class) {
			return String.valueOf(((Days) value).getDays());
		}
		else if (type == Hours.class) {
			return String.valueOf(((Hours) value).getHours());
		}
		else if (type == Months.class) {
			return String.valueOf(((Months) value).getMonths());
		}
		else if (value instanceof XStringable) {
			return ((XStringable) value).toXmlAttrString(xns);
		}
		else {
			try {
				return xns.getKey(value, type);
			} catch (Exception e) {
				// The rethrown exception names the value that failed, to help locate the bad
				// object.
				throw Rethrow.rethrowWithComment(e, "stringifying "+Tiny.longName(value));
			}
		}
	}

	// Pattern.pattern() leaves out the flags given to compile, so they are written as an inline
	// group in front, and Pattern.compile on the string in parseForType restores them. For
	// example, "abc" compiled with CASE_INSENSITIVE and DOTALL gives "(?is)abc".
	private static String regexToString(Pattern p) {
		int f = p.flags();
		if (f != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("(?");
			if ((f & Pattern.UNIX_LINES) != 0) sb.append("d");
			if ((f & Pattern.CASE_INSENSITIVE) != 0) sb.append("i");
			if ((f & Pattern.COMMENTS) != 0) sb.append("x");
			if ((f & Pattern.MULTILINE) != 0) sb.append("m");
			if ((f & Pattern.DOTALL) != 0) sb.append("s");
			if ((f & Pattern.UNICODE_CASE) != 0) sb.append("u");
			String flags = sb.append(")").toString();
			// The prefix is skipped when the pattern text already starts with exactly this group,
			// so the group isn't doubled.
			if (!p.pattern().startsWith(flags)) return flags+p;
		}
		return p.pattern();
	}
	
	// One XML attribute, bound either to a field, whose string is parsed by its type, or to an
	// xmlGet/xmlSet method pair that exchanges raw strings.
	public class AttrSpec
	{
		private Field f;
		private Method mSet;
		private Method mGet;
		final String name;
		//Note, this is not necessarily the same as the type of field because of lists/arrays
		protected final Class<?> type;
		final boolean required;
		
		/**
		 * Write side: gets the attribute string for owner. Fields go through stringForValue, which
		 * ListAttrSpec overrides.
		 */
		public String readFrom(Object owner, XContext xns) throws SAXException {
			if (f != null) {
				Object value;
				try {
					value = f.get(owner);
				} catch (Exception e) {
					throw new XException(e);
				}
				return stringForValue(owner, xns, value);
			}
			else if (mGet != null) {
				try {
					// The getter already returns the finished string, so no conversion and no null
					// check for required are done on this path.
					return (String) mGet.invoke(owner);
				} catch (Exception e) {
					throw new XException(e);
				}
			}
			else throw new XException("Not to happen");
		}

		/**
		 * A null value is an error if the attribute is required; otherwise null comes back, so the
		 * attribute has no value.
		 */
		protected String stringForValue(Object owner, XContext xns, Object value) throws SAXException, Error {
			if (value == null) {
				if (required) throw new XException("Required field ("+f+") is null in "+owner);
				else return null;
			}
			else {
				return XTagParser.stringForValue(xns, value, type);
			}
		}
		
		public AttrSpec(Field f, boolean required, String name, Class<?> type) {
			super();
			this.f = f;
			this.required = required;
			this.type = type;
			// Made accessible so private and inherited fields can be read and written.
			f.setAccessible(true);
			this.name = name;
		}
		
		/**
		 * type stays null because the getter and setter exchange strings unchanged. The setter is
		 * found by replacing the first "Get" in the getter's name with "Set", e.g. xmlGetColor
		 * gives xmlSetColor, and it takes the getter's return type. The search goes up through
		 * superclasses, and the constructor throws if no such setter exists.
		 */
		public AttrSpec(Method mGet, boolean required, String name) throws Exception {
			super();
			this.mGet = mGet;
			this.required = required;
			this.type = null;
			mGet.setAccessible(true);
			this.name = name;
			mSet = findAndAllowMethod(mGet.getDeclaringClass(), mGet.getName().replaceFirst("Get", "Set"), mGet.getReturnType());
		}
		/**
		 * Read side. A missing attribute is an error if required; if optional, the field keeps
		 * whatever value the created object already had.
		 */
		void load(Object x, Attributes a, XContext xns) throws SAXException {
			try {
				String obj = a.getValue(name);
				if (obj == null) {
					if (required) throw new XException("Required attribute "+name+" missing");
					else return;
				}
				
				if (f != null) {
					Object val = parseString(xns, obj);
					try {
						f.set(x, val);
					}
					catch (IllegalArgumentException iae) {
						throw new XException("Not a legal value for field "+f+": "+Tiny.longName(val));
					}
				}
				// The setter receives the raw attribute string.
				if (mSet != null) mSet.invoke(x, obj);
			} catch (SAXException e) {
				throw e;
			}
			catch (Exception e) {
				throw new XException(e);
			}
		}
		protected Object parseString(XContext xns, String obj) throws SAXException {
			return parseForType(xns, obj, type);
		}
	}
	
	// A List field stored in one attribute, joined by separator; the element type comes from the
	// field's generic type argument.
	public class ListAttrSpec extends AttrSpec
	{
		@SuppressWarnings("hiding")
		String separator;
		public ListAttrSpec(Field f, boolean required, String name, String sep) throws SAXException {
			super(f, required, name, typeOfList(f));
			this.separator = sep;
		}
		
		@Override
		protected String stringForValue(Object owner, XContext xns, Object value) throws SAXException {
			if (value == null) return null;
			List<?> list = (List<?>) value;
			// An empty list is written like null, with no attribute value, so reading it back
			// leaves the field as created.
			if (list.size() == 0) return null;
			StringBuilder sb = new StringBuilder();
			String sep = "";
			for (Object o : list) {
				// Each element goes through the base conversion, so a null element of a required
				// list throws. sep is set after the first append, so ["a","b"] with "," gives
				// "a,b".
				String s = super.stringForValue(owner, xns, o);
				sb.append(sep);
				sb.append(s);
				sep = separator;				
			}
			return sb.toString();
		}
		
		@Override
		protected Object parseString(XContext xns, String obj) throws SAXException {
			// Pattern.quote makes the separator literal, so "|" or "." don't act as regex syntax.
			// String.split drops trailing empty strings, so "a,b," gives two elements, while ""
			// gives one empty element that is then parsed.
			List<Object> l = Empty.list();
			for (String s : obj.split(Pattern.quote(separator)))
				l.add(super.parseString(xns, s));
			return l;
		}
	}
	
	// Element class of a Collection field. A parameterized element such as List<List<String>>
	// yields List. The asserts only run with assertions enabled; wildcard or type-variable
	// arguments fail the cast and become an XException.
	static Class<?> typeOfList(Field f) throws SAXException {
		try
		{
			Type t0 = f.getGenericType();
			assert t0 instanceof ParameterizedType : f+" should have been List<X>";
			ParameterizedType t = (ParameterizedType) t0;
			assert Collection.class.isAssignableFrom((Class<?>)t.getRawType());
			Type[] arg = t.getActualTypeArguments();
			assert arg.length == 1;
			Type el = arg[0];
			if (el instanceof ParameterizedType) {
				el = ((ParameterizedType) el).getRawType();
			}
			return (Class<?>) el;
		}
		catch (ClassCastException cce) {
			throw new XException("Type specs are screwy: "+cce);
		}		
	}
	// Dispatches on the declared type. XStringable types are handled first through their static
	// fromXmlAttr(XContext,String), then the built-in types; anything else is looked up in the
	// context by id.
	static Object parseForType(XContext xns, String objid, Class<?> type) throws SAXException {
		if (XStringable.class.isAssignableFrom(type)) {
			Method m;
			try {
				m = type.getMethod("fromXmlAttr", XContext.class, String.class);
			} catch (Exception e) {
				throw new XException("XStringable, should have static fromXmlAttr(XContext,String) method", e);
			}
			try {
				return m.invoke(null, xns, objid);
			}
			catch (Exception e) {
				throw new XException("Exception while parsing '"+objid+"'", e);
			}
		}
        if (type == Class.class) {
			try {
				return Class.forName(objid);
			} catch (ClassNotFoundException e) {
				throw new XException("No class "+objid+" found");
			}
		}
        if (type == Pattern.class) {
			return Pattern.compile(objid);
		}
        else if (type.isEnum()) {
			// Enum names match ignoring case, so "red" finds a constant named RED.
			for (Object o : type.getEnumConstants()) if (((Enum) o).name().equalsIgnoreCase(objid)) return o;
			throw new XException(objid+" not found for Enum "+type+". Should be one of the following values (case insensitive): "+Arrays.asList(type.getEnumConstants()));
		}
		else if (type == double[].class) {
			// Scanner splits on whitespace, reads numbers using the default locale, and stops at
			// the first token that isn't a number, so "1 2 x 3" gives {1, 2}.
			Scanner sc = new Scanner(objid);
			DoubleArrayList dal = new DoubleArrayList();
			while (sc.hasNextDouble()) dal.add(sc.nextDouble());
			return dal.toArray();
		}
		else if (type == int[].class) {
			Scanner sc = new Scanner(objid);
			IntList il = new IntArrayList();
			while (sc.hasNextInt()) il.add(sc.nextInt());
			return il.toArray();
		}
		else if (type == Boolean.class) { 
			// Boolean.valueOf treats anything other than "true" (ignoring case) as false, while
			// the boolean branch below accepts only "true" or "false".
			return Boolean.valueOf(objid);
		}
		else if (type == SimpleDateFormat.class) {
			return new SimpleDateFormat(objid);
		}
		else if (type == DateTime.class || type == Date.class) {
			DateTime dt;
			// The format with time zone is tried first, then the one without it; only if both fail
			// is an error raised.
			try {
				dt = Common.ISO_DATETIME_EXACT_WITH_TIME_ZONE_FORMATTER.parseDateTime(objid);
			}
			catch (IllegalArgumentException e) {
				try {
					dt = Common.ISO_DATETIME_EXACT_FORMATTER.parseDateTime(objid);
				}
				catch (IllegalArgumentException noooo) {
					throw new XException(objid+" is not in the required date format "+"yyyy-MM-dd_HH-mm-ss.SSS Z");
				}
			}
			return type == DateTime.class ? dt : Clock.toDate(dt);
		}
		else if (type == Minutes.class) { 
			// A null string gives zero. load returns early on a missing attribute, so this case
			// comes from other callers, such as map keys read with a.getValue.
			if (objid == null) return Minutes.ZERO;
			return Minutes.minutes(Integer.valueOf(objid));
		}
		else if (type == Hours.class) { 
			if (objid == null) return Hours.ZERO;
			return Hours.hours(Integer.valueOf(objid));
		}
		else if (type == Days.class) { 
			if (objid == null) return Days.ZERO;
			return Days.days(Integer.valueOf(objid));
		}
		else if (type == Months.class) { 
			if (objid == null) return Months.ZERO;
			return Months.months(Integer.valueOf(objid));
		}
		else if (type == String.class) {
			return objid;
		}
		else if (type == char.class || type == Character.class) {
			// Exactly one character is required, so "" and "ab" both fail.
			if (objid == null || objid.length() != 1) throw new SAXException("Expected (single) character, found "+objid);
			return objid.charAt(0);
		}
		else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(objid);
		}
		else if (type == long.class || type == Long.class) {
			return Long.valueOf(objid);
		}
		else if (type == double.class || type == Double.class) {
			return Double.valueOf(objid);
		}
		else if (type == URL.class) {
			try {
				return new URL(objid);
			} catch (MalformedURLException e) {
				throw new XException(e);
			}
		}
		else if (type == boolean.class) {
			// Only lowercase "true" and "false" are accepted.
			if (objid.equals("false")) return Boolean.FALSE;
			if (objid.equals("true")) return Boolean.TRUE;
			throw new XException("bad bool "+objid);
		}
		else {
			// Other types are resolved as a reference through the context.
			return xns.getObject(objid, type);
		}
	}

	// Holds one key/value pair of an XSimpleMap field together with the attribute specs that write
	// it as an empty element named tag. K_FIELD and V_FIELD let ordinary field-based AttrSpecs
	// read k and v.
	public static class DummyMapEntry<Y> {
		public static final Field K_FIELD;
		public static final Field V_FIELD;
		static {
			// The public fields k and v are looked up once at class initialisation; a failure
			// there becomes an AssertionError.
			try {
				K_FIELD = DummyMapEntry.class.getField("k");
				V_FIELD = DummyMapEntry.class.getField("v");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		public final String tag;
		public final XTagParser<Y>.AttrSpec kA;
		public final XTagParser<Y>.AttrSpec vA;
		public final Object k;
		public final Object v;
		public DummyMapEntry(String tag, XTagParser<Y>.AttrSpec kA, XTagParser<Y>.AttrSpec vA, Object k, Object v) {
			super();
			this.tag = tag;
			this.kA = kA;
			this.vA = vA;
			this.k = k;
			this.v = v;
		}
		public String toString() {return "[XSimpleMap entry <"+k+","+v+">]";}
	}
	// Picks the child spec from the declared field type: Map gives a map spec (XSimpleMap or
	// XMap), any Collection gives a list spec, and any other type gives a single-valued spec.
	public SubSpec makeFieldSS(Field f) throws SAXException {
		boolean optional = f.isAnnotationPresent(XOptional.class);
		Class<?> c = f.getType();
		f.setAccessible(true);
		if (c == Map.class) {
			// Only the raw classes are kept, so Map<String, List<Y>> has value class List.
			ParameterizedType t = (ParameterizedType) f.getGenericType();
			final Class<?> keyType = rawClassOf(t.getActualTypeArguments()[0]);
			final Class<?> valType = rawClassOf(t.getActualTypeArguments()[1]);
			try
			{
				final String keyAttr, tagName;
				// With XSimpleMap, each entry is an empty element carrying the key and value as
				// attributes, both parsed by type, rather than a child element holding the value.
				if (f.isAnnotationPresent(XSimpleMap.class)) {
					XSimpleMap anno = f.getAnnotation(XSimpleMap.class);
					keyAttr = anno.keyAttr();
					final String valAttr = anno.valueAttr();
					tagName = anno.tagName();
					// These specs are only used when writing, through DummyMapEntry; both
					// attributes are required.
					final AttrSpec kA = new AttrSpec(DummyMapEntry.K_FIELD, true, keyAttr, keyType);
					final AttrSpec vA = new AttrSpec(DummyMapEntry.V_FIELD, true, valAttr, valType);
					return new MapFieldSS(f, valType, optional, keyType, f, keyAttr) {
						// Matches on the configured tag name alone, without consulting the
						// registry.
						public boolean canTake(String localName) throws SAXException {
							return localName.equals(tagName);
						}
						@Override
						public Collection<?> getAllFrom(Object val) throws Exception {
							Map<?,?> m = (Map) f.get(val);
							List<DummyMapEntry> list = Empty.list();
							for (Map.Entry<?, ?> me : m.entrySet()) list.add(new DummyMapEntry(tagName, kA, vA, me.getKey(), me.getValue()));
							return list;
						}
						@Override
						public void takeOne(Object parent, Object child, Attributes a, XContext xns) throws Exception {
							String keyStr = a.getValue(keyAttr);
							Object key = XTagParser.parseForType(xns, keyStr, keyType);
							Object val = XTagParser.parseForType(xns, a.getValue(valAttr), valType);
							Map m = (Map) f.get(parent);
							if (m == null) throw new XException("map is null in "+f);
							Object old = m.put(key, val);
							if (old != null) {
								// Unlike the XMap case, a repeated key is always an error; no
								// merge is attempted.
								throw new SAXException("Duplicate id "+keyStr);
							}
						}
						public XLoader start(Object parent, String localName, Attributes a, Cont up, XContext xns) throws SAXException {
							assert localName.equals(tagName);
							// Counts down over the attributes and rejects any that isn't the key
							// or value attribute.
							int i = a.getLength();
							while(i-->0) {
								String s = a.getLocalName(i);
								if (s.equals(keyAttr) | s.equals(valAttr)) continue;
								else throw new SAXException("Unknown attr "+s+" for "+tagName);
							}
							// Rejects any content or nested element. On the end tag it calls
							// up.ret(null), so takeOne runs with a null child because key and
							// value come from the attributes.
							return new XLoader() {
								@Override public void characters(char[] buf, int ofs, int len) throws SAXException {throw new SAXException("SimpleMap tags ("+tagName+") must be empty");}
								@Override public XLoader endElement(String localName) throws SAXException {return up.ret(null);}
								@Override public Object finish() throws SAXException {return null;}
								@Override public XLoader startElement(String localName, Attributes a) throws SAXException {throw new SAXException("SimpleMap tags ("+tagName+") must be empty");}
							};
						}
					};
				}
				else {
					XMap anno = f.getAnnotation(XMap.class);
					keyAttr = anno.keyAttr();
					// Values are full child elements, keyed by the XMap key attribute.
					return new MapFieldSS(f, valType, optional, keyType, f, keyAttr);
				}
			}
			catch (Exception e) {throw new IllegalArgumentException("Parsing annotation for "+f.toGenericString(), e);}
		}
		if (Collection.class.isAssignableFrom(c)) {
			if (f.isAnnotationPresent(XSimpleList.class)) {
				XSimpleList anno = f.getAnnotation(XSimpleList.class);
				return new ListFieldSubSpec(f, anno.tagName());
			}
			else {
				Class<?> elType = typeOfList(f);
				// Each accepted child is appended to the List already held by the field. The
				// element type limits which registered tags are accepted.
				return new SingleFieldSS (f, elType) {
					@Override
					public void takeOne(Object parent, Object child, Attributes a, XContext xns) throws Exception {
						Object o = f.get(parent);
						if (!(o instanceof List)) throw new XException(f+" was "+o+" (expected a List)");
						((List) o).add(child);						
					}
					@Override
					public boolean wantMoreThan(int num) {
						return true;
					}
					@Override
					public boolean needMoreThan(int num) {
						if (num == 0 && !optional) return true;
						return false;
					}
					@Override
					public Collection<?> getAllFrom(Object obj) throws Exception {
						List list = (List) f.get(obj);
						if (list.isEmpty() && !optional) throw new XException(f+" can't be empty");
						return list;
					}
				};
			}
		}
		
		// A plain field takes at most one child (wantMoreThan is true only at 0) and needs one
		// unless XOptional. A null child leaves the field's current value.
		return new SingleFieldSS (f, c) {
			@Override
			public void takeOne(Object parent, Object child, Attributes a, XContext xns) throws Exception {
				if (child != null) f.set(parent, child);
			}
			@Override
			public boolean wantMoreThan(int num) {
				if (num == 0) return true;
				return false;
			}
			@Override
			public boolean needMoreThan(int num) {
				if (num == 0 && !optional) return true;
				return false;
			}
			@Override
			public Collection<?> getAllFrom(Object val) throws Exception {
				Object o = f.get(val);
				if (o == null && !optional) throw new XException("Required field "+f+" in "+val);
				// Wrapped in a collection so writers can treat every spec the same way.
				return o == null ? Collections.emptyList() : Arrays.asList(o);
			}
		};
	}
	
	// A wildcard or type variable has no raw class here and ends in an AssertionError.
	private Class<?> rawClassOf(Type type) {
		if (type instanceof Class) return (Class<?>) type;
		else if (type instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType) type;
			return (Class<?>) ptype.getRawType();
		}
		else throw new AssertionError("I can't understand these newfangled typoids"+Tiny.longName(type));
	}

	// xBody is the field receiving the element's text, or null. subs are in field-scan order. atts
	// is a LinkedHashMap keyed by attribute name, so its order is the scan order and a repeated
	// name keeps only the later spec. buildClass is instantiated; resultClass is what parents
	// receive.
	final Field xBody;
	final List<SubSpec> subs = Empty.list();
	final Map<String, AttrSpec> atts = Empty.linkedHashMap();
	final Class<?> resultClass;
	final Class<?> buildClass;
	final String tagName;
	// Fields are scanned superclass first, and each field is handled by the first annotation that
	// matches, in the order XBody, XAttr, XListAttr, then the child annotations. XOptional alone
	// is an error. Afterwards, methods annotated XAttr add getter-based attributes.
	XTagParser(Class<X> target, XMarkup markup) throws Exception {
		this.markup = markup;
		buildClass = target;
		// A memento class implementing XMemento<T> is built but replaced by T, so parent specs
		// match this tag against T.
		resultClass = XCustom.XMemento.class.isAssignableFrom(target) ? findTargetClassOfMemento(target) : target;
		XType xt = target.getAnnotation(XType.class);
		if (xt != null) {
			tagName = xt.value();
			
			Field bodyField = null;

			for (Field f : getAllFields(target)) {					
				if (f.isAnnotationPresent(XBody.class)) {
					if (bodyField != null) throw new XException("XBody annotation already used in "+bodyField+", cannot use it again in "+f);
					bodyField = f;
					f.setAccessible(true);
				}
				else if (f.isAnnotationPresent(XAttr.class)) {
					String name = f.getAnnotation(XAttr.class).value();
					// An empty XAttr value means the attribute is named after the field.
					if ("".equals(name)) name = f.getName();
					atts.put(name, new AttrSpec(f, !f.isAnnotationPresent(XOptional.class), name, f.getType()));
				}
				else if (f.isAnnotationPresent(XListAttr.class)) {
					String name = f.getAnnotation(XListAttr.class).value();
					String sep = f.getAnnotation(XListAttr.class).separator();
					atts.put(name, new ListAttrSpec(f, !f.isAnnotationPresent(XOptional.class), name, sep));
				}
				else if (f.isAnnotationPresent(XSimpleList.class) || f.isAnnotationPresent(XChild.class) || f.isAnnotationPresent(XMap.class) || f.isAnnotationPresent(XSimpleMap.class)) {
					subs.add(makeFieldSS(f));
				}
				else if (f.isAnnotationPresent(XOptional.class)) {
					throw new XException("Mistagged: "+f+". XOptional annotation should be used with content type annotations (e.g. XChild, XAttr, etc.)");
				}
			}
			xBody = bodyField;
			for (Method f : getAllMethods(target)) {
				// Only method names starting with "xml" but not "xmlSet" are considered, since
				// setters are found through their getter; any other such method, e.g. xmlColor(),
				// is rejected.
				if (f.isAnnotationPresent(XAttr.class) && (f.getName().startsWith("xml") && !f.getName().startsWith("xmlSet"))) {
					if (f.getParameterTypes().length == 0 && f.getName().startsWith("xmlGet")) {
						assert f.getReturnType() == String.class : "xmlGet must return String";
						String s = f.getAnnotation(XAttr.class).value();
						atts.put(s, new AttrSpec(f, !f.isAnnotationPresent(XOptional.class), s));
					}
					else throw new AssertionError("Method "+f+" not understood");
				}
			}
		}
		else throw new AssertionError("No XType tag for "+target);
	}
	
	// Only interfaces declared directly on the target are examined. If none is a parameterized
	// XMemento, the target itself is returned.
	private Class<?> findTargetClassOfMemento(Class<X> targ) {
		for (Type t : targ.getGenericInterfaces()) {
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) t;
				if (pt.getRawType() == XCustom.XMemento.class) {
					return (Class<?>) pt.getActualTypeArguments()[0];
				}
			}
		}
		return targ;
	}

	// Walks up the superclass chain so private and inherited methods are found.
	private static Method findAndAllowMethod(Class<?> claz, String name, Class<?> ...argTypes) throws NoSuchMethodException {
		Class<?> c = claz;
		while (c != null) {
			try {
				Method m = c.getDeclaredMethod(name, argTypes);
				m.setAccessible(true);
				return m;
			}
			catch (NoSuchMethodException e) {}
			c = c.getSuperclass();
		}
		throw new NoSuchMethodException("Nothing found for "+claz+" "+name+" "+Arrays.toString(argTypes));
	}

	// Recursion adds superclass fields before the class's own, which fixes the order of child
	// specs and attributes.
	private static <X> List<Field> getAllFields(Class<X> targ) {
		return new Tiny.BuildList<Field>() {
			void addFieldsOf(Class<?> t) {
				if (t == null) return;
				addFieldsOf(t.getSuperclass());
				list.addAll(Arrays.asList(t.getDeclaredFields()));
			}
			{
				addFieldsOf(targ);
			}
		}.get();
	}
	private static <X> List<Method> getAllMethods(Class<X> targ) {
		return new Tiny.BuildList<Method>() {
			void addMethodsOf(Class<?> t) {
				if (t == null) return;
				addMethodsOf(t.getSuperclass());
				list.addAll(Arrays.asList(t.getDeclaredMethods()));
			}
			{
				addMethodsOf(targ);
			}
		}.get();
	}

	// Called when a child element finishes; returns the loader that should receive the following
	// events, which is the parent's.
	interface Cont
	{
		XLoader<?> ret(Object obj) throws SAXException;
	}
	
	// The injector comes from the context, or the default when there is none. An XScoper object
	// may supply a nested context, used for its attributes and children. All known attributes are
	// loaded before unknown ones are rejected, and a body buffer exists only when there is an
	// XBody field.
	public XLoader start(final Cont up, Attributes attr, XContext ctx) throws SAXException {
		XInjector inj = ctx == null || ctx.getInjector() == null ? XInjector.DEFAULT : ctx.getInjector();
		final Object object = inj.create(buildClass);
		final XContext xns = object instanceof XScoper ? ((XScoper) object).scope(ctx) : ctx; 
		for (AttrSpec a : atts.values()) a.load(object, attr, xns);
		for (int i = 0; i < attr.getLength(); i++) {
			final String s = attr.getLocalName(i);
			if (atts.get(s) == null) throw new XException("Unknown attribute "+s);
		}
		final StringBuilder body = xBody != null ? Empty.sb() : null;
		
		return new XLoader() {
			// pos indexes subs and num counts the children the current spec has taken; together
			// they form a cursor that only moves forward.
			int pos = 0;
			int num = 0;
			
			@Override
			public XLoader startElement(String localName, Attributes attribs) throws Exception {
				// Copied because a SAX Attributes object is only valid during the startElement
				// call, and the continuation reads it when the child ends.
				final Attributes a = new AttributesImpl(attribs);
				final XLoader outer = this;
				int orgpos = pos;
				while (pos < subs.size()) {
					final SubSpec s = subs.get(pos);
					if (s.wantMoreThan(num)) {
						if (s.canTake(localName)) {
							XLoader x = s.start(object, localName, a, new Cont() {
								public XLoader<?> ret(Object obj) throws SAXException {
									try {
										s.takeOne(object, obj, a, xns);
									}
									catch (XException e) {
									    throw e;
									}
									catch (Exception e) {
										throw new XException(e);
									}
									return outer;
								}
							}, xns);
							// num counts the child as soon as it starts, before it finishes.
							num++;
							return x;
						}
						else if (s.needMoreThan(num)) {
							throw new XException(this+" can't do anything with '"+localName+"'"+skiplist(orgpos, pos+1));
						}
					}

					pos++;
					num = 0;
				}
				// All specs were passed over without a match.
				throw new XException(this+" should have been finished, found '"+localName+"'"+skiplist(orgpos, pos));
			}
			private String skiplist(int pos1, int pos2) {
				if (pos2 > pos1) {
					return " - should have been one of these: "+subs.subList(pos1, pos2);
				}
				else return "";
			}
			@Override
			public XLoader endElement(String localName) throws SAXException {
				// Runs only at this element's own end tag, since nested elements have their own
				// loaders. byte[] bodies are base64-decoded and then gunzipped; Serializable
				// bodies are decoded and gunzipped into an object.
				if (body != null) {
					try {
						Class<?> type = xBody.getType();
						if (type == String.class) {
							xBody.set(object, body.toString());
						}
						else if (type == byte[].class) {
							xBody.set(object, IO.gunzip(Encoding.base64Decode(body.toString())));
						}
						else if (type == Serializable.class) {
							xBody.set(object, IO.gunzipObject(Encoding.base64Decode(body.toString())));
						}
						else throw new AssertionError("XBody tag can only be used on String or byte[] fields");
					} 
					catch (Exception e) {
						throw new XException(e);
					}
				}
				// The end tag has to match this tag's name.
				if (!tagName.equals(localName)) throw new XException("Expected end of "+tagName+" - "+this);
				// The remaining specs are checked against their minimums, so a required child that
				// never appeared fails here.
				while (pos < subs.size()) {
					final SubSpec s = subs.get(pos);
					if (s.needMoreThan(num)) throw new XException(localName+" ended, but wanted "+s);
					pos++;
					num = 0;
				}
				// Verify runs first, then AfterRead, both after every child is stored and before
				// any memento is replaced.
				if (object instanceof XCallback.Verify) {
					((XCallback.Verify)object).xVerify();
				}
				if (object instanceof XCallback.AfterRead) {
					((XCallback.AfterRead)object).xAfterRead();
				}
				// up is null for the root, whose result comes from finish. A memento is turned
				// into its actual object before the parent receives it.
				return up == null ? null : up.ret(replace(object));
			}
			@Override
			public Object finish() throws SAXException {
				return replace(object);
			}
			
			private Object replace(Object o) throws SAXException {
				if (o instanceof XCustom.XMemento) {
					return ((XCustom.XMemento<?>)o).makeActualObject();
				}
				else return o;
			}

			@Override
			public void characters(char[] buf, int ofs, int len) throws SAXException {
				// Without a body field, whitespace-only text is allowed and anything else is an
				// error. With one, all text is kept, whitespace included; SAX may deliver it in
				// several chunks, so it is appended.
				String s = new String(buf, ofs, len);
				if (body == null) {
					if (!"".equals(s.trim())) throw new XException("Literal content inside "+tagName+" tag: "+s);
				}
				else {
					body.append(s);
				}
			}
			public String toString() {
				return "[loader for tag '"+tagName+"']";
			}
		};
	}
}
