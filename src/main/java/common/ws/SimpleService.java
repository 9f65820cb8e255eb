package common.ws;

/**
 * A trivial class for web services that cannot fail in an exciting way.
 */
public abstract class SimpleService<Q> extends ServiceBase<Q, SimpleResult, ServiceDef.NoException> {

  /**
   * Pins the response to SimpleResult and the declared exception to NoException.
   */
  public SimpleService(ServiceDef<? extends Q, SimpleResult, ServiceDef.NoException> service) {
    super(service);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ": " + serviceDef.getKey();
  }
}
