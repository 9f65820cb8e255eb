/*
 * Reorders a list in a fixed way per ballot. Items that report shuffling disabled keep their
 * original index, and the rest are permuted by a Random seeded from the ballot id, so one ballot
 * always gets the same order. shuffleIfNeeded is the entry point and returns the list unchanged
 * when there is no shuffler. The nested JUnit class pins the exact orders this yields.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import tiny.Empty;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

import wellavik.pub.ctx.Context;
import wellavik.pub.feed.Ballot;

@XType("mangler")
public class Shuffler
{
    public interface Attachable
    {
        void setShuffler(Shuffler shuffler);
    }

    public interface Shufflable
    {
        boolean isShuffleEnabled();
    }

    /**
     * @deprecated see 'doNotShuffle' on {@link Piece}
     *
     */
    @Deprecated
    @XOptional
    @XAttr("keep")
    private int keep;

    /**
     * @deprecated assumed true for now
     */
    @Deprecated
    @XOptional
    @XAttr("shuffle")
    private boolean shuffle = true;

    /**
     * Builds a new list, and the shown code never reorders rows itself. Fixed items are put back
     * in ascending index order, so each lands at its original index. For example, [0F, 1, 2F, 3]
     * shuffles [1, 3], then inserts 0F at 0 and 2F at 2.
     */
    private <X extends Shufflable> List<X> shuffle(List<X> rows, Context ctx)
    {
        List<Integer> fixedIdx = Empty.list();
        List<X> fixed = Empty.list();
        List<X> toShuffle = Empty.list();
        for (int i = 0; i < rows.size(); i++)
        {
            X x = rows.get(i);
            if (!x.isShuffleEnabled())
            {
                fixed.add(x);
                fixedIdx.add(i);
            }
            else
            {
                toShuffle.add(x);
            }
        }

        shuffleForSeed(toShuffle, seedFor(ctx));
        List<X> result = Empty.linkedList(toShuffle);
        // inefficient
        for (int i = 0; i < fixed.size(); i++)
        {
            result.add(fixedIdx.get(i), fixed.get(i));
        }
        return result;
    }

    private void shuffleForSeed(List<?> items, long seed)
    {

        // Collections.shuffle's result depends on the input order, so this reversal is part of the
        // permutation. Removing it would change every existing order and the test expectations.
        Collections.reverse(items);
        Collections.shuffle(items, new Random(seed));
    }

    /**
     * Walks the ballot id from its last character to its first, multiplying by 65 and then XOR-ing
     * each char, since * binds tighter than ^. For example, "ab" gives 0*65^98=98, then
     * 98*65^97=6370^97=6275. Long ids overflow and wrap silently.
     */
    private static long seedFor(Context ctx)
    {
        String ballotId = Context.BALLOT_ID.valueIn(ctx);

        long seed = 0;
        for (int i = ballotId.length(); i > 0; --i)
        {
            seed = seed * 65 ^ ballotId.charAt(i - 1);
        }
        return seed;
    }

    /**
     * A null shuffler means no shuffling was configured, so the same list instance comes back.
     */
    public static <X extends Shufflable> List<X> shuffleIfNeeded(Shuffler shuffler, List<X> rows, Context ctx)
    {
        return shuffler == null ? rows : shuffler.shuffle(rows, ctx);
    }

    /**
     * Runs one ballot through three mixes of fixed and shuffleable items. The expected strings tie
     * the output to the seed formula and the reverse-then-shuffle order.
     */
    public static class ShufflerTest
    {
        private final Ballot ballot = new Ballot("test", null);

        @Test
        public void testFixed()
        {
            List<IntShufflable> seq = createTestSequence(6);

            for (IntShufflable el : seq)
            {
                if (el.intField % 2 == 0)
                {
                    el.shuffleEnabled = false;
                }
            }
            // The even values are fixed, so 0, 2 and 4 must stay at indices 0, 2 and 4.
            verifyShuffle("[0F, 5, 2F, 1, 4F, 3]", seq);

            for (IntShufflable el : seq)
            {
                el.shuffleEnabled = false;
            }
            // With everything fixed, the order must come back unchanged.
            verifyShuffle("[0F, 1F, 2F, 3F, 4F, 5F]", seq);

            for (IntShufflable el : seq)
            {
                el.shuffleEnabled = true;
            }
            verifyShuffle("[4, 2, 0, 5, 3, 1]", seq);

        }

        private void verifyShuffle(String expected, List<IntShufflable> seq)
        {
            Assert.assertEquals(expected, new Shuffler().shuffle(seq, ballot).toString());
        }

        private List<IntShufflable> createTestSequence(int max)
        {
            List<IntShufflable> result = Empty.list();
            for (int i = 0; i < max; ++i)
            {
                result.add(new IntShufflable(i));
            }
            return result;
        }

        private static class IntShufflable implements Shufflable
        {
            private final Integer intField;
            private boolean shuffleEnabled = true;

            private IntShufflable(Integer intField)
            {
                this.intField = intField;
            }

            @Override
            public boolean isShuffleEnabled()
            {
                return shuffleEnabled;
            }

            @Override
            public String toString()
            {
                // An "F" suffix marks fixed items, so the expected strings show both order and
                // fixedness.
                return Integer.toString(intField) + (shuffleEnabled ? "" : "F");
            }
        }
    }

}
