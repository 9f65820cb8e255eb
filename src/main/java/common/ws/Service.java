package common.ws;

import common.xml.XContext;

import java.util.concurrent.Executor;

import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

/**
 * One WS service; the implementation(s) runs on the server side and is invoked
 * via the ServiceServlet.
 * 
 */
public interface Service<Q, A, Z extends Exception> {
  ServiceDef<? extends Q, A, Z> getDefinition();

  /**
   * TemporaryFailure and PermanentlyBroken reach the client as failures, as does Z, the service's
   * declared exception.
   */
  A execute(Q q) throws TemporaryFailure, PermanentlyBroken, Z;

  XContext getContext();

  /** @return null to run the service in the servlet thread as usual */
  Executor getThreadWrapper();

}
