/*
 * Holds a free-text query term that round-trips only as "text …" parser text. It never matches in
 * trueFor, visits no fields, and cannot be emitted as JavaScript or VXML.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;

public class LuceneCondition extends Condition
{ public final String text;

  public LuceneCondition(String text)
  { this.text = text;
  }


  @Override
  public void accept(SCVisitor scv)
  { 
  }

  @Override public void emitJS(JsBuilder jb)
  { throw new AbstractMethodError();
  }
  
  @Override public String toString(XContext ctx) throws SAXException
  { return ConditionParser.TT.TEXT.name().toLowerCase()+" "+ConditionParser.quoteString(text);  
  }

  @Override public String toVXMLString()
  { throw new AbstractMethodError();  
  }

  @Override public boolean trueFor(Context ctx)
  { return false;
  }

}
