/*
 * Tests SubsampleCondition with lists of n conditions (n from 0 to 4), where nt of them are TRUE
 * and the rest FALSE, in shuffled order. For each position p it builds SubsampleCondition(p, 2, c)
 * and counts how many of N ballots satisfy it. A FALSE entry at p must give zero hits. A TRUE
 * entry must land within err of the expected count.
 */
package wellavik.pub.cond;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import wellavik.pub.ctx.Context;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;

import tiny.Empty;

public class SubsampleConditionTest {
  final int N = 250;  // try this many numbers and see whether we get the right number
  final int err = 50;  // consider ok if it is within acceptable error

  @Test
  public void testSampler() {
    for (int n=0; n<5; n++) {
      for (int nt=0; nt<=n; nt++) {
        List<Condition> c = Empty.list();
        for (int i=0; i<n; i++) c.add(i<nt ? Condition.TRUE : Condition.FALSE);
        Collections.shuffle(c);
        for (int p=0; p<n; p++) {
          boolean condTrue = c.get(p) == Condition.TRUE;
          Condition cond = new SubsampleCondition(p, 2, c);
          int num = 0;
          for (int b=0; b<N; b++) if (cond.trueFor(ballot(b))) num++;
          // Expected hits for a TRUE entry: all N when nt is 2 or less, otherwise N*2/nt, e.g.
          // nt=4 gives 250*2/4 = 125 and nt=3 gives 166.
          int shouldBe = condTrue ? (nt > 2 ? N*2/nt : N) : 0;
          System.out.println(nt + " true; " + p + "/" + n + ": " + c.get(p) + " " + num + "  should be ~ " + shouldBe);
          if (condTrue) Assert.assertTrue(Math.abs(num - shouldBe) <= err);
          else Assert.assertEquals(0, num);
        }
        System.out.println();
      }
    }
  }

  private SurveySpec ss = new SurveySpec();

  /**
   * Each ballot is keyed by the decimal string of its index and shares one SurveySpec.
   */
  private Context ballot(int n) {
    return new Ballot("" + n,ss);
  }
}
