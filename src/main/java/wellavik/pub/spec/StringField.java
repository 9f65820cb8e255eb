/*
 * String field keyed by its id. Parsing and unparsing return the string unchanged. valueIn reads
 * this field's box, falling back to the configured default.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import wellavik.pub.ctx.Context;

@XType("stringfield")
public class StringField extends AbstractField<String>
{
    @XAttr("id")
    private String id = null;

    @XOptional
    @XAttr("default")
    private String def = null;

    StringField()
    {
    }

    public StringField(String id)
    {
        this.id = id;
    }

    @Override
    public String parseValue(String value)
    {
        return value;
    }

    @Override
    public String toString()
    {
        // For example, "name(str)" without a default and "name(str:x)" with default "x".
        return getKey() + "(str" + (def == null ? ")" : ":" + def + ")");
    }

    @Override
    public String valueIn(Context ctx)
    {
        // The default is returned only when the box yields nothing, through getOr. A stored value
        // always wins.
        return ctx.getBox(this).getOr(def);
    }

    @Override
    public String getKey()
    {
        return id;
    }

    @Override
    public String unparseValue(String x)
    {
        return x;
    }

    @Override
    public Class<String> getFieldType()
    {
        return String.class;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality depends on the id alone, so two instances with the same id are interchangeable
        // as hash keys; the default plays no part.
        if (obj instanceof StringField)
        {
            if (((StringField)obj).id.equals(id)) return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the id only, which keeps it consistent with equals.
        return id.hashCode()+42;
    }
}
