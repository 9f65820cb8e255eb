package tiny.test;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import tiny.Empty;
import tiny.Fixture;

/**
 * A TestCase whose fixtures (added in the constructor) are brought up in
 * order before each test, then {@link #safeUp()} runs; they are brought
 * down in reverse order after it.
 */
public abstract class TestCaseWithFixtures extends TestCase {
	private final List<Fixture> fixtures = Empty.list();
	private Fixture.Chained chain;

	protected void addFixture(Fixture... fs) {
		fixtures.addAll(Arrays.asList(fs));
	}

	/** Hook run after the fixtures are up. */
	protected void safeUp() throws Exception {
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		chain = new Fixture.Chained(fixtures);
		chain.up();
		try {
			safeUp();
		} catch (Exception | Error e) {
			try {
				chain.down();
			} catch (Exception d) {
				e.addSuppressed(d);
			}
			throw e;
		}
	}

	@Override
	protected void tearDown() throws Exception {
		try {
			chain.down();
		} finally {
			super.tearDown();
		}
	}
}
