/*
 * Registers services in a ServiceRegistryImpl and checks what start and stop do around them. The
 * services from recording append "start" and "stop" lines to the shared events list and can throw
 * on either call, so the list shows the exact order the registry uses. A scheduled service whose
 * every cycle throws is asked for an immediate run twice, to show that one failed cycle does not
 * end the service.
 */
package common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tiny.Empty;

/** Scheduled services in the registry: immediate runs, failing starts and stops. */
public class ScheduledServicesTest {
	/**
	 * JUnit makes a fresh instance for each test, so every test starts with an empty list.
	 */
	private final List<String> events = Empty.list();

	/**
	 * Start follows registration order. The tests below show that stop runs in the reverse order.
	 */
	private ServiceAdapter recording(ServiceRegistry r, final String name, final boolean failStart, final boolean failStop) {
		ServiceAdapter s = new ServiceAdapter(name) {
			@Override
			public void start() throws Exception {
				events.add("start " + name);
				if (failStart) throw new Exception("no start");
			}

			@Override
			public void stop() {
				events.add("stop " + name);
				if (failStop) throw new IllegalStateException("no stop");
			}
		};
		r.registerService(s);
		return s;
	}

	@Test(timeout = 10000)
	public void immediateRunSurvivesAFailingCycle() throws Exception {
		ServiceRegistryImpl registry = new ServiceRegistryImpl();
		final Semaphore ran = new Semaphore(0);
		// Both config values are an hour in milliseconds, far beyond the 10 s test limit, so the
		// permits counted below come from the immediate-run requests.
		ScheduledServiceBase<ScheduledServiceConfig> svc = new ScheduledServiceBase<ScheduledServiceConfig>(registry, "batch",
				new ScheduledServiceConfig(TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(1))) {
			@Override
			protected void runOnce() throws Exception {
				// Releasing before throwing lets the test count the run even though the cycle
				// fails.
				ran.release();
				throw new Exception("cycle failed");
			}
		};
		registry.start();
		try {
			assertEquals(0, ran.availablePermits());
			svc.requestImmediateRun();
			assertTrue(ran.tryAcquire(5, TimeUnit.SECONDS));
			// A second permit shows the service still runs after its first cycle threw.
			svc.requestImmediateRun();
			assertTrue(ran.tryAcquire(5, TimeUnit.SECONDS));
		} finally {
			registry.stop();
		}
	}

	@Test
	public void failedStartStopsWhatWasStarted() {
		ServiceRegistryImpl registry = new ServiceRegistryImpl();
		recording(registry, "a", false, false);
		// b throws on start, so c is never started. The registry stops b too, then a, in reverse
		// order, and rethrows b's exception.
		recording(registry, "b", true, false);
		recording(registry, "c", false, false);
		try {
			registry.start();
			fail();
		} catch (Exception e) {
			assertEquals("no start", e.getMessage());
		}
		assertEquals("[start a, start b, stop b, stop a]", events.toString());
	}

	@Test
	public void stopStopsAllAndReportsFailures() throws Exception {
		ServiceRegistryImpl registry = new ServiceRegistryImpl();
		recording(registry, "a", false, false);
		// b throws on stop, yet a is still stopped afterwards. The failures are gathered into one
		// IllegalStateException that names each service with its exception.
		recording(registry, "b", false, true);
		registry.start();
		try {
			registry.stop();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to stop 1 services: [(b, java.lang.IllegalStateException: no stop)]"));
		}
		assertEquals("[start a, start b, stop b, stop a]", events.toString());
	}
}
