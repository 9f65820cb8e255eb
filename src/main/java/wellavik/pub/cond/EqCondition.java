/*
 * Tests whether a field's value in a context equals a fixed value, with a null value meaning the
 * field is missing. The same comparison is evaluated directly, written out as text (plain or
 * negated), rendered as a script expression and reported as its single matching value.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;

public class EqCondition<X> extends SimpleCondition<X> implements Condition.NotStringable,ISetCondition<X>
{ X rhs;

  public EqCondition(Field<X> lhs, X rhs)
  { super(lhs);
    this.rhs = rhs;
  }

  @Override public String toVXMLString()
  { return "application."+lhs+(rhs==null ? "==null" : "=='"+StringEscapeUtils.escapeJavaScript(rhs.toString())+"'");
  }

  @Override public boolean trueFor(Context ctx)
  { X a = lhs.valueIn(ctx);
    // With a null value, this is true only when the field is also null; otherwise equals is called
    // on the fixed value, so a null field yields false.
    return rhs==null ? (a==null) : rhs.equals(a);
  }
  @Override public String toString(XContext ctx) throws SAXException 
  { return ctx.getKey(lhs,Field.class)+(rhs==null ? " missing" : " = " + ConditionParser.quoteString(lhs.unparseValue(rhs)));  
  }

  @Override public String toNotString(XContext ctx) throws SAXException 
  { return ctx.getKey(lhs,Field.class)+(rhs==null ? " present" : " != " + ConditionParser.quoteString(lhs.unparseValue(rhs)));  
  }

  @Override public void emitJS(JsBuilder jb)
  { jb.emit("(").emitGetter(lhs).emit("==").emitString(rhs).emit(")");
  }
  
  public Collection<X> getMatchingValues()
  { return Collections.singleton(rhs);
  }

}
