/*
 * Builds a parameterized SQL INSERT: each value or rawValue call records a column with either a
 * bound argument or literal SQL text, and go writes both lists in call order, then runs the
 * update.
 */
package common.db;

import java.sql.SQLException;
import java.util.List;

import tiny.Empty;
import tiny.Strings;

public class InsertStatement extends DbStatement {

	private abstract static class Value<X> {
		protected X value;
		protected Value(X value) { this.value = value; }
		protected abstract boolean isRaw();
	}

	private static class InValue extends Value<Object> {
		protected InValue(Object in) { super(in); }
		@Override protected boolean isRaw() { return false; }
	}

	private static class RawValue extends Value<String> {
		protected RawValue(String raw) { super(raw); }
		@Override protected boolean isRaw() { return true; }
	}

	/**
	 * Kept index-aligned with values, since each value or rawValue call adds one entry to both.
	 */
	private List<String> fields = Empty.list();
	private List<Value> values = Empty.list();

	InsertStatement(DbConnection<?> dbcon, String into) {
		super(dbcon);
		addSql("INSERT INTO " + into + "(");
	}

	public InsertStatement value(String field, Object value) {
		fields.add(field);
		values.add(new InValue(value));
		return this;
	}

	public InsertStatement rawValue(String field, String value) {
		fields.add(field);
		values.add(new RawValue(value));
		return this;
	}

	public int go() throws SQLException {
		addSql(Strings.join(",", fields));
		addSql(") VALUES (");
		List<String> placeHolders = Empty.list();
		for(Value value : values) {
			// Example: value("a", 5) then rawValue("b", "now()") on table t yields "INSERT INTO
			// t(a,b) VALUES (?,now())" with 5 as the only bound argument.
			if(value.isRaw()) {
				placeHolders.add(value.value.toString());
			} else {
				addArgument(value.value);
				placeHolders.add("?");
			}
		}
		addSql(Strings.join(",", placeHolders));
		addSql(")");
		return runUpdate();
	}
}
