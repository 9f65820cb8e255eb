package common.xml;

import common.test.StackTrace;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleList;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import tiny.Empty;

/**
 * represent a RELAX-NG schema in native java format. This probably works for
 * simple schemas defined only in terms of attributes, children, and simple
 * containers. It probably will fall apart or produce incorrect results for more
 * complicated schemas that might use key/keyref or union/inheritance.
 */
@XType("grammar")
public class RelaxSchema {

    @XChild
    Start start;

    /**
     * Common supertype for every pattern that may appear inside choice, start, zeroOrMore,
     * oneOrMore or optional.
     */
    public static class LP {
    }

    /**
     * <ref name="COMMENT"></ref>
     */
    @XType("ref")
    public static class Ref extends LP {
        @XAttr("name")
        String name;

        /**
         * The zero-arg constructors, private ones included, are what XInjectorDefault.create uses
         * when these classes are read.
         */
        private Ref() {
        }

        public Ref(final String s) {
            name = s;
        }
    }

    /**
     * <choice>
     * <ref name="blah" />
     * <ref name="whee" />
     * </choice>
     */
    @XType("choice")
    public static class Choice extends LP {
        @XChild
        List<LP> things = Empty.list();
    }

    /**
     * <start>...</start>
     */
    @XType("start")
    public static class Start extends LP {
        @XChild
        LP thing;

        private Start() {
        }

        Start(final LP t) {
            thing = t;
        }
    }

    /**
     * <zeroOrMore>blah</zeroOrMore>
     */
    @XType("zeroOrMore")
    public static class ZeroOrMore extends LP {
        @XChild
        LP thing;

        private ZeroOrMore() {
        }

        ZeroOrMore(final LP t) {
            thing = t;
        }
    }

    /**
     * <oneOrMore>blah</oneOrMore>
     */
    @XType("oneOrMore")
    public static class OneOrMore extends LP {
        @XChild
        LP thing;

        private OneOrMore() {
        }

        OneOrMore(final LP t) {
            thing = t;
        }
    }

    /**
     * <optional>blah</optional>
     */
    @XType("optional")
    public static class Optional extends LP {
        @XChild
        LP thing;

        private Optional() {
        }

        Optional(final LP t) {
            thing = t;
        }
    }

    @XType("attribute")
    public static class Attr extends LP {
        @XAttr("name")
        String s;

        private Attr() {
        }

        public Attr(final String name) {
            s = name;
        }
    }

    /**
     * <element name="second" xmlns="http://relaxng.org/ns/structure/1.0">
     * <empty />
     * <attribute name="seconds_uid">
     * <data type="nonNegativeInteger" />
     * </attribute>
     * <attribute name="shimpy">
     * <optional>
     * <data type="nonNegativeInteger" />
     * </optional>
     * </attribute>
     * <attribute name="gummyworm">
     * <optional>
     * <data type="nonNegativeInteger" />
     * </optional>
     * </attribute>
     * </element>
     */
    @XType("element")
    public static class Element {
        @XAttr("name")
        String name;

        /**
         * Optional, so an element without attributes or children still reads.
         */
        @XOptional
        @XChild
        List<LP> things = Empty.list();
    }

    /**
     * <define name="second">
     * <element name="second" xmlns="http://relaxng.org/ns/structure/1.0">
     * <empty />
     * <attribute name="seconds_uid">
     * <data type="nonNegativeInteger" />
     * </attribute>
     * <attribute name="shimpy">
     * <optional>
     * <data type="nonNegativeInteger" />
     * </optional>
     * </attribute>
     * <attribute name="gummyworm">
     * <optional>
     * <data type="nonNegativeInteger" />
     * </optional>
     * </attribute>
     * </element>
     * </define>
     */
    @XType("define")
    public static class Def {
        @XAttr("name")
        String name;

        @XChild
        Element element;
    }

    /**
     * root thing:
     *
     * <grammar xmlns:a="http://relaxng.org/ns/compatibility/annotations/1.0">
     */
    @XMap(keyAttr = "name")
    Map<String, Def> defs = Empty.linkedHashMap();

    // ------------------------------------------------

    public <X> void grab(final Element e, final XMarkup<?> xm, final XTagParser<X> xt) throws Exception {

        // I think we really don't support sets of optional attributes
        // properly. Choice might be inappropriate for sets of attributes (but
        // could be the best-we-can-do way to define them)

        for (final XTagParser.AttrSpec as : xt.atts.values()) {
            LP a = new Attr(as.name);
            // a notion of choice-of-attributes would be wrong, here, I think
            if (!as.required) {
                // Attributes that are not required are wrapped in optional; required ones stay
                // bare.
                a = new Optional(a);
            }
            e.things.add(a);
        }

        // add the subelements
        for (final XTagParser.SubSpec ss : xt.subs) {
            // Lists every markup type whose tag this sub-spec accepts.
            final Choice c = new Choice();
            for (final String tagName : xm.types.keySet()) {
                if (ss.canTake(tagName)) {
                    c.things.add(new Ref(tagName));
                }
            }
            // No markup type matches, so the sub-spec reads a plain tag from an @XSimpleMap or
            // @XSimpleList field; an extra define is emitted for that tag.
            if (c.things.isEmpty()) {
                final Def d = new Def();
                d.element = plainElement(xt.buildClass, ss);
                if (d.element == null) {
                    throw new Error("No choices for " + ss + " in " + xm.types.keySet());
                }
                d.name = d.element.name;
                // This cannot replace a type's define, since no type tag passed canTake above. Two
                // sub-specs with the same plain tag share one define, and the later one wins.
                defs.put(d.name, d);
                c.things.add(new Ref(d.name));
            }
            // A single alternative is used directly, without a choice wrapper.
            LP lp = (c.things.size() == 1) ? c.things.get(0) : c;
            // More than 5 allowed counts as repeating; needMoreThan(0) decides between oneOrMore
            // and zeroOrMore. A non-repeating, required child stays bare.
            if (ss.wantMoreThan(5)) {
                if (ss.needMoreThan(0)) {
                    lp = new OneOrMore(lp);
                } else {
                    lp = new ZeroOrMore(lp);
                }
            } else if (!(ss.needMoreThan(0))) {
                lp = new Optional(lp);
            }
            e.things.add(lp);
        }
    }

    /**
     * the element of the @XSimpleMap or @XSimpleList field that ss reads: a plain
     * tag, not a type of the markup (null if there is none)
     */
    private static Element plainElement(final Class<?> c, final XTagParser.SubSpec ss) throws Exception {
        // Walks up the superclasses, and the first matching field wins.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (final Field f : k.getDeclaredFields()) {
                final XSimpleMap m = f.getAnnotation(XSimpleMap.class);
                final XSimpleList l = f.getAnnotation(XSimpleList.class);
                final Element e = new Element();
                // A field with both annotations takes the map's tag name.
                e.name = m != null ? m.tagName() : l != null ? l.tagName() : null;
                if (e.name == null || !ss.canTake(e.name)) {
                    continue;
                }
                if (m != null) {
                    // Map entries carry key and value attributes; list items get no attributes.
                    e.things.add(new Attr(m.keyAttr()));
                    e.things.add(new Attr(m.valueAttr()));
                }
                return e;
            }
        }
        return null;
    }

    private RelaxSchema() {
    }

    /**
     * One define per markup type, named by its tag. start refers to the base type's tag.
     */
    public RelaxSchema(final XMarkup<?> xm) throws Exception {
        // <define name="goat" >
        for (final String tagName : xm.types.keySet()) {
            final Def d = new Def();
            d.name = tagName;
            final Element e = new Element();
            e.name = tagName;
            final XTagParser<?> xt = xm.types.get(tagName);
            // grab may also add defines for plain tags to the same map.
            grab(e, xm, xt);
            d.element = e;
            defs.put(tagName, d);
        }
        start = new Start(new Ref(xm.find(xm.base).tagName));
    }

    private static XMarkup<RelaxSchema> MARKUP = XMarkup.forClass(RelaxSchema.class).includeNested(RelaxSchema.class);

    public static void main(final String[] args) {
        try {
            // args[0] is a class name whose own static field MARKUP holds the markup; inherited
            // fields are not found.
            final XMarkup<?> m = (XMarkup<?>) Class.forName(args[0]).getDeclaredField("MARKUP").get(null);
            final PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
            final RelaxSchema scm = new RelaxSchema(m);
            MARKUP.instance().writer().padded().write(scm, pw);
            pw.flush();
        } catch (final Exception e) {
            StackTrace.terminal(e, System.err);
        }
    }
}
