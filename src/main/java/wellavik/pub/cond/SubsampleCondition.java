/*
 * Picks, per ballot, num of the child conditions that hold, and is true when child pos is among
 * those picked. A Random seeded from the ballot id's hash drives the choice, so each ballot always
 * gets the same answer. Conditions that differ only in pos draw the same sequence and so agree on
 * the selection.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import java.util.List;
import java.util.Random;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;

public class SubsampleCondition extends Condition
{ private final int pos;
  private final int num;
  private final List<Condition> children;
  
  public SubsampleCondition(int i, int number, List<Condition> conds)
  { pos = i; num = number;
    children = conds;
  }

  @Override
  public void accept(SCVisitor scv)
  { scv.visitField(Context.BALLOT_ID);
    for (Condition c : children)
    { c.accept(scv);
    }
  }

  @Override public void emitJS(JsBuilder jb)
  { throw new RuntimeException("Can't");
  }
  
  @Override
  public String toString(XContext ctx) throws SAXException
  { StringBuilder sb = new StringBuilder("subsample "+pos+" in "+num);
    String sep = " of {";
    for (Condition c : children)
    { sb.append(sep).append(c.toString(ctx));
      sep = ", ";
    }
    return sb.append("}").toString();
  }

  @Override
  public String toVXMLString()
  { throw new RuntimeException("Can't");
  }

  @Override
  public boolean trueFor(Context ctx)
  { // deterministic per ballot, so the same ballot always gets the same subsample
    Random r = new Random(Context.BALLOT_ID.valueIn(ctx).hashCode());
    // The first draw is discarded; later draws still depend only on the seed.
    r.nextInt();

    boolean[] poss = new boolean[children.size()];
    int nposs = 0;
    for (int i=0;i<children.size();i++)
    { poss[i] = children.get(i).trueFor(ctx);
      if (poss[i]) nposs++;
    }

    // pos must be a valid child index; a child that is false is never picked.
    if (!poss[pos]) return false;
    // When no more children hold than there are slots, every true child is picked.
    if (num >= nposs) return true;
    
    boolean choose = false;
    int nn = num;
    // Visits true children in order and picks each with probability nn/nposs. With 3 true children
    // and num 1, the first is picked with chance 1/3, else the second with 1/2, else the third
    // with 1/1, so exactly num are picked.
    for (int i=0; i<=pos; i++)
    { if (poss[i])
      { // select with probability (slots left) / (candidates left)
        choose = r.nextInt(nposs)<nn;
        if (choose) nn--;
        nposs--;
      }
    }
    
    // choose holds the decision for the last true child visited, which is pos because poss[pos] is
    // true.
    return choose;
  }
  
}
