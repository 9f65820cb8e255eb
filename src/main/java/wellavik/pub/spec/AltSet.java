package wellavik.pub.spec;

import com.google.common.base.Function;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Collection;
import java.util.Map;

import wellavik.i18n.WellavikI18N;

import tiny.CollUtils;
import tiny.Empty;
import tiny.MemoizingValue;
import tiny.Predicate;

/**
 * A set of alternatives. Used by {@link AltField AltField.}
 */
@XType("altset")
public class AltSet
{
    /**
     * Name/identifier of the alternative set.
     */
    @XAttr("id")
    String id;

    /**
     * The alternatives indexed by key, in definition order. Inactive
     * alternatives are included in the map as well.
     */
    @XOptional // Allows serialis/deserialisation, even when empty
    @XMap(keyAttr = "key")
    private Map<String, Alt> altByKey = Empty.linkedHashMap();

    // Indices on names and ids. These are lazily initialised. Note that
    // multiple alternatives may map to one name/id, since the name and id do
    // not need to be unique. Because of that, we need to make a call on which
    // takes precedence. In this case, we select an active alternative first,
    // and consistency across all indices / multiple lookups is achieved by
    // picking the first defined alternative.

    private MemoizingValue<Map<String, Alt>> altByName = memoizedSecondaryIndex(new Function<Alt, String>()
            {
                public String apply(final Alt alt)
                {
                    // Names are translated before indexing, so getByName must be given the
                    // translated name.
                    return WellavikI18N.simpleTranslate(alt.name);
                }
            });

    private MemoizingValue<Map<String, Alt>> altById = memoizedSecondaryIndex(new Function<Alt, String>()
            {
                public String apply(final Alt alt)
                {
                    // All alternatives without an id share the null index key.
                    return alt.id;
                }
            });

    private <X> MemoizingValue<Map<X, Alt>> memoizedSecondaryIndex(final Function<Alt, X> function)
    {
        // The map reflects the alternatives and their inactive flags when make runs. Define and
        // inactivate alternatives before the first lookup by name or id.
        return new MemoizingValue<Map<X, Alt>>()
        {
            @Override
            protected Map<X, Alt> make()
            {
                Map<X, Alt> altBySecIdx = Empty.hashMap();
                for (Alt alt : altByKey.values())
                {
                    final X secKey = function.apply(alt);

                    // The new alt will replace an existing alt iff the existing
                    // alt is inactive but the new alt is active
                    if (!altBySecIdx.containsKey(secKey) || altBySecIdx.get(secKey).isInactive() && !alt.isInactive()) {
                        altBySecIdx.put(secKey, alt);
                    }
                }
                return altBySecIdx;
            }
        };
    }

    @XConstructor
    AltSet()
    {
    }

    public AltSet(final String id)
    {
        this.id = id;
    }

    public Alt define(final String key, final String name)
    {
        return define(key, name, null, null);
    }

    public Alt define(final String key, final String name, final Integer numValue)
    {
        return define(key, name, null, numValue);
    }

    public Alt define(final String key, final String name, final String id)
    {
        return define(key, name, id, null);
    }

    private Alt define(final String key, final String name, final String id, final Integer numValue)
    {
        final Alt alt = new Alt(key, name, id, numValue);
        // A repeated key replaces the earlier alternative in the key map.
        altByKey.put(key, alt);
        return alt;
    }

    public Alt getByKey(final String key)
    {
        return altByKey.get(key);
    }

    public Alt getByName(final String name)
    {
        return altByName.call().get(name);
    }

    public Alt getByIdentifier(final String id)
    {
        return altById.call().get(id);
    }

    private final Predicate<Alt> ACTIVE_ALTS = new Predicate<Alt>()
    {
        public boolean accept(final Alt alt)
        {
            return !alt.isInactive();
        }
    };

    /**
     * Returns the active alternatives within this set.
     */
    public Collection<Alt> getAlternatives()
    {
        // Returns a filtered copy, so changes to the result do not reach the set.
        return CollUtils.filteredCopy(altByKey.values(), ACTIVE_ALTS);
    }

    @Override
    public String toString()
    {
        // Includes every alternative, inactive ones too.
        return "altset-" + id + altByKey;
    }

    @XType("lax-altset")
    public static class LaxAltSet extends AltSet
    {
        protected LaxAltSet()
        {
        }

        public LaxAltSet(final String id)
        {
            super(id);
        }

        @SuppressWarnings("nullness")
        @Override
        public Alt getByKey(String key)
        {
            Alt a = super.getByKey(key);
            // An unknown key gets a new placeholder whose name and id are the key plus "?". It is
            // never stored. It equals any later placeholder for the same key. A null key still
            // gives null.
            if (a == null && key != null)
            {
                return new Alt(key, key + "?", key + "?");
            }
            return a;
        }
    }
}
