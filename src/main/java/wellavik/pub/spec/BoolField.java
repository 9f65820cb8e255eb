/*
 * A yes/no field identified by id. Blank text parses to null, and other text parses through
 * Boolean.valueOf. Values are written back out with String.valueOf. A Context with no stored value
 * gives defVal. Two fields are equal when their ids match.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import org.apache.commons.lang.StringUtils;

import wellavik.pub.ctx.Context;

/**
 * A boolean field. 
 */
@XType("boolfield")
public class BoolField extends AbstractField<Boolean>
{
    /**
     * Dummy field that returns false for everything.
     */
    public static final BoolField DUMMY = new BoolField(null);


    @XAttr("id")
    String id;

    /**
     * Stays false when the XML omits the attribute, and valueIn returns it when nothing is stored.
     */
    @XOptional
    @XAttr("default")
    boolean defVal = false;

    BoolField()
    {
    }
    
    public BoolField(String id)
    {
        this.id=id;
    }

    public Boolean valueIn(Context x)
    {
        return x.getBox(this).getOr(defVal);
    }

    public String unparseValue(Boolean x)
    {
        if (x == null)
        {
            return null;
        }
        return String.valueOf(x);
    }

    public Class<Boolean> getFieldType()
    {
        return Boolean.class;
    }

    public String getKey()
    {
        return id;
    }
    
    public Boolean parseValue(String valueStr)
    {
        // Boolean.valueOf accepts only "true" in any case, so "TRUE" gives true while "yes" or "1"
        // give false, not a parse error.
        if(StringUtils.isBlank(valueStr)) return null;
        return Boolean.valueOf(valueStr);
    }

    @SuppressWarnings("nullness")
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof BoolField && ((BoolField) o).id.equals(id))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Hashes only the id, which keeps it consistent with equals.
        return id.hashCode();
    }
    
    @Override
    public String toString()
    {
        return getKey()+"(boolf)";
    }
}
