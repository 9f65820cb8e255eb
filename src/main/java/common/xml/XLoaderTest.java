/*
 * Exercises the annotation-driven XML binding by round-tripping markup through readers and writers
 * built from XMarkup. Most tests go through td, which parses the XML, compares the object's
 * toString with an expected string, then writes the object back and compares that with the
 * normalized XML. The nested annotated classes are fixtures whose toString output shows exactly
 * the fields each test checks. The binary, unknown-tag and map-hack tests build their own markups
 * directly.
 */
package common.xml;

import common.Common;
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
import common.xml.tag.XType;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import junit.framework.TestCase;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import tiny.Empty;
import tiny.test.Leaks;

@Leaks(threads = Leaks.LeakingThreadType.FUBAR)
public class XLoaderTest extends TestCase {

	static enum En {
		EEK, MEEP
	}

	/**
	 * Custom-serialized value: for writing, getXmlForm hands over one of two memento types tagged
	 * out or with, and for reading makeActualObject turns a parsed memento back into a Memo.
	 */
	static class Memo implements XCustom {
		String tx;

		@XType("out")
		static class Out implements XMemento<Memo> {
			@Override
			public Memo makeActualObject() {
				// An out tag carries no text, so tx stays null and toString returns null, which is
				// why testXMemento expects null for <out />.
				return new Memo();
			}
		}

		@XType("with")
		static class With implements XMemento<Memo> {
			@XBody
			String text;

			@Override
			public Memo makeActualObject() {
				Memo m = new Memo();
				m.tx = text;
				return m;
			}
		}

		@Override
		public XMemento<?> getXmlForm() {
			// Null and empty text both take the out form, so a Memo read from <with></with> has tx
			// "" but is written back as <out />.
			if (tx == null || "".equals(tx)) return new Out();
			With w = new With();
			w.text = tx;
			return w;
		}

		@Override
		public String toString() {
			return tx;
		}
	}

	static enum To {
		OOK, MOOP
	}

	public XLoaderTest() throws Exception {}

	public void testEncodeDecode() throws Exception {
		td(Foo.class, "foo[null;null]", "<foo />");
		td(Foo.class, "foo[bonk;null]", "<foo name=\"bonk\" />");
		// The non-ASCII character is written as a decimal character reference: 0x1234 is 4660.
		td(Foo.class, "foo[\u1234;null]", "<foo name=\"&#4660;\" />");
		td(Foo.class, "foo[bonk;foo[splat;null]]", "<foo name=\"bonk\"><foo name=\"splat\" /></foo>");

		// Each nested test element scopes its own A ids, so the inner b elements resolve ref 1 and
		// 2 to the inner a elements and the outer ones to the outer a elements. Setting also
		// upper-cases it, so b id=foo ref=1 prints -1-OUTER, and the getter lower-cases it again
		// on output.
		td(Ref.class, "{1=1-OUTER, 2=2}{1=-2, foo=-1-OUTER}, {1=1-INNER, 2=2}{1=-2, foo=-1-INNER}, null", "<test><a id=\"1\" also=\"outer\" /><a id=\"2\" /><test><a id=\"1\" also=\"inner\" /><a id=\"2\" /><b id=\"1\" ref=\"2\" /><b id=\"foo\" ref=\"1\" /></test><b id=\"1\" ref=\"2\" /><b id=\"foo\" ref=\"1\" /></test>");
		td(A.class, "5-FORTYTWO", "<a id=\"5\" also=\"fortytwo\" />");

		// a reference attribute is written through the key the context supplies
		Foo f = new Foo();
		f.m = new Murtle() {};
		// find returns the fixed key "ref" for any Murtle, so the anonymous Murtle is written as
		// murtle="ref". Only writing happens here, so get is never reached.
		XWriter<Foo> xw = new XInstance<>(XMarkup.forClass(Foo.class), new XContext.SingleType<Murtle>(XContext.EMPTY, Murtle.class) {
			@Override
			protected String find(Murtle obj) {
				return "ref";
			}

			@Override
			protected Murtle get(String s) {
				throw null;
			}
		}).writer();
		assertEquals("<foo murtle=\"ref\" />", xw.toString(f));
	}

	public void testLists() throws Exception {
		td(Lists.class, "[1, 2, 3][]", "<lists a=\"1,2,3\" />");
		td(Lists.class, "[1, 2, 3][foo, bar, baz]", "<lists a=\"1,2,3\" b=\"foo;bar;baz\" />");
	}

	public void testBody() throws Exception {
		// The text chunks y and z around the child are joined into "yz" on reading, and on writing
		// the child element comes before the body text, hence the separate normalized form.
		td(Body.class, "yz[x[null]]", "<body>y<body>x</body>z</body>", "<body><body>x</body>yz</body>");
	}

	XMLReader x = XMLReaderFactory.createXMLReader();

	/**
	 * forInterface does not register claz itself, so it is added only when it carries XType. Memo
	 * has no XType, and its tags come from the nested mementos instead.
	 */
	private <X> XMarkup<X> getMarkup(Class<X> claz) {
		XMarkup<X> moop = XMarkup.forInterface(claz).include(Ref.class, A.class, B.class, Foo.class);
		if (claz.isAnnotationPresent(XType.class)) moop.include(claz);
		//allow parsing of the XMemento types nested inside Memo
		moop.includeNested(Memo.class);
		return moop;
	}

	private <X> void td(Class<X> claz, String want, String xml) throws Exception {
		td(claz, want, xml, xml);
	}

	/**
	 * Reads, checks toString, prints a padded copy for inspection, then writes the compact form.
	 * normalized differs from xml only where writing does not reproduce the input.
	 */
	private <X> void td(Class<X> claz, String want, String xml, String normalized) throws Exception {
		XMarkup<X> moop = getMarkup(claz);
		XReader<X> xl = moop.instance().reader();
		X o = xl.readClose(new StringReader(xml));
		assertEquals(want, o.toString());
		Common.Color.PURPLE.println(moop.instance().writer().padded().toString(o));
		String newXml = moop.instance().writer().toString(o);
		assertEquals(normalized, newXml);
	}

	/**
	 * id is bound to the field directly, while also goes through the getter/setter pair. Reading
	 * "fortytwo" stores FORTYTWO, and writing produces "fortytwo" again. A null also yields null
	 * from the getter, and the attribute is optional.
	 */
	@XType("a")
	public static class A {
		@XAttr("id")
		String id;

		String also;

		@XOptional
		@XAttr("also")
		public String xmlGetGoop() {
			return also == null ? null : also.toLowerCase();
		}

		public void xmlSetGoop(String s) {
			also = s.toUpperCase();
		}

		@Override
		public String toString() {
			return also != null ? id + "-" + also : id;
		}
	}

	@XType("b")
	public static class B {
		@XAttr("id")
		String gunk;

		/**
		 * The attribute holds a key, and the A object is resolved through the XContext that the
		 * enclosing Ref scope supplies.
		 */
		@XAttr("ref")
		A a;

		@Override
		public String toString() {
			return "-" + a;
		}
	}

	@XType("test")
	public static class Ref implements XScoper {
		@XMap(keyAttr = "id")
		Map<String, A> as = Empty.linkedHashMap();

		@XChild
		@XOptional
		Ref r;

		@XMap(keyAttr = "id")
		Map<String, B> bs = Empty.linkedHashMap();

		@Override
		public String toString() {
			return as + "" + bs + ", " + r;
		}

		/**
		 * Each Ref gives its children a context built on the parent's. get looks ids up in this
		 * Ref's own as map, and find writes an A back as its id.
		 */
		@Override
		public XContext scope(XContext parent) {
			return new XContext.SingleType<A>(parent, A.class) {
				@Override
				protected A get(String s) {
					return as.get(s);
				}

				@Override
				protected String find(A obj) {
					return obj.id;
				}
			};
		}
	}

	@XType("foo")
	public static class Foo {
		@XOptional
		@XAttr("name")
		String name;

		@XOptional
		@XAttr("murtle")
		Murtle m;

		@XOptional
		@XChild
		Foo a;

		@Override
		public String toString() {
			return "foo[" + name + ";" + a + "]";
		}
	}

	@XType("ninja")
	public static class BinaryStuff {
		@XBody
		byte[] stuff;
	}

	/**
	 * Four bytes cover zero, one and both byte extremes; the 10000-byte array checks a larger
	 * body.
	 */
	public void testBinary() throws SAXException {
		byte[] bs = new byte[4];
		bs[1] = 1;
		bs[2] = Byte.MAX_VALUE;
		bs[3] = Byte.MIN_VALUE;

		byte[] data = bs;
		testBinary(data);

		data = new byte[10000];
		testBinary(data);
	}

	private void testBinary(byte[] data) throws SAXException {
		BinaryStuff b = new BinaryStuff();
		b.stuff = data;
		XMarkup<BinaryStuff> xm = XMarkup.forClass(BinaryStuff.class);
		BinaryStuff b2 = xm.instance().testCycle(b);
		// Arrays.equals compares contents, since arrays inherit identity equality.
		assert Arrays.equals(b.stuff, b2.stuff) : Arrays.deepToString(new Object[] {b.stuff, "vs", b2.stuff});
	}

	public void testXUnknownTagTypeException() {
		XReader<A> r = XMarkup.forClass(A.class).reader();
		try {
			// The markup knows only the a tag, so <html> must fail with the unknown-tag exception
			// as the SAXException's cause. The return inside the catch is the only way to pass,
			// and falling through reaches the AssertionError.
			r.read("<html>");
		} catch (SAXException e) {
			Throwable cause = e.getCause();
			assertTrue("Wrong type: " + cause, cause instanceof XUnknownTagTypeException);
			assertEquals("html", ((XUnknownTagTypeException) cause).getType());
			return;
		}
		throw new AssertionError();
	}

	public interface Murtle {}

	@XType("body")
	public static class Body {
		@XOptional
		@XChild
		Body b;

		@XBody
		String s;

		@Override
		public String toString() {
			return s + "[" + b + "]";
		}
	}

	/**
	 * A whole list goes into one attribute. The tests show a comma as the default separator for a,
	 * while b uses ";". When b is empty it is left out on writing.
	 */
	@XType("lists")
	public static class Lists {
		@XOptional
		@XListAttr("a")
		List<Integer> a = Empty.list();

		@XOptional
		@XListAttr(value="b", separator=";")
		List<String> b = Empty.list();

		@Override
		public String toString() {
			return "" + a + b;
		}
	}

	/**
	 * Each entry is a child element whose text is the value. moof uses el, and meef falls back to
	 * the tag name "element" seen in the tests. Text is escaped as ordinary XML content, so "&"
	 * and markup inside a value survive the round trip.
	 */
	@XType("simplelist")
	public static class SimpleList {
		@XOptional
		@XSimpleList(tagName = "el")
		List<String> moof = Empty.list();

		@XOptional
		@XSimpleList
		List<String> meef = Empty.list();

		@Override
		public String toString() {
			return moof.toString() + meef.toString();
		}
	}

	public void testSimpleList() throws Exception {
		td(SimpleList.class, "[foo, bar][]", "<simplelist><el>foo</el><el>bar</el></simplelist>");
		td(SimpleList.class, "[foo, bar][a, b]", "<simplelist><el>foo</el><el>bar</el><element>a</element><element>b</element></simplelist>");
		td(SimpleList.class, "[][]", "<simplelist />");
		td(SimpleList.class, "[foo, foo & bar, bar][]", "<simplelist><el>foo</el><el>foo &amp; bar</el><el>bar</el></simplelist>");
		td(SimpleList.class, "[foo, foo <el>zap</el> bar, bar][]", "<simplelist><el>foo</el><el>foo &lt;el&gt;zap&lt;/el&gt; bar</el><el>bar</el></simplelist>");
	}

	/**
	 * Same mapping as SimpleList on Sets. The expected strings depend on insertion order being
	 * kept.
	 */
	@XType("simpleset")
	public static class SimpleSet {
		@XOptional
		@XSimpleList(tagName = "el")
		Set<String> moof = Empty.linkedHashSet();

		@XOptional
		@XSimpleList
		Set<String> meef = Empty.linkedHashSet();

		@Override
		public String toString() {
			return moof.toString() + meef.toString();
		}
	}

	public void testSimpleListWithSet() throws Exception {
		td(SimpleSet.class, "[foo, bar][]", "<simpleset><el>foo</el><el>bar</el></simpleset>");
		td(SimpleSet.class, "[foo, bar][a, b]", "<simpleset><el>foo</el><el>bar</el><element>a</element><element>b</element></simpleset>");
		td(SimpleSet.class, "[][]", "<simpleset />");
		td(SimpleSet.class, "[foo, foo & bar, bar][]", "<simpleset><el>foo</el><el>foo &amp; bar</el><el>bar</el></simpleset>");
		td(SimpleSet.class, "[foo, foo <el>zap</el> bar, bar][]", "<simpleset><el>foo</el><el>foo &lt;el&gt;zap&lt;/el&gt; bar</el><el>bar</el></simpleset>");
	}

	/**
	 * Same mapping as SimpleList on Queues.
	 */
	@XType("simplequeue")
	public static class SimpleQueue {
		@XOptional
		@XSimpleList(tagName = "el")
		Queue<String> moof = Empty.linkedBlockingQueue();

		@XOptional
		@XSimpleList
		Queue<String> meef = Empty.linkedBlockingQueue();

		@Override
		public String toString() {
			return moof.toString() + meef.toString();
		}
	}

	public void testSimpleListWithQueue() throws Exception {
		td(SimpleQueue.class, "[foo, bar][]", "<simplequeue><el>foo</el><el>bar</el></simplequeue>");
		td(SimpleQueue.class, "[foo, bar][a, b]", "<simplequeue><el>foo</el><el>bar</el><element>a</element><element>b</element></simplequeue>");
		td(SimpleQueue.class, "[][]", "<simplequeue />");
		td(SimpleQueue.class, "[foo, foo & bar, bar][]", "<simplequeue><el>foo</el><el>foo &amp; bar</el><el>bar</el></simplequeue>");
		td(SimpleQueue.class, "[foo, foo <el>zap</el> bar, bar][]", "<simplequeue><el>foo</el><el>foo &lt;el&gt;zap&lt;/el&gt; bar</el><el>bar</el></simplequeue>");
	}

	/**
	 * Each map entry is one element with key attribute a and value attribute b. The two maps share
	 * attribute names and are told apart only by tag name, oof or eef.
	 */
	@XType("simplemap")
	public static class SimpleMap {
		@XOptional
		@XSimpleMap(tagName = "oof", keyAttr = "a", valueAttr = "b")
		Map<String, String> moof = Empty.linkedHashMap();

		@XOptional
		@XSimpleMap(tagName = "eef", keyAttr = "a", valueAttr = "b")
		Map<String, String> meef = Empty.linkedHashMap();

		@Override
		public String toString() {
			return moof.toString() + meef.toString();
		}
	}

	/**
	 * Enum keys and values are written by constant name. In the test, the one nested element comes
	 * after the oof entries and is expected in s2, not s1.
	 */
	@XType("simplemap2")
	public static class SimpleMap2 {
		@XOptional
		@XChild
		SimpleMap2 s1;

		@XOptional
		@XSimpleMap(tagName = "oof", keyAttr = "a", valueAttr = "b")
		Map<En, To> moof = Empty.linkedHashMap();

		@XOptional
		@XChild
		SimpleMap2 s2;

		@Override
		public String toString() {
			return "<" + s1 + moof + s2 + ">";
		}
	}

	public void testSimpleMap() throws Exception {
		td(SimpleMap.class, "{1=2, 2=bargle}{}", "<simplemap><oof a=\"1\" b=\"2\" /><oof a=\"2\" b=\"bargle\" /></simplemap>");
		td(SimpleMap.class, "{1=2}{2=bargle}", "<simplemap><oof a=\"1\" b=\"2\" /><eef a=\"2\" b=\"bargle\" /></simplemap>");
		td(SimpleMap.class, "{}{2=bargle}", "<simplemap><eef a=\"2\" b=\"bargle\" /></simplemap>");
		td(SimpleMap.class, "{}{}", "<simplemap />");
		td(SimpleMap2.class, "<null{}null>", "<simplemap2 />");
		td(SimpleMap2.class, "<null{EEK=OOK}<null{MEEP=MOOP}null>>", "<simplemap2><oof a=\"EEK\" b=\"OOK\" /><simplemap2><oof a=\"MEEP\" b=\"MOOP\" /></simplemap2></simplemap2>");
	}

	/**
	 * Integer keys and Boolean values are parsed from and written back as their plain text forms.
	 */
	@XType("soft")
	public static class Soft {
		@XOptional
		@XSimpleMap(tagName = "m", keyAttr = "p", valueAttr = "bool")
		Map<Integer, Boolean> map = Empty.linkedHashMap();

		@Override
		public String toString() {
			return map.toString();
		}
	}

	public void testSoft() throws Exception {
		td(Soft.class, "{}", "<soft />");
		td(Soft.class, "{1=false}", "<soft><m p=\"1\" bool=\"false\" /></soft>");
		td(Soft.class, "{1=false, 2=true}", "<soft><m p=\"1\" bool=\"false\" /><m p=\"2\" bool=\"true\" /></soft>");
	}

	@XType("mlist")
	static class Mlist {
		@XChild
		List<Memo> t = Empty.list();

		@Override
		public String toString() {
			return t.toString();
		}
	}

	public void testXMemento() throws Exception {
		td(Memo.class, "text", "<with>text</with>");
		td(Memo.class, null, "<out />");
		td(Memo.class, "", "<with></with>", "<out />");
		// The self-closed <with/> reads as an empty-text Memo, shown as the trailing empty item,
		// and is rewritten as <out />.
		td(Mlist.class, "[null, text, ]", "<mlist><out /><with>text</with><with/></mlist>", "<mlist><out /><with>text</with><out /></mlist>");
	}

	@XType("this")
	static class MapTester {
		@XType("a")
		static class MapObj implements XCallback.MapHack {
			@XAttr("k")
			String k;

			@XAttr("v")
			String v;

			@Override
			public Object xMapHack(Object other) {
				if ("1".equals(k)) return this;
				return other;
			}
		}

		@XMap(keyAttr = "k")
		Map<String, MapObj> map = Empty.linkedHashMap();
	}

	/**
	 * Shared by every emf call.
	 */
	XInstance<MapTester> xmf = XMarkup.forClass(MapTester.class).instance();

	public void testEvilMapHack() throws SAXException {
		assertEquals("<this><a k=1 v=x /><a k=2 v=y /></this>", emf("<this><a k='1' v='x'/><a k='2' v='y'/></this>"));
		assertEquals("<this><a k=1 v=x /></this>", emf("<this><a k='1' v='x'/><a k='1' v='y' /></this>"));
		assertEquals("<this><a k=2 v=y /></this>", emf("<this><a k='2' v='x'/><a k='2' v='y' /></this>"));
	}

	private String emf(String ss) throws SAXException {
		// Quotes are stripped so the expected strings need no escaping. The input uses single
		// quotes and the writer double quotes.
		return xmf.writer().toString(xmf.reader().read(ss)).replaceAll("\"", "");
	}
}
