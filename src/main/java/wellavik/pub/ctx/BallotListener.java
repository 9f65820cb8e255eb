package wellavik.pub.ctx;

/**
 * Hooks into a ballot's page flow; every hook receives the current InputContext.
 */
public interface BallotListener {
  /** @return true if this listener allows the survey to finish. */
  boolean onFinishing(InputContext ctx);

  /** @return true if the page input is valid */
  boolean onValidating(InputContext ctx);

  /** Called before the page is rendered */
  void onPreRender(InputContext ctx);

  /** @return true if this listener is active */
  boolean isActive(InputContext ctx);
}
