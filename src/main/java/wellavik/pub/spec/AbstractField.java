/*
 * Base for typed fields stored in a Context. Its option-taking parseValue ignores the options and
 * calls the single-argument parseValue, and its helpers turn parse failures or type mismatches
 * into null.
 */
package wellavik.pub.spec;

import common.TypedMap;
import common.parse.ParseException;

import wellavik.pub.ctx.Context;

public abstract class AbstractField<X> implements Context.Stored<X>
{

    @Override
    public X parseValue(final String valueStr, final TypedMap options)
    {
        return parseValue(valueStr);
    }

    public X parseOrNull(final String val)
    {
        try
        {
            return parseValue(val);
        }
        catch (final ParseException pe)
        {
            return null;
        }
    }


    @SuppressWarnings("unchecked")
    public <T> AbstractField<T> asTypedFieldOrNull(final Class<T> requestedType)
    {
        // Class equality must be exact, so asking for a supertype such as Object.class returns
        // null, and so does a null type.
        if (requestedType != null && requestedType.equals(getFieldType()))
            return (AbstractField<T>) this;
        else
            return null;
    }
}
