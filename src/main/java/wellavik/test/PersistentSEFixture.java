package wellavik.test;

import common.db.DbConnectionTest;

import java.sql.Connection;
import java.sql.SQLException;

import tiny.Crypto;
import tiny.Fixture;

import wellavik.db.DB;
import wellavik.db.WellavikDBManager;

/**
 * A new, empty PostgreSQL database with the survey engine's tables for each test, on the server of the
 * work directory's database.properties (db.loader.url); dropped after the test.
 */
public class PersistentSEFixture implements Fixture {
	private DB server;
	private String dbName;
	private WellavikDBManager dbManager;

	public WellavikDBManager getDBManager() {
		return dbManager;
	}

	@Override
	public void up() throws Exception {
		String url = DbConnectionTest.getConnectStringForTest();
		server = new DB(url);
		dbName = "se_test_" + Crypto.getOpaqueUniqueId();
		execute("CREATE DATABASE " + dbName);
		dbManager = WellavikDBManager.createInstance(new DB(url.replaceFirst("^(jdbc:postgresql:(//[^/]*/)?)[^?]*", "$1" + dbName)), true);
	}

	@Override
	public void down() throws Exception {
		execute("DROP DATABASE IF EXISTS " + dbName);
	}

	private void execute(final String sql) throws Exception {
		server.withConnection(new DB.OnConnection<Boolean>() {
			@Override
			public Boolean perform(Connection conn) throws SQLException {
				return conn.createStatement().execute(sql);
			}
		});
	}
}
