/*
 * Builds a SELECT one clause at a time: the constructor and from write the head directly, WHERE
 * conditions come from the superclass, and ordering, limit and row locking are held aside until
 * getSql appends them after WHERE in the order ORDER BY, LIMIT, FOR UPDATE.
 */
package common.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import tiny.Empty;

public class SelectQuery extends StatementTakingWhere<SelectQuery> {
	private final StringBuilder orderBy = Empty.sb();
	private Integer limit;
	private boolean forUpdate;

	SelectQuery(DbConnection<?> dbcon, String what) {
		super(dbcon);
		addSql("SELECT " + what);
	}

	public SelectQuery from(String from) {
		addSql(" FROM " + from);
		return this;
	}

	public SelectQuery ascending(String field) {
		// Sort keys join in call order, e.g. ascending("a").descending("b") gives "a ASC, b DESC".
		if(orderBy.length() > 0) {
			this.orderBy.append(", ");
		}
		this.orderBy.append(field + " ASC");
		return this;
	}

	public SelectQuery descending(String field) {
		if(orderBy.length() > 0) {
			this.orderBy.append(", ");
		}
		this.orderBy.append(field + " DESC");
		return this;
	}

	public SelectQuery limit(int n) {
		assert limit == null;
		this.limit = n;
		return this;
	}

	public SelectQuery forUpdate() {
		assert !forUpdate;
		this.forUpdate = true;
		return this;
	}

	@Override
	protected StringBuilder getSql() {
		StringBuilder sb = super.getSql();
		if(orderBy.length() > 0) {
			sb.append(new StringBuilder(" ORDER BY ").append(orderBy));
		}
		if(limit != null) {
			sb.append(new StringBuilder(" LIMIT ").append(limit));
		}
		if(forUpdate) {
			sb.append(" FOR UPDATE");
		}
		return sb;
	}

	public ResultSet go() throws SQLException {
		return runSelect();
	}

	/**
	 * Gives the first column of the single row, null when there are no rows, and throws when a
	 * second row exists.
	 */
	public String onlyString() throws SQLException {
		ResultSet rs = go();
		String res = rs.next() ? rs.getString(1) : null;
		if(rs.next()) {
			throw new SQLException("More than one record in ResultSet");
		}
		return res;
	}
}
