package wellavik.pub.ctx;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;

import wellavik.pub.cond.Condition;

/**
 * <p>Base implementation that accepts everything. Subclass and override to
 * get what you want</p> 
 */
public class BallotListenerBase implements BallotListener {
  /**
   * Optional; when absent the listener is active for every context.
   */
  @XOptional
  @XAttr
  private Condition activeCondition;

  /**
   * Used when building from XML; leaves activeCondition null.
   */
  @XConstructor
  protected BallotListenerBase() { }

  /**
   * @param activeCondition if non-null then a condition that has to be true to be active
   */
  protected BallotListenerBase(Condition activeCondition) {
    this.activeCondition = activeCondition;
  }

  @Override
  public boolean onFinishing(InputContext ic) { return true; }

  @Override
  public boolean onValidating(InputContext ic) { return true; }

  @Override
  public void onPreRender(InputContext ic) { }

  @Override
  public boolean isActive(InputContext ic) {
    // A null condition means always active; otherwise the condition decides on each call.
    if (activeCondition == null || activeCondition.trueFor(ic)) return true;
    return false;
  }
}
