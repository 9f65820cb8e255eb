/*
 * Tests a field's value from a context against a fixed constant using a condition operator, and
 * renders the same test as VoiceXML expression text, as parseable text and as JavaScript. A null
 * constant turns every form into a check that the field has no value.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;

/** A field compared against a constant value. */
public class CompareCondition<X extends Comparable<? super X>> extends SimpleCondition<X> {

   private final X rhs;
   private final ConditionOp cop;

   public CompareCondition(Field<X> lhs, X rhs, ConditionOp cop) {
      super(lhs);
      this.rhs = rhs;
      this.cop = cop;
   }

   @Override
   public String toVXMLString() {
      // A null constant ignores the operator; otherwise the constant is JavaScript-escaped and
      // single-quoted.
      return "application." + lhs + (rhs == null ? "==null" : cop.toMathOp() + "'" + StringEscapeUtils.escapeJavaScript(rhs.toString()) + "'");
   }

   @Override
   public boolean trueFor(Context ctx) {
      Comparable value = lhs.valueIn(ctx);

      // A missing field value matches only a null constant and never satisfies a comparison.
      if (rhs == null) {
         return value == null;
      }
      return value == null ? false : cop.compare(value, rhs);
   }

   @Override
   public String toString(XContext ctx) throws SAXException {
      // The field is named by its context key, and a null constant prints as "missing".
      return ctx.getKey(lhs, Field.class)
            + (rhs == null ? " missing"
                           : " " + cop.toMathOp() + " " + ConditionParser.quoteString(lhs.unparseValue(rhs)));
   }

   @Override
   public void emitJS(Condition.JsBuilder jb) {
      // The parentheses keep the comparison intact inside a larger boolean expression.
      jb.emit("(").emitGetter(lhs).emit(cop.toJsOp()).emitString(rhs).emit(")");
   }

   public Comparable getRHS() {
      return rhs;
   }

   public ConditionOp getConditionOp() {
      return cop;
   }
}
