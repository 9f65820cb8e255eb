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
public abstract class TestCaseWithFixtures extends TestCase
{
	private final List<Fixture> fixtures = Empty.list();
	private final List<Fixture> up = Empty.list();

	protected void addFixture(Fixture... fs)
	{
		fixtures.addAll(Arrays.asList(fs));
	}

	/** Hook run after the fixtures are up. */
	protected void safeUp() throws Exception
	{
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		try
		{
			for (Fixture f : fixtures)
			{
				f.up();
				up.add(0, f);
			}
			safeUp();
		}
		catch (Exception | Error e)
		{
			try
			{
				downAll();
			}
			catch (Exception d)
			{
				e.addSuppressed(d);
			}
			throw e;
		}
	}

	@Override
	protected void tearDown() throws Exception
	{
		try
		{
			downAll();
		}
		finally
		{
			super.tearDown();
		}
	}

	/** Downs every fixture that is up, latest first; rethrows the first failure. */
	private void downAll() throws Exception
	{
		Exception first = null;
		while (!up.isEmpty())
		{
			try
			{
				up.remove(0).down();
			}
			catch (Exception e)
			{
				if (first == null)
					first = e;
			}
		}
		if (first != null)
			throw first;
	}
}
