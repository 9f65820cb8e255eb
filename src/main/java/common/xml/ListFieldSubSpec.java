package common.xml;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tiny.Empty;

/**
 * the SubSpec side of a field of type List<X>. if a field of this type is
 * declared, implicitly assume every un-assoc'ed child tag will belong to the
 * list. in reading, try to parse the enclosed element as an X and stick it as
 * another item in the list. in writing, take each child and print it.
 */
public class ListFieldSubSpec implements XTagParser.SubSpec {

    private final Field f;
    private final String tagName;

    /**
     * tagName is the element name of each list item.
     */
    ListFieldSubSpec(final Field f, final String tagName) {
        this.f = f;
        this.tagName = tagName;
    }

    @Override
    public boolean canTake(final String localName) throws SAXException {
        return localName.equals(tagName);
    }

    @Override
    public XLoader start(final Object parent, final String localName,
            final Attributes a, final XTagParser.Cont up, final XContext xns)
            throws Exception {
        return new XLoader<Object>() {
            private StringBuilder curElement = Empty.sb();

            @Override
            public XLoader startElement(final String localName,
                    final Attributes a) throws SAXException {
                // you can only put plain text inside one of these, so raise an
                // error
                return up.ret(null);
            }

            @Override
            public XLoader endElement(final String localName) throws Exception {
                // The parser never creates the collection; the field must already hold one.
                final Collection list = (Collection) f.get(parent);
                if (list == null) {
                    throw new XException("Collection is null in " + f + ". "
                            + "Did you forget to assign an existing or empty collection to the SimpleList?");
                }
                // Item text is trimmed, and empty or whitespace-only items are skipped, so "<x>
                // </x>" adds nothing. The element type comes from the list field's generic type.
                String elemStr = curElement.toString().trim();
                if (elemStr.length() > 0) {
                    final Object element = XTagParser.parseForType(xns, elemStr, XTagParser.typeOfList(f));
                    list.add(element);
                }
                curElement.setLength(0);
                return up.ret(null);
            }

            @Override
            public Object finish() throws SAXException {
                // Items are added to the field directly in endElement, so there is no value to
                // return.
                return null;
            }

            @Override
            public void characters(final char[] buf, final int ofs, final int len)
                    throws SAXException {
                // Text may arrive in several chunks, so it is collected until the end tag.
                curElement.append(buf, ofs, len);
            }
        };
    }

    @Override
    public void takeOne(final Object parent, final Object child,
            final Attributes a, final XContext xns) throws Exception {
        // Attributes on an item tag are rejected.
        if (a.getLength() > 0) {
            throw new SAXException("SimpleList tags do not have any attributes");
        }
    }

    @Override
    public boolean wantMoreThan(final int num) {
        // Any number of items is accepted, including none.
        return true;
    }

    @Override
    public boolean needMoreThan(final int num) {
        return false;
    }

    @Override
    public Collection<?> getAllFrom(final Object val) throws Exception {
        final List<ListFieldSubSpec.DummyListEntry<?>> out = Empty.list();
        // Each item is written back as its own tag carrying tagName.
        for (final Object e : (Collection) f.get(val)) {
            out.add(new ListFieldSubSpec.DummyListEntry(tagName, e));
        }
        return out;
    }

    public static class DummyListEntry<Y> {
        public final String tag;
        public final Y element;

        private DummyListEntry(final String tag, final Y element) {
            this.tag = tag;
            this.element = element;
        }
    }
}
