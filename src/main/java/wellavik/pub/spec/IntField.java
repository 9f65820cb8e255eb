/*
 * Declares an integer form field that the XML spec loader builds from an intfield tag with an id,
 * an optional default and optional min and max values. Reading goes through the context's box for
 * this field and falls back to the default when the box is empty. parseValue and unparseValue
 * convert between form text and Integer. Equality and hash use only the id, so two instances with
 * the same id count as the same field.
 */
package wellavik.pub.spec;

import common.parse.ParseException;
import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import org.apache.commons.lang.StringUtils;

import wellavik.pub.ctx.Context;

@XType("intfield")
public class IntField extends AbstractField<Integer>
{
    @XAttr("id")
    private String id;

    @XOptional @XAttr("default")
    private int defVal = 0;

    @XOptional @XAttr("min")
    private Integer min;

    @XOptional @XAttr("max")
    private Integer max;

    private IntField() { }

    public IntField(String id) { this.id = id; }

    public IntField(String id, Integer def) {
        this(id);
        if (def != null)
            defVal = def;
    }

    public IntField(String id, Integer min, Integer max) {
        this(id); this.min = min; this.max = max;
    }

    @Override
    public Integer valueIn(Context x) { return x.getBox(this).getOr(defVal); }

    @Override
    public String unparseValue(Integer x) {
        if (x == null) return "";
        else return String.valueOf(x);
    }

    @Override
    public Class<Integer> getFieldType() { return Integer.class; }

    @Override
    public String getKey() { return id; }

    @Override
    public Integer parseValue(String valueStr) {
        // Blank or whitespace-only text yields null rather than 0; "12" gives 12, while "1.5"
        // raises ParseException naming the bad text.
        if (StringUtils.isBlank(valueStr))
            return null;
        else
        {
            try
            {
                return Integer.valueOf(valueStr);
            }
            catch (NumberFormatException e)
            {
                throw new ParseException("invalid integer value " + valueStr);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntField) {
            if (((IntField)o).id.equals(this.id))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return getKey() + "(intf)"; }
}
