/*
 * Base Service with a fixed name and empty start and stop. It also bridges to Fixture both ways:
 * asFixture maps up and down to start and stop, and wrapFixtureAsService maps start and stop to up
 * and down.
 */
package common.services;

import tiny.Fixture;

import java.util.concurrent.TimeoutException;

public class ServiceAdapter implements Service {
  private final String name;

  protected ServiceAdapter(String name) {
    this.name = name;
  }

  @Override public String getName() {
    return name;
  }

  @Override public void start() throws Exception {}

  @Override public void stop() throws InterruptedException, TimeoutException {}

  public Fixture asFixture() {
    return new Fixture() {
      public void up() throws Exception { ServiceAdapter.this.start(); }
      public void down() throws Exception { ServiceAdapter.this.stop(); }
    };
  }

  public static Service wrapFixtureAsService(final String serviceName, final Fixture fixture) {
    return new ServiceAdapter(serviceName) {
      @Override public void start() throws Exception {
        fixture.up();
      }
      @Override public void stop() throws InterruptedException, TimeoutException {
        try {
          fixture.down();
        } catch (Exception ex) {
          // stop() may throw only InterruptedException or TimeoutException, so any exception from
          // down() is rewrapped here. The new RuntimeException carries just the message text.
          throw new RuntimeException(ex.getMessage());
        }
      }
    };
  }
}
