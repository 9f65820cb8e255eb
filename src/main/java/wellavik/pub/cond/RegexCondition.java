/*
 * Compiles the pattern once at construction and leaves matching to the context's matchesRegex. It
 * renders as MATCHES('…') text, gives null for VXML, visits no fields and refuses JavaScript
 * output.
 */
package wellavik.pub.cond;

import common.xml.XContext;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;

/** A test that the context matches a given case-insensitive pattern.
 */

public class RegexCondition extends Condition
{ private final Pattern pattern;


  /**
   * An invalid regex fails here with PatternSyntaxException, at construction rather than at
   * evaluation.
   */
  public RegexCondition(String regex)
  { pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
  }


  @Override
  public boolean trueFor(Context ctx)
  {
    return ctx.matchesRegex(pattern);
  }

  @Override
  public String toVXMLString()
  {
    return null;
  }

  @Override
  public String toString(XContext ctx) throws SAXException
  {
    if (pattern==null) return null;
    return ConditionParser.TT.MATCHES.name()+"('"+pattern.pattern()+"')";
  }

  @Override
  public void accept(SCVisitor scv) {}

  @Override
  public void emitJS(JsBuilder jb)
  { throw new AbstractMethodError();
  }
  
  
}
