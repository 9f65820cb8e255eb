/*
 * Declares a field holding a list of integers, read from the context's box with an empty list as
 * default. The default attribute is read and written as text by xmlGetDefault and xmlSetDefault,
 * which go through the same unparseValue and parseValue used for form values. Equality and hash
 * depend only on the id.
 */
package wellavik.pub.spec;

import common.parse.ParseException;
import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Collections;
import java.util.List;

import wellavik.pub.ctx.Context;

import tiny.Strings;

@XType("intlistfield")
public class IntListField extends AbstractField<List<Integer>>
{
    @XAttr("id") String id;
    List<Integer> def = Collections.emptyList();

    @XAttr("default") @XOptional
    public String xmlGetDefault() { return unparseValue(def); }

    public void xmlSetDefault(String s) { def = parseValue(s); }

    IntListField() { }

    public IntListField(String id) { this.id = id; }

    @Override
    public List<Integer> valueIn(Context x) {
        return x.getBox(this).getOr(def);
    }

    @Override
    public String unparseValue(List<Integer> x) {
        // List.toString gives "[1, 2, 3]"; removing the brackets leaves "1, 2, 3", the
        // comma-separated form that parseValue splits on a comma followed by optional whitespace.
        if (x == null) return null;
        else return x.toString().replaceAll("[\\[\\]]","");
    }

    @Override
    public Class<List<Integer>> getFieldType() { return null; }

    @Override
    public String getKey() { return id; }

    @Override
    public List<Integer> parseValue(String valueStr) {
        try
        {
            // A NumberFormatException from any element is rethrown as ParseException carrying the
            // whole input text, not just the bad element.
            return Strings.splitToInt(valueStr, ",\\s*");
        }
        catch (NumberFormatException e)
        {
            throw new ParseException("invalid integer value in the list " + valueStr);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntListField) {
            if (((IntListField)o).id.equals(this.id))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return getKey() + "(intlistf)"; }
}
