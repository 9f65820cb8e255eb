package common.services;

import java.util.concurrent.TimeoutException;

/**
 * ServiceRegistryImpl starts services in registration order and stops them in reverse order.
 */
public interface Service {
  /** Starts the service. */
  void start() throws Exception;

  /**
   * Stops the service.
   *
   * @throws TimeoutException if the service failed to shutdown within the deadline
   */
  void stop() throws InterruptedException, TimeoutException;

  String getName();
}
