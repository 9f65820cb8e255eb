package wellavik.pub.cond;

import common.xml.XContext;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.Field;

/**
 * Condition that returns true if the requested field, with the prefix prepended, matches the survey
 * code of some Ballot in the storeHack. The storeHack is set through the static method
 * {@link #setStoreHack}.
 */
public class SurveyCodeCondition extends Condition {
  /**
   * Static, so one store is shared by every instance. If it was never set, trueFor returns false,
   * since the exception is caught.
   */
  private static Space<Ballot> storeHack;

  public static void setStoreHack(Space<Ballot> store) {
    storeHack = store;
  }

  private final String prefix;
  private final Field<?> field;

  public SurveyCodeCondition(String prefix, Field<?> field) {
    this.prefix = prefix;
    this.field = field;
  }

  @Override
  public boolean trueFor(Context ctx) {
    Object value = field.valueIn(ctx);
    // Non-string values, including null, never match.
    if (!(value instanceof String)) return false;
    String surveyCode = prefix + value;
    try {
      // Only whether the lookup succeeds matters; any exception, not just a missing key, counts as
      // no match.
      storeHack.getByKey(surveyCode);
    } catch (Exception e) {
      return false; // Not found so no such survey code
    }
    return true;
  }

  @Override
  public String toVXMLString() {
    return null; // Not supported
  }

  @Override
  public String toString(XContext ctx) throws SAXException {
    return ctx.getKey(field, Field.class) + " " + ConditionParser.TT.IS_A_VALID_SURVEY_CODE.name() + " ['" + prefix + "']";
  }

  /**
   * Always throws AbstractMethodError, an Error that catch (Exception) blocks do not catch.
   */
  @Override
  public void emitJS(JsBuilder jb) {
    // No JS implementation
    throw new AbstractMethodError();
  }

  @Override
  public void accept(SCVisitor scv) {
    scv.visitField(field);
  }
}
