/*
 * Default Service skeleton that holds the definition: services get the empty XML context, run on
 * the servlet thread because no executor is given, and print as their definition key.
 */
package common.ws;

import common.xml.XContext;

import java.util.concurrent.Executor;

public abstract class ServiceBase<Q, A, Z extends Exception> implements
    Service<Q, A, Z> {

  protected final ServiceDef<? extends Q, A, Z> serviceDef;

  public ServiceBase(ServiceDef<? extends Q, A, Z> serviceDef) {
    this.serviceDef = serviceDef;
  }

  @Override
  public ServiceDef<? extends Q, A, Z> getDefinition() {
    return serviceDef;
  }

  @Override
  public XContext getContext() {
    return XContext.EMPTY;
  }

  @Override
  public Executor getThreadWrapper() {
    return null;
  }

  @Override
  public String toString() {
    return serviceDef.getKey();
  }
}
