/*
 * Tests whether a field's value belongs to a given collection. It renders as "in {…}" or "not in
 * {…}" text and as an _inSet call in JavaScript, and exposes the same collection through
 * getMatchingValues.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import java.util.Collection;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;

public class InSetCondition<X> extends SimpleCondition<X> implements Condition.NotStringable,ISetCondition<X>
{
  Collection<X> rhs;

  public InSetCondition(Field<X> lhs, Collection<X> rhs)
  { super(lhs);
    // The collection is kept by reference, so later changes to it change what this condition
    // accepts and what it renders.
    this.rhs = rhs;
  }

  @Override public String toVXMLString()
  { throw new AbstractMethodError();
  }

  @Override public boolean trueFor(Context ctx)
  { X a = lhs.valueIn(ctx);
    return rhs.contains(a);
  }

  @Override public String toString(XContext ctx) throws SAXException
  { return toString(ctx,"in");
  }

  @Override public String toNotString(XContext ctx) throws SAXException
  { return toString(ctx,"not in");
  }

  private String toString(XContext ctx, String op) throws SAXException
  { StringBuilder sb = (new StringBuilder(ctx.getKey(lhs,Field.class)).append(" ").append(op).append(" {"));
    // n counts the values already printed, so the separator goes before each value except the
    // first; an empty collection yields "{}".
    int n=0;
    for (X x:rhs)
    { if (n++>0) sb.append(", "); sb.append(ConditionParser.quoteString(lhs.unparseValue(x)));
    }
    return sb.append("}").toString();
  }

  @Override public void emitJS(JsBuilder jb)
  { jb.emit("_inSet(").emitGetter(lhs);
    // Each value becomes one more argument after the getter; two values a and b give
    // _inSet(getter,a,b).
    for (X x:rhs) { jb.emit(",");  jb.emitString(x); }
    jb.emit(")");
  }

  public Collection<X> getMatchingValues()
  { return rhs;
  }
}
