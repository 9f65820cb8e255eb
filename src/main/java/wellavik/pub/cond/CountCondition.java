/*
 * Counts how many child conditions hold for a context and compares that count with a fixed number
 * through a ConditionOp, so one node can express rules such as "at least 2 of {a, b, c}". The same
 * children are rendered three ways. Parser text is built through joinBy. VXML and JavaScript are
 * each built by joining the children with + and appending the operator's math or JS form with the
 * number. Visitors pass straight through to each child, and the node adds no field of its own.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;

public class CountCondition extends Condition
{ final ConditionOp operator;
  final int compareTo;
  final Condition[] children;
  
  public CountCondition(ConditionOp op, int comp, Condition... child)
  { operator = op;
    compareTo = comp;
    // Children are copied into a new array, so later changes to the caller's varargs array do not
    // reach this condition; the assert rejects null children only when assertions are enabled.
    children = new Condition[child.length];
    for (int i=0;i<child.length;i++)
    { children[i] = child[i];
      assert children[i]!=null;
    }
  }
  
  public List<Condition> parts()
  { return Arrays.asList(children);
  }
  
  @Override public String toString(XContext ctx) throws SAXException 
  { StringBuilder r = new StringBuilder();
    r.append(operator.toString().toLowerCase());
    r.append(" "+compareTo+" of {");
    r.append(joinBy(", ",ctx));
    r.append("}");
    return r.toString();
  }

  @Override public String toVXMLString()
  { StringBuilder r = new StringBuilder();
    r.append("((");
    for (int i=0;i<children.length;i++)
    { if (i>0) r.append("+");
      r.append(children[i].toVXMLString());
    }
    r.append(")" + operator.toMathOp() + compareTo + ")");
    return r.toString();
  }

  @Override public boolean trueFor(Context ctx)
  { int n=0;
    for (Condition sc : children) 
    { if (sc.trueFor(ctx)) n++;
    }
    // With three children of which two hold, n is 2 and the result is operator.compare(2,
    // compareTo).
    return operator.compare(n,compareTo);
  }

  public String joinBy(String separator, XContext ctx) throws SAXException
  { assert children.length>0;
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (Condition sc : children)
    { if (i++ > 0) sb.append(separator);
      sb.append(sc.toString(ctx));
    }
    return sb.toString();
  }
  
  @Override
  public void accept(SCVisitor scv)
  { for (Condition child : children)
    { child.accept(scv);
    }
  }
  
  public void emitJS(JsBuilder jb)
  { jb.emit("( (");
    for (int i=0;i<children.length;i++)
    { if (i>0) jb.emit("+");
      jb.emit(children[i]);
    }
    jb.emit(")").emit(operator.toJsOp()).emit(Integer.toString(compareTo)).emit(")");

  }
  
  /**
   * Like parts, this returns a fixed-size list backed by the children array, not a separate copy.
   */
  public Collection<Condition> getChildren()
  { return Arrays.asList(children);
  }

}
