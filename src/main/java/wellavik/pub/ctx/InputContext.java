package wellavik.pub.ctx;

import wellavik.pub.spec.WellavikText;

/**
 * InputContext is shared by the flow and scripts.
 */
public interface InputContext extends ContextWithArgs, InputData {
  /**
   * Resolves trans through the ballot's spec, then translates it for this context.
   */
  public String getTranslationFor(WellavikText trans);
  public InputLifeCycleHandler getLifeCycleHandler();
}
