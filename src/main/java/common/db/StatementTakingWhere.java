/*
 * Accumulates a WHERE clause, joining each condition with AND unless or was called just before,
 * and letting beginCombine and endCombine wrap a run of conditions in parentheses. The self-typed
 * parameter X lets the fluent methods return the concrete subclass.
 */
package common.db;

import tiny.Empty;

public abstract class StatementTakingWhere<X extends StatementTakingWhere<X>> extends DbStatement
		implements IStatementTakingWhere {

	private final StringBuilder where = Empty.sb();
	private boolean needBeginCombine, needConjugation = false;

	StatementTakingWhere(DbConnection<?> dbcon) {
		super(dbcon);
	}

	@Override public void addWhere(String s) {
		if(needConjugation) {
			where.append(" AND ");
		}
		// The opening parenthesis waits for the next condition so it lands after any " AND ", e.g.
		// conditions a, beginCombine, b, or, c, endCombine give "(a) AND ((b) OR (c))".
		if(needBeginCombine) {
			where.append("(");
			needBeginCombine = false;
		}
		where.append("(");
		where.append(s);
		where.append(")");
		needConjugation = true;
	}

	public X or() {
		assert needConjugation;
		where.append(" OR ");
		needConjugation = false;
		return x();
	}

	public X beginCombine() {
		needBeginCombine = true;
		return x();
	}

	public X endCombine() {
		where.append(")");
		return x();
	}

	public WhereClause<X> where(String field) {
		return new WhereClause<X>(x(), field);
	}

	public X where(WhereClause where) {
		if(where != null) {
			for(Object o : where.getArguments()) {
				addArgument(o);
			}
			addWhere(where.getWhere());
		}
		return x();
	}

	@SuppressWarnings("unchecked")
	private X x() {
		return (X)this;
	}

	@Override protected StringBuilder getSql() {
		StringBuilder sb = Empty.sb();
		sb.append(super.getSql());
		if(where.length() > 0) {
			sb.append(" WHERE ");
			sb.append(where);
		}
		return sb;
	}
}
