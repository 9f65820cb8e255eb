/*
 * Tests that a string field holds an integer within an inclusive range. The value is trimmed and
 * parsed, and a missing value or anything that is not a plain integer fails. It renders as "in
 * [min .. max]" text and as a checkRange JavaScript call.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.StringField;

public class RangeCondition extends SimpleCondition<String>
{
  int min;
  int max;

  public RangeCondition(StringField sf, int mn, int mx)
  { super(sf);
    min = mn;
    max = mx;
  }

  @Override
  public boolean trueFor(Context ctx)
  { String a = lhs.valueIn(ctx);
    return checkString(a);
  }
  
  public boolean checkString(String a)
  { if (a==null)
      return false;
    try
    { int i = Integer.parseInt(a.trim());
      if (i >= min && i <= max)
        return true;
      return false;
    }
    catch (NumberFormatException nfe)
    { return false;
    }
  }

  @Override
  public String toString(XContext ctx) throws SAXException
  { return String.format("%s in [%d .. %d]", 
                         ctx.getKey(lhs, Field.class), min, max);
  }

  @Override
  public String toVXMLString()
  { throw new AbstractMethodError();
  }

  @Override
  public void emitJS(JsBuilder jb)
  {
    jb.emit("checkRange(").
       emitGetter(lhs).
       emit(","+min+","+max+")");
  }

}
