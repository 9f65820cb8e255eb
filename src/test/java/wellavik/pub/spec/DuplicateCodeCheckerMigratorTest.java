/*
 * Runs DuplicateCodeCheckerMigrator.main against the real database named by the database property
 * of wellavikDeploy, after deleting the myDomain rows of transaction_code before each test. One
 * test checks the generated codes by row count and by looking up the last one. The other stores
 * two codes, captures the migrator's log, and compares its final line with the table's total row
 * count.
 */
package wellavik.pub.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

import common.Workdir;

import wellavik.db.DB;
import wellavik.db.WellavikDBManager;

/** The migrator's commands as the README runs them, on the database of the work directory's wellavikDeploy.properties. */
public class DuplicateCodeCheckerMigratorTest {
	private WellavikDBManager manager;
	private DB db;

	@Before
	public void emptyDomain() throws Exception {
		db = new DB(Workdir.loadProperties("wellavikDeploy").getProperty("database"));
		manager = WellavikDBManager.createInstance(db, true);
		db.withConnection(new DB.OnConnection<Integer>() {
			@Override
			public Integer perform(Connection conn) throws SQLException {
				return conn.createStatement().executeUpdate("delete from transaction_code where domain='myDomain'");
			}
		});
	}

	@Test
	public void generateTestCodes() throws Exception {
		DuplicateCodeCheckerMigrator.main(new String[] { "generateTestCodes" });
		// The count, together with the lookup of myCode249999, checks that generation ran through
		// to the last code.
		assertEquals(250000, count("where domain='myDomain'"));
		assertTrue(new DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistJdbc(manager).isNormCodeUsed("myDomain", "myCode249999"));
	}

	@Test
	public void migrate() throws Exception {
		DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistJdbc jdbc = new DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistJdbc(manager);
		jdbc.storeNormCode("myDomain", "a", "ballot1");
		jdbc.storeNormCode("myDomain", "b", "ballot2");
		StringWriter log = new StringWriter();
		// The appender captures the migrator's log in memory; it is removed in finally so it does
		// not keep collecting output in later tests.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(DuplicateCodeCheckerMigrator.class).addAppender(appender);
		try {
			DuplicateCodeCheckerMigrator.main(new String[] { "migrate" });
		} finally {
			Logger.getLogger(DuplicateCodeCheckerMigrator.class).removeAppender(appender);
		}
		// count("") counts the whole table across every domain, so the finishing line must report
		// all rows, not just the two stored here.
		assertTrue(log.toString(), log.toString().endsWith("Finished migration " + count("") + System.lineSeparator()));
	}

	private long count(final String where) throws SQLException {
		return db.withConnection(new DB.OnConnectionBase<Long>() {
			@Override
			public Long perform(Connection conn) throws SQLException {
				// where is appended directly to the SQL, so callers pass only fixed text such as
				// an empty string or a where clause.
				rs = (ps = conn.prepareStatement("select count(*) from transaction_code " + where)).executeQuery();
				rs.next();
				return rs.getLong(1);
			}
		});
	}
}
