/*
 * Exposes a common.ws.Service through a ServiceServlet for as long as this service runs: start
 * registers it under this RpcService and stop unregisters it. The name comes from the exposed
 * service's definition key.
 */
package common.services;

import common.ws.ServiceServlet;

public class RpcService extends ServiceAdapter {

  private final ServiceServlet xmlRpcServlet;
  private final common.ws.Service<?,?,?> service;

  public RpcService(ServiceServlet serviceServlet, common.ws.Service<?, ?, ?> exposableService) {
    super(exposableService.getDefinition().getKey());
    xmlRpcServlet = serviceServlet;
    service = exposableService;
  }

  @Override
  public void start() {
    xmlRpcServlet.register(this, service);
  }

  @Override
  public void stop() {
    xmlRpcServlet.unregister(this);
  }

}
