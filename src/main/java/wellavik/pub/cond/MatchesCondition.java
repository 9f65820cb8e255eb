/*
 * Builds pattern-match conditions through the factory on, which picks an anonymous subclass by
 * field type. String fields are searched with a case-insensitive regular expression, and int-list
 * fields match when they share any element with the given list. The factory sets lhs and rhs after
 * constructing the subclass, so only conditions built through on are complete. trueFor reads the
 * field from the context and hands it to match.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.IntListField;
import wellavik.pub.spec.StringField;

public abstract class MatchesCondition<X> extends Condition
{
	Field<X> lhs;
	X rhs;

	abstract boolean match(X lhs,X rhs);

	public static <X> MatchesCondition<X> on(Field<X> f, final X rhs)
			{
		MatchesCondition<X> that;
		if (f instanceof StringField)
		{
			that = (MatchesCondition<X>) new MatchesCondition<String>()
			{
				@Override
				boolean match(String lhs, String rhs)
				{
					// The pattern is compiled on every call and searched with find, so it may
					// match anywhere in the value; a null field value never matches.
					if (lhs!=null && Pattern.compile(rhs, Pattern.CASE_INSENSITIVE).matcher(lhs).find()) return true; else return false;
				}
				@Override public void emitJS(JsBuilder jb)
				{
					jb.emitGetter(this.lhs).emit(".matches(").emitString(this.rhs).emit(")");
				}
			};
		}
		else if (f instanceof IntListField)
		{
			that = (MatchesCondition<X>) new MatchesCondition<List<Integer>>()
			{
				@Override
				boolean match(List<Integer> lhs, List<Integer> rhs)
				{
					if (lhs==null) return false;
					// Succeeds on the first shared integer: field [3,7] and rhs [5,7] match on 7.
					for (Integer i:rhs)
						if (lhs.contains(i)) return true;
					return false;
				}

				@Override public void emitJS(JsBuilder jb) { throw new AbstractMethodError(); }
			};
		}
		else throw new RuntimeException("No ~ (matcher) implementation for this type of field: " + f);
		// The field and value are set only after the type check, since the anonymous subclasses
		// are built without them.
		that.lhs = f;
		that.rhs = rhs;
		return that;
	}

	@Override
	public void accept(SCVisitor scv)
	{ scv.visitField(lhs);
	}


	@Override public String toString(XContext ctx) throws SAXException
	{ return String.format("(%s ~ %s)", 
			ctx.getKey(lhs,Field.class), 
			ConditionParser.quoteString(lhs.unparseValue(rhs)));
	}

	@Override
	public String toVXMLString()
	{ throw new AbstractMethodError("Missing");
	}

	@Override
	public boolean trueFor(Context ctx)
	{
		X x = lhs.valueIn(ctx);
		return match(x, rhs);

	}

}
