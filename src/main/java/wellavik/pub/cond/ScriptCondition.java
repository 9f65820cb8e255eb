package wellavik.pub.cond;

import common.xml.XContext;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;

/** Runs a script to determine the truth of a condition; only an explicit false result counts as false.
  */

public class ScriptCondition extends Condition
{ private final String script;


  public ScriptCondition(String script)
  { this.script = script;
  }


  @Override
  public boolean trueFor(Context ctx)
  {
    Object v = ctx.runScript(script);
    // A null or non-Boolean result counts as true.
    return !Boolean.FALSE.equals(v);
  }

  @Override
  public String toVXMLString()
  {
    // No VXML form; returns null instead of throwing.
    return null;
  }

  @Override
  public String toString(XContext ctx) throws SAXException
  {
    return ValidationScript.getConditionString(script);
  }

  /**
   * Fields the script reads are not reported to visitors.
   */
  @Override
  public void accept(SCVisitor scv) {}

  @Override
  public void emitJS(JsBuilder jb)
  { throw new AbstractMethodError();
  }
  
}
