package tiny;

import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** Something set up before and torn down after use (tests, services). */
public interface Fixture {
	void up() throws Exception;

	void down() throws Exception;

	/** A fixture listening on a port */
	interface NetworkFixture extends Fixture {
		int getPort();
	}

	/** A fixture serving HTTP */
	interface ServerFixture extends NetworkFixture {
		URL baseUrl();
	}

	/** Ups the fixtures in order and downs those that are up in reverse order. */
	class Chained implements Fixture {
		private final List<Fixture> fixtures;
		private int upCount;

		public Chained(List<? extends Fixture> fixtures) {
			this.fixtures = Empty.list(fixtures);
		}

		/** @return a chain whose fixtures are all up already */
		public static Chained alreadyUp(List<? extends Fixture> fixtures) {
			Chained c = new Chained(fixtures);
			c.upCount = c.fixtures.size();
			return c;
		}

		/** On failure, downs again those already up. */
		@Override
		public synchronized void up() throws Exception {
			try {
				while (upCount < fixtures.size()) {
					fixtures.get(upCount).up();
					upCount++;
				}
			} catch (Exception | Error e) {
				try {
					downIfNeeded();
				} catch (Exception | Error e2) {
					e.addSuppressed(e2);
				}
				throw e;
			}
		}

		@Override
		public void down() throws Exception {
			downIfNeeded();
		}

		/** Downs, in reverse order, the fixtures that are up; continues past failures and throws the first. */
		public synchronized void downIfNeeded() throws Exception {
			Exception first = null;
			while (upCount > 0) {
				try {
					fixtures.get(--upCount).down();
				} catch (Exception e) {
					if (first == null) first = e;
					else first.addSuppressed(e);
				}
			}
			if (first != null) throw first;
		}
	}

	/** Runs code within a fixture. */
	class Run {
		private Run() {
		}

		/** Ups the fixture, calls, and downs it again. @return the call's value */
		public static <X> X with(Fixture fixture, Callable<X> callable) throws Exception {
			fixture.up();
			try {
				return callable.call();
			} finally {
				fixture.down();
			}
		}
	}
}
