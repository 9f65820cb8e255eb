/*
 * A two-step field. Its value comes from f1 unless that equals the alt value, or both are null, in
 * which case f2 supplies it. Parsing form input goes through f1, and unparsing goes through f2.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XType;

import wellavik.pub.ctx.Context;

@XType("multi-step-field")
public class SteppedField<X> extends AbstractField<X>
{
    @XAttr("name")
    private String name;

    @XAttr("f1")
    private Field<X> f1;

    @XAttr("alt")
    private X alt;

    @XAttr("f2")
    private Field<X> f2;

    public SteppedField(String name, Field<X> f1, X alt, Field<X> f2)
    {
        this.name = name;
        this.f1 = f1;
        this.alt = alt;
        this.f2 = f2;
    }

    @Override
    public X parseValue(String valueStr)
    {
        // form-entry goes to first step
        return f1.parseValue(valueStr);
    }

    @Override
    public String unparseValue(X x)
    {
        // if they need to print it .. goes to the second step-up
        return f2.unparseValue(x);
    }

    @Override
    public Class<X> getFieldType()
    {
        return null;
    }

    @Override
    public X valueIn(Context ctx)
    {
        X x = f1.valueIn(ctx);
        // With alt "other", f1 "other" yields f2's value and f1 "red" yields "red". With alt null,
        // only a null f1 value falls through to f2.
        return (alt == null ? x == null : alt.equals(x)) ? f2.valueIn(ctx) : x;
    }

    @Override
    public String getKey()
    {
        return name;
    }
}
