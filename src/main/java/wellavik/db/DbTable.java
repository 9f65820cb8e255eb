package wellavik.db;

/** A table of a database. */
public class DbTable {
	/**
	 * Both fields are stored as given, with no null check.
	 */
	public final DB db;
	public final String name;

	public DbTable(DB db, String name) {
		this.db = db;
		this.name = name;
	}
}
