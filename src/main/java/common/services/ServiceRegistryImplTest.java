/*
 * Checks that pausing the registry before start holds back both the task queued by start and one
 * submitted later, and that resume then lets both run.
 */
package common.services;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class ServiceRegistryImplTest extends TestCase {
  /**
   * Each run releases one permit, so counting permits counts runs.
   */
  private static class TestService extends AbstractScheduledService implements Runnable {
    private final Semaphore semaphore;
    private TestService(ServiceRegistry serviceRegistry, Semaphore semaphore) {
      super(serviceRegistry, "ExpressTestService");
      this.semaphore = semaphore;
    }

    @Override
    protected void registerInitialTasks(ScheduledExecutorServiceFacade executor) throws Exception {
      executor.submit((Runnable) this);
    }

    @Override
    public void run() {
      semaphore.release();
    }
  }

  public void testServiceRegistry() throws Exception {
    ServiceRegistryImpl registry = new ServiceRegistryImpl();
    try {
      Semaphore semaphore = new Semaphore(0);
      TestService service = new TestService(registry, semaphore);

      // Pausing before start works because the executor thread exists from construction. The
      // blocking task is queued first, so every later task waits behind it.
      registry.pause(50, TimeUnit.MILLISECONDS);
      registry.start();

      // start queued run() behind the blocking task, so no permit shows up within 50 ms.
      assertNotAcquire(semaphore);

      service.executeInServiceThread(service);
      assertNotAcquire(semaphore);

      registry.resume();

      // Two permits: one from the run queued by start, one from executeInServiceThread.
      assertAcquire(semaphore);
      assertAcquire(semaphore);
    } finally {
      // The registry's stop calls each service's stop, which resumes and then shuts down the
      // executor.
      registry.stop();
    }
  }

  private void assertNotAcquire(Semaphore semaphore) throws Exception {
    assertFalse("Should not have acquired permit", semaphore.tryAcquire(50, TimeUnit.MILLISECONDS));
  }

  private void assertAcquire(Semaphore semaphore) throws Exception {
    assertTrue("Should have acquired permit", semaphore.tryAcquire(50, TimeUnit.MILLISECONDS));
  }
}
