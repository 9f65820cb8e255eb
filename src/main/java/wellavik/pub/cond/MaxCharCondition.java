/*
 * Tests that a string field has at most a given number of characters, with a missing value
 * failing. The same limit is rendered as a regular expression in parser text and as a checkLength
 * call in JavaScript.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.StringField;

public class MaxCharCondition extends SimpleCondition<String>
{
	private int max;
	
	public MaxCharCondition(StringField sf, int mx)
	{
		super(sf);
		max = mx;
	}
	
	@Override
	public boolean trueFor(Context ctx)
	{
	    String a = lhs.valueIn(ctx);
	    // Null fails instead of counting as length zero; a max of 0 accepts only the empty string.
	    if (a==null) return false;
	    if (a.length()<=max) return true;
	    return false;
	}

	@Override
	public String toString(XContext ctx) throws SAXException
	{
		return String.format("(%s ~ '\\\\A(.|\\\\n|\\\\r|\\\\r\\\\n){0,%d}\\\\z')", 
				ctx.getKey(lhs, Field.class), max);
	}

	@Override
	public String toVXMLString()
	{ throw new AbstractMethodError();
	}

	@Override
	public void emitJS(JsBuilder jb)
	{
		jb.emit("checkLength(").
		   emitGetter(lhs).
		   emit(","+max+")");
	}

}
