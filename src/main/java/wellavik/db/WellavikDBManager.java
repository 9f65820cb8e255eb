/*
 * Names the survey engine's tables; createInstance can define them inside a transaction before
 * returning a manager bound to the DB.
 */
package wellavik.db;

import common.db.DbConnection;

import java.sql.SQLException;

/** The survey engine's tables in a PostgreSQL database. */
public class WellavikDBManager {
	public enum SETable {
		TRANSACTION_CODE
	}

	private final DB db;

	private WellavikDBManager(DB db) {
		this.db = db;
	}

	/** @param create whether to create the tables that are missing */
	public static WellavikDBManager createInstance(DB db, boolean create) throws SQLException {
		if (create) {
			final String table = tableName(SETable.TRANSACTION_CODE);
			DbConnection.connect(db.url, DbConnection.PASSTHROUGH_EXCEPTION_HANDLER).closeOnCommit().new TransactionVoid() {
				@Override
				protected void run() throws SQLException {
					// The unique (domain, code) pair allows the same code to appear again only
					// under a different domain.
					syncTable(table)
						.col("domain", "VARCHAR NOT NULL")
						.col("code", "VARCHAR NOT NULL")
						.col("ballot_id", "VARCHAR")
						.col("creation_date", "TIMESTAMP WITH TIME ZONE NOT NULL DEFAULT now()")
						.unique("domain", "code")
						.go();
				}
			}.go();
		}
		return new WellavikDBManager(db);
	}

	public DbTable getTable(SETable table) {
		// Builds a new DbTable on each call; nothing is cached.
		return new DbTable(db, tableName(table));
	}

	/**
	 * The lower-cased constant name, so TRANSACTION_CODE becomes transaction_code.
	 */
	private static String tableName(SETable table) {
		return table.name().toLowerCase();
	}
}
