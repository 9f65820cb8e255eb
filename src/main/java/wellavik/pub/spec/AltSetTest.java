package wellavik.pub.spec;

import java.util.Arrays;
import java.util.Set;

import junit.framework.TestCase;

import tiny.Empty;

/**
 * Checks that inactive alternatives are hidden from listing and lose out in the name and id
 * indices.
 */
public class AltSetTest extends TestCase
{
    /**
     * Test whether inactive alternative do not appear in the alternative list.
     */
    public void testInactive() throws Exception
    {
        AltSet altSet = new AltSet("testAltSet");
        Alt alt1 = altSet.define("alt1", "alt1");
        Alt alt2 = altSet.define("alt2", "alt2");
        alt1.inactivate();

        assertEquals(Arrays.asList(alt2), altSet.getAlternatives());
    }

    /**
     * Base test case for creation of secondary indices.
     */
    private abstract class AltSetSecIdxTester {
        /**
         * Keys collect across assertMatches calls, so each step inactivates every key added so
         * far.
         */
        private final Set<String> inactivated = Empty.hashSet();

        abstract AltSet createTestAltSet();
        abstract Alt getBySecondaryIdx(AltSet altSet, String secKey);

        AltSetSecIdxTester addInactive(String key)
        {
            inactivated.add(key);
            return this;
        }

        void assertMatches(String secKey, String expectedKey) {
            // A fresh set on every call means the memoised indices are built after the
            // inactivations are applied.
            AltSet altSet = createTestAltSet();
            for (String key : inactivated)
                altSet.getByKey(key).inactivate();
            // Compares through Alt.equals, which means by key.
            assertEquals(altSet.getByKey(expectedKey), getBySecondaryIdx(altSet, secKey));
        }
    }

    /**
     * Test whether getByName finds the first active alternative.
     */
    public void testByName() throws Exception {
        // Inactivations accumulate: alt3, then alt1, then alt2. By the last step every "name"
        // alternative is inactive.
        AltSetSecIdxTester test = new AltSetSecIdxTester() {
            AltSet createTestAltSet()
            {
                AltSet altSet = new AltSet("testAltSet");
                altSet.define("alt1", "name");
                // alt2 has an id but is still indexed by its name.
                altSet.define("alt2", "name", "id2");
                altSet.define("alt3", "name");
                altSet.define("alt4", "name2");
                return altSet;
            }
            Alt getBySecondaryIdx(AltSet altSet, String secKey)
            {
                return altSet.getByName(secKey);
            }
        };

        // All alternatives active
        test.assertMatches("name", "alt1");

        // Skipping inactive alternatives
        test.addInactive("alt3").assertMatches("name", "alt1");

        // Skipping non-consecutive inactive alternatives
        test.addInactive("alt1").assertMatches("name", "alt2");

        // All inactive: returning the first alternative
        test.addInactive("alt2").assertMatches("name", "alt1");
    }

    /**
     * Test whether getByIdentifier finds the first active alternative.
     */
    public void testByIdentifier() throws Exception {
        // Inactivations accumulate: alt2, then alt1, then alt3. This leaves alt1 to alt3, all
        // sharing "id", inactive at the end.
        AltSetSecIdxTester test = new AltSetSecIdxTester() {
            AltSet createTestAltSet()
            {
                AltSet altSet = new AltSet("testAltSet");
                altSet.define("alt1", "name1", "id");
                altSet.define("alt2", "name2", "id");
                altSet.define("alt3", "name3", "id");
                // alt4 and alt5 have other ids, so they are never candidates for "id".
                altSet.define("alt4", "name4", "id2");
                altSet.define("alt5", "name5");
                return altSet;
            }
            Alt getBySecondaryIdx(AltSet altSet, String secKey)
            {
                return altSet.getByIdentifier(secKey);
            }
        };

        // All alternatives active
        test.assertMatches("id", "alt1");

        // An inactive alternative later in the series doesn't change the result
        test.addInactive("alt2").assertMatches("id", "alt1");

        // 1 being inactive, pick the next lowest keyed active alternative
        test.addInactive("alt1").assertMatches("id", "alt3");

        // Inactivating the alternative picked above, the alt1 should work again
        test.addInactive("alt3").assertMatches("id", "alt1");
    }

}
