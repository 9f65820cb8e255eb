/*
 * Round-trip test: the same fixed set of tagged values is encoded with the simple coder and then
 * with the bitpacking coder, decoded back into the cleared ViewState, and each value is checked
 * for equality. The strings are chosen to cover both the Huffman and UTF-8 paths, and the integers
 * include a negative and a large value.
 */
package common.typetagging;

import common.Huffman;
import common.IntIntMap;

import java.util.Map;

import junit.framework.TestCase;

import tiny.Empty;

public class ViewStateTest extends TestCase {
    /**
     * Every test tag id is this base plus a small offset, so all ids here lie just above one
     * million.
     */
    private static final int TAG_ID_BASE = 1000000;

    public void testViewStateCoder() throws Exception {
        Map<ScratchTag<?>, Object> testvals = getTestVals();
        // The simple coder runs first and the bitpacking coder second, over the same value map.
        doTheTest(true, testvals);
        doTheTest(false, testvals);
    }

    private void doTheTest(boolean useSimple, Map<ScratchTag<?>, Object> testvals) throws Exception {
        ViewState vs = new ViewState();
        vs.useSimpleEncoder(useSimple);

        for (Map.Entry<ScratchTag<?>, Object> me : testvals.entrySet()) {
            // Values go in through putFromExternal, the same path both decoders use to store
            // values.
            me.getKey().putFromExternal(vs, me.getValue());
        }

        String state = vs.getState();
        System.out.printf("State(%d): %s\n", state.length(), state);

        // Now try decoding it
        vs.clear();

        // The coder is chosen from the string itself, so the useSimpleEncoder setting above has no
        // effect here.
        vs.decodeState(state);

        for (Map.Entry<ScratchTag<?>, Object> me : testvals.entrySet()) {
            Object val = vs.getExternalForTag(me.getKey());
            assertEquals(me.getValue(), val);
        }
    }

    public static final ScratchTag<Integer> ITAG_1 = ScratchTag.itag(TAG_ID_BASE + 1);
    public static final ScratchTag<Integer> ITAG_2 = ScratchTag.itag(TAG_ID_BASE + 2);
    public static final ScratchTag<Integer> ITAG_3 = ScratchTag.itag(TAG_ID_BASE + 3);
    public static final ScratchTag<String> STAG_1 = ScratchTag.tag(String.class, TAG_ID_BASE + 20);
    public static final ScratchTag<String> STAG_2 = ScratchTag.tag(String.class, TAG_ID_BASE + 21);
    public static final ScratchTag<String> STAG_3 = ScratchTag.tag(String.class, TAG_ID_BASE + 22);
    public static final ScratchTag<String> STAG_4 = ScratchTag.tag(String.class, TAG_ID_BASE + 23);
    public static final ScratchTag<Boolean> BTAG_1 = ScratchTag.btag(TAG_ID_BASE + 30);
    public static final ScratchTag<IntIntMap> INTINT_MAP_TAG = ScratchTag.tag(IntIntMap.class, TAG_ID_BASE + 41);

    public static Map<ScratchTag<?>, Object> getTestVals() {
        Map<ScratchTag<?>, Object> testvals = Empty.hashMap();
        testvals.put(ITAG_1, 42);
        testvals.put(ITAG_2, -250);
        testvals.put(ITAG_3, 46436423);
        String huffmanEncodable = "I am the walrus .,!@-_*()";
        // These two assertions pin the test's premise: STAG_1's string must take the Huffman
        // branch and STAG_3's string the UTF-8 branch.
        assertTrue(Huffman.englishHuffman.canEncode(huffmanEncodable));
        assertFalse(Huffman.englishHuffman.canEncode("quote\"ba[=ng]!eq=t\\'ick'back`><&amp;\u2603 $etc  lf\n cr\r..".trim()));
        testvals.put(STAG_1, huffmanEncodable);
        testvals.put(STAG_2, "I am the walrus");
        testvals.put(STAG_3, "quote\"ba[=ng]!eq=t\\'ick'back`><&amp;\u2603 $etc  lf\n cr\r..".trim());
        // An empty string covers the zero-length case in both formats.
        testvals.put(STAG_4, "");
        testvals.put(BTAG_1, true);
        // A non-empty map, so the simple coder does not drop the entry.
        testvals.put(INTINT_MAP_TAG, IntIntMap.fromIntArray(new int[]{42, 56, 5252, 43252, 2543, 2422}));
        return testvals;
    }
}
