/*
 * Derives a string by looking up the current choice of another alternative field in a map of
 * expansions, with an optional default for choices that have no entry. Text passes through
 * parseValue and unparseValue unchanged.
 */
package wellavik.pub.spec;

import common.xml.XContext;
import common.xml.XScoper;
import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleMap;
import common.xml.tag.XType;

import java.util.Map;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;

import tiny.Empty;

@XType("lookupfield")
public class LookupField extends AbstractField<String> implements XScoper
{
    @XAttr("id") String id;
    @XAttr("source") AltField source;
    @XSimpleMap(tagName="expansion", keyAttr="id", valueAttr="text")
        Map<Alt, String> map = Empty.linkedHashMap();
    @XOptional @XAttr("default") String def;

    public String parseValue(String s) {
        return s;
    }

    public String unparseValue(String s) { return s; }

    public Class<String> getFieldType() { return String.class; }

    public String getKey() { return id; }

    public String valueIn(Context x) {
        Alt val = source.valueIn(x);
        // A choice with no expansion entry yields def, which stays null when the default attribute
        // is not given.
        return map.containsKey(val) ? map.get(val) : def;
    }

    /**
     * While expansion children are parsed, their id attributes are resolved to Alt objects by key
     * through the source field's altset, and find maps an Alt back to its key; source must be set
     * by the time ids are resolved.
     */
    public XContext scope(XContext parent) {
        return new XContext.SingleType<Alt>(parent, Alt.class) {
            protected String find(Alt obj) { return obj.key; }

            protected Alt get(String s) throws SAXException {
                return LookupField.this.source.altset.getByKey(s);
            }
        };
    }
}
