package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

/**
 * A single alternative in an altset
 */
@XType("alt")
public class Alt
{
    @XAttr("key")
    public String key;
    @XAttr("name")
    public String name;
    @XOptional
    @XAttr("id")
    public String id;
    @XOptional
    @XAttr("numValue")
    public Integer numValue;
    @XOptional
    @XAttr("inactive")
    private Boolean inactive;

    @XConstructor
    Alt()
    {
    }

    public Alt(final String key, final String name)
    {
        // Resolves to the three-string constructor, so id and numValue are both null.
        this(key, name, null);
    }

    public Alt(final String key, final String name, final String id,
            final Integer numValue)
    {
        // These checks run only when assertions are enabled.
        assert key != null : "Null key";
        assert name != null : "Null name";
        this.key = key;
        this.name = name;
        this.id = id;
        this.numValue = numValue;
    }

    public Alt(final String key, final String name, final String id)
    {
        this(key, name, id, null);
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        // Uses only key, matching equals, so alternatives that differ only in name or id hash
        // alike.
        return key.hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Identity is the key alone.
        if (obj instanceof Alt && ((Alt) obj).key.equals(key))
        {
            return true;
        }
        return false;
    }

    /**
     * Makes this alternative inactive. This means the alternative itself is no
     * longer offered by the page, and secondary indices prefer active
     * alternatives over it.
     */
    public void inactivate()
    {
        inactive = true;
    }

    /**
     * @return True iff this alternative is inactive.
     */
    public boolean isInactive()
    {
        // The field stays null unless set by inactivate or XML, and null counts as active.
        return Boolean.TRUE.equals(inactive);
    }
}
