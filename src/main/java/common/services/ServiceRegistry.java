/*
 * Takes services to be managed; AbstractScheduledService calls registerService from its own
 * constructor.
 */
package common.services;

public interface ServiceRegistry {
  void registerService(Service service);
}
