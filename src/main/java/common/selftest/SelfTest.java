/*
 * Defines a health check that yields a result when called, plus the status scale those results
 * use. Statuses rank by declaration order, so a later constant counts as worse. Each status
 * carries the string reported to a load balancer.
 */
package common.selftest;

import tiny.Func;

import java.util.Collection;

import tiny.CollUtils;
import tiny.Pair;
import tiny.Predicate;
import tiny.Strings;

public interface SelfTest {
  public static enum AppStatus {
    READY("ready"),
    /**
     * WARNING reports the same "ready" string as READY, so the two can't be told apart through
     * getLoadBalancerStatusString.
     */
    WARNING("ready"),
    INITIALIZING("waiting"),
    ERROR("error"),
    ;

    private final String loadBalancerStatusString;

    public static final Predicate<SelfTest.AppStatus> READY_PREDICATE = new Predicate<SelfTest.AppStatus>() {
      @Override public boolean accept(AppStatus status) {
        // Only READY passes; WARNING fails this predicate.
        return status == READY;
      }
    };

    private AppStatus(String loadBalancerStatusString) {
      this.loadBalancerStatusString = loadBalancerStatusString;
    }

    public AppStatus pickWorst(AppStatus other) {
      // The higher ordinal wins and a tie keeps this, e.g. READY.pickWorst(ERROR) gives ERROR.
      return other.ordinal() > ordinal() ? other : this;
    }

    public boolean betterThan(AppStatus other) {
      return this.ordinal() < other.ordinal();
    }

    public String toPrettyString() {
      return Strings.capitalizeFirstCharacterLowercaseRest(name());
    }

    public static AppStatus getWorst(Collection<AppStatus> statuses) {
      // READY is the starting value. Since pickWorst keeps the higher ordinal whichever side it is
      // on, the direction of the fold doesn't change the result.
      return CollUtils.foldRight(statuses, READY, new Func<Pair<AppStatus, AppStatus>, AppStatus>() {
        @Override
        public AppStatus call(Pair<AppStatus, AppStatus> pair) {
          return pair.first.pickWorst(pair.second);
        }
      });
    }

    public String getLoadBalancerStatusString() {
      return loadBalancerStatusString;
    }
  }

  SelfTestResult call(boolean initializing);

  String getName();
}
