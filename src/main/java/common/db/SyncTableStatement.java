/*
 * Brings a PostgreSQL table up to a declared shape, adding but never dropping anything. Builder
 * calls record columns, per-column index and not-null defaults, a primary key, unique constraints,
 * named indexes and multicolumn indexes. go creates the table from the first column if pg_tables
 * lacks it, adds each declared column missing from the live table, applies primary key and unique
 * constraints only when the table was just created, and creates each named or multicolumn index
 * that pg_indexes does not list. Modifiers such as indexed and notNull apply to the column
 * declared just before them.
 */
package common.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import tiny.Compare;
import tiny.Empty;
import tiny.Strings;

public class SyncTableStatement extends DbStatement {

	private final String table;

	/**
	 * Equality and hashing use only the name, which multiColumnIndex derives from the columns, so
	 * declaring the same column list twice is rejected.
	 */
	public class MultiColumnIndex {
		private final List<String> columns;
		private final String name;

		public MultiColumnIndex(String name, List<String> columns) {
			this.name = name;
			this.columns = columns;
		}

		public List<String> getColumns() {
			return columns;
		}

		public String getName() {
			return name;
		}

		public String getFormattedColumns() {
			return Strings.join(",", columns);
		}

		@Override public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

		@Override public boolean equals(Object obj) {
			if(obj == null) {
				return false;
			}
			if(getClass() != obj.getClass()) {
				return false;
			}
			final MultiColumnIndex other = (MultiColumnIndex)obj;
			return Compare.equals(this.getName(), other.getName());
		}
	}

	private static class ColDef {
		public final String name, def;
		/**
		 * Both indexed and defaultValue take effect only when go adds this column; a column
		 * already present is left untouched.
		 */
		public boolean indexed;
		public Object defaultValue;

		public ColDef(String name, String def) {
			this.name = name;
			this.def = def;
		}
	}

	private static class IndexDef {
		public final String name, clause;
		public final boolean unique;
		public IndexDef(String name, boolean unqiue, String clause) {
			this.name = name;
			this.unique = unqiue;
			this.clause = clause;
		}
	}

	private final List<ColDef> colDefs = Empty.list();
	private String primaryKeyConstraint;
	private List<List<String>> uniqueConstraints = Empty.list();
	private List<IndexDef> indexChecks = Empty.list();
	private List<MultiColumnIndex> multiColumnIndexes = Empty.list();

	SyncTableStatement(DbConnection<?> dbcon, String table) {
		super(dbcon);
		this.table = table;
	}

	public SyncTableStatement col(String name, String def) {
		colDefs.add(new ColDef(name, def));
		return this;
	}

	public SyncTableStatement indexed() {
		mostRecentCol().indexed = true;
		return this;
	}

	public SyncTableStatement multiColumnIndex(String... columnNames) {
		if(columnNames.length == 0) {
			throw new IllegalArgumentException("Cannot define multicolumn index without any columns");
		}
		// The name is the column names joined with underscores, e.g. ("a", "b") gives "a_b".
		MultiColumnIndex index = new MultiColumnIndex(Strings.join("_", columnNames), Arrays.asList(columnNames));
		if(multiColumnIndexes.contains(index)) {
			throw new IllegalArgumentException(String.format("Multicolumn index %s already exist", index.getName()));
		}
		multiColumnIndexes.add(index);
		return this;
	}

	/**
	 * Needs a prior col call; passing null leaves the column nullable, since go skips the fill and
	 * the NOT NULL step.
	 */
	public SyncTableStatement notNull(Object defaultValue) {
		mostRecentCol().defaultValue = defaultValue;
		return this;
	}

	/**
	 * Columns are joined with commas, e.g. primaryKey("a", "b") stores "a,b".
	 */
	public SyncTableStatement primaryKey(String column, String... columns) {
		if(primaryKeyConstraint != null) {
			throw new IllegalArgumentException("Cannot define primary key more than once");
		}
		primaryKeyConstraint = Strings.join(",", Empty.<String> buildList(column).addAll(columns).get());
		return this;
	}

	public SyncTableStatement index(String indexName, String indexClause) {
		indexChecks.add(new IndexDef(indexName, false, indexClause));
		return this;
	}

	public SyncTableStatement uniqueIndex(String indexName, String indexClause) {
		indexChecks.add(new IndexDef(indexName, true, indexClause));
		return this;
	}

	public SyncTableStatement unique(String column, String... columns) {
		uniqueConstraints.add(Empty.<String> buildList(column).addAll(columns).get());
		return this;
	}

	/**
	 * Calling a modifier before any col fails: the assert trips when enabled, otherwise get(-1)
	 * throws.
	 */
	private ColDef mostRecentCol() {
		assert !colDefs.isEmpty();
		return colDefs.get(colDefs.size() - 1);
	}

	private boolean createTableIfNotExists() throws SQLException {
		ResultSet rs = new SelectQuery(dbcon, "tablename").from("pg_tables").where("tablename").eq(table).go();
		if(!rs.next()) {
			//create database table. This assumes that we won't be creating some crazy tables here (such as ones without any columns)
			assert !colDefs.isEmpty() : "Cannot create table without any columns";
			// Only the first declared column goes into CREATE; go then adds the rest as missing
			// columns. A default on the first column would never be applied, because go finds that
			// column present and skips the fill and NOT NULL steps.
			ColDef colDef = colDefs.iterator().next();
			assert colDef.defaultValue == null : "First columns cannot have default value";
			new CreateStatement(dbcon, table).col(colDef.name, colDef.def).go();
			return true;
		} else {
			return false;
		}
	}

	public void go() throws SQLException {
		boolean newTable = createTableIfNotExists();

		//table must exist at this point
		Set<String> foundCols = Empty.hashSet();
		// LIMIT 0 returns no rows, but the metadata still lists every column name.
		ResultSet rs = dbcon.query(dbcon.prepareStatement("SELECT * FROM " + table + " LIMIT 0"));
		ResultSetMetaData md = rs.getMetaData();
		for(int i = 1; i <= md.getColumnCount(); i++) {
			foundCols.add(md.getColumnName(i));
		}

		//add columns that don't exist
		for(ColDef colDef : colDefs) {
			if(!foundCols.contains(colDef.name)) {
				//add column
				dbcon.update(dbcon.prepareStatement("ALTER TABLE " + table + " ADD " + colDef.name + " " + colDef.def));
				//add index if necessary
				if(colDef.indexed) {
					// Example: table users, column email gives the index users_email_idx.
					dbcon.update(dbcon.prepareStatement("CREATE INDEX " + table + "_" + colDef.name + "_idx ON " + table + "(" + colDef.name + ")"));
				}
				if(colDef.defaultValue != null) {
					//update values
					dbcon.update(dbcon.prepareStatement("UPDATE " + table + " SET " + colDef.name + " = ?", Collections.singletonList(colDef.defaultValue)));
					//add constraint
					dbcon.update(dbcon.prepareStatement("ALTER TABLE " + table + " ALTER " + colDef.name + " SET NOT NULL"));
				}
			}
		}

		// Primary key and unique constraints are applied only on creation; for an existing table,
		// changes to them are not synced.
		if(newTable) {
			//creation only constraints
			if(Strings.hasContent(primaryKeyConstraint)) {
				dbcon.update(dbcon.prepareStatement("ALTER TABLE " + table + " ADD CONSTRAINT " + table + "_pkey PRIMARY KEY (" + primaryKeyConstraint + ")"));
			}
			for(List<String> c : uniqueConstraints) {
				// Example: unique("a", "b") on table t adds the constraint t_a_b_key over (a,b).
				dbcon.update(dbcon.prepareStatement("ALTER TABLE " + table + " ADD CONSTRAINT " + constraintName(c) + " " + "UNIQUE (" + Strings.join(",", c) + ")"));
			}
		}

		for(IndexDef indexDef : indexChecks) {
			// Named indexes are prefixed with the table, e.g. index("by_date", "(created)") on t
			// checks for and creates t_by_date; the clause is appended verbatim after the table
			// name.
			String indexName = table + "_" + indexDef.name;
			final String query = "SELECT indexname FROM pg_indexes WHERE tablename='" + table + "' AND indexname='" + indexName + "'";
			final ResultSet result = dbcon.query(dbcon.prepareStatement(query));
			if(!result.next()) {
				dbcon.update(dbcon.prepareStatement(String.format("CREATE %s INDEX %s ON %s %s", indexDef.unique ? "UNIQUE" : "", indexName, table, indexDef.clause)));
			}
		}

		for(MultiColumnIndex index : multiColumnIndexes) {
			// Unlike named indexes, the lookup and CREATE use the bare name, e.g. "a_b", with no
			// table prefix.
			final String query = "SELECT indexname FROM pg_indexes WHERE tablename='" + table + "' AND indexname='" + index.name + "'";
			final ResultSet result = dbcon.query(dbcon.prepareStatement(query));
			if(!result.next()) {
				dbcon.update(dbcon.prepareStatement("CREATE INDEX " + index.getName() + " ON " + table + " (" + index.getFormattedColumns() + ")"));
			}
		}
	}

	private String constraintName(List<String> constraint) {
		return table + "_" + Strings.join("_", constraint) + "_key";
	}
}
