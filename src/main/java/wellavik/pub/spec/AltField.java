/*
 * A field whose value is one Alt taken from its AltSet. Text is parsed to an Alt by key, name or
 * id, depending on the mapping option passed in. The value is written back out as the Alt's key,
 * so the default key mapping gets the same Alt back. A value read from a Context falls back to
 * def, which is set from XML by key. Two fields are equal when their ids match.
 */
package wellavik.pub.spec;

import common.TypedMap;
import common.parse.ParseException;
import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.FeedlessURLParameter;

import tiny.Strings;

/**
 * Multiple choice.
 */
@XType("altfield")
public class AltField extends AbstractField<Alt>
{
    @XAttr("id")
    public String id;

    @XAttr("altset")
    public AltSet altset;


    /**
     * The resolved default Alt. Null means no default; this is also the result when the XML
     * default key is unknown to a plain AltSet.
     */
    Alt def;

    AltField()
    {
    }

    public AltField(final String id, final AltSet altset)
    {
        this.id = id;
        this.altset = altset;
    }

    @XOptional
    @XAttr("default")
    public String xmlGetDef()
    {
        return def == null
            ? null
            : def.key;
    }

    /**
     * Dereferences altset, so altset must be set before this is called. Only key lookup is used
     * here, whatever the parsing option.
     */
    public void xmlSetDef(final String s)
    {
        def = altset.getByKey(s);
    }

    public Collection<Alt> getAlternatives()
    {
        return altset.getAlternatives();
    }

    private Alt parseValue(final String valueStr, final FeedlessURLParameter.AlternativeMappingOption amo)
    {
        // Blank input or a missing mapping option yields null instead of an exception, so empty
        // input means "no value".
        if (amo == null || StringUtils.isBlank(valueStr))
        {
            return null;
        }
        Alt result = null;
        switch (amo)
        {
        case MAP_BY_NAME:
            result = altset.getByName(valueStr);
            break;
        // Sequence mapping looks up by key. For example, "2" resolves through
        // altset.getByKey("2").
        case MAP_BY_SEQUENCE:
            result = altset.getByKey(valueStr);
            break;
        case MAP_BY_IDENTIFIER:
            result = altset.getByIdentifier(valueStr);
            break;
        default:
            break;
        }
        // A lookup miss, or any mapping option not handled above, is reported with the altset's
        // description cut to 400 characters.
        if (result == null)
        {
            throw new ParseException("Alternative with value " + valueStr + " (type " + amo.name() + ") not found for " + id + " (" + Strings.maxForDisplay(altset.toString(), 400) + ")");
        }
        return result;
    }

    /**
     * Key mapping matches unparseValue, which writes the key.
     */
    public Alt parseValue(final String valueStr)
    {
        return parseValue(valueStr, FeedlessURLParameter.AlternativeMappingOption.MAP_BY_SEQUENCE);
    }

    @Override
    public Alt parseValue(final String valueStr, final TypedMap options)
    {
        // If the options give no mapping option, amo is null and the result is null; there is no
        // fallback to key mapping.
        FeedlessURLParameter.AlternativeMappingOption amo = options.get(FieldParseOptions.ALTERNATIVE_MAPPING_OPTIONS);
        return parseValue(valueStr, amo);
    }

    @Override
    public String toString()
    {
        return id + "(alt:" + altset.id + ")";
    }


    public Alt valueIn(final Context x)
    {
        // Reads this field's box in the context, using def when no value is stored.
        return x.getBox(this).getOr(def);
    }

    public String getKey()
    {
        return id;
    }

    public String unparseValue(final Alt x)
    {
        return x == null
            ? null
            : x.key;
    }

    public Class<Alt> getFieldType()
    {
        return Alt.class;
    }

    @SuppressWarnings("nullness")
    @Override
    public boolean equals(final Object obj)
    {
        // Only the id is compared, so fields with the same id but different altsets are equal.
        // hashCode also uses only the id.
        if (obj instanceof AltField && ((AltField) obj).id.equals(id))
        {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return id.hashCode() + 42;
    }

}
