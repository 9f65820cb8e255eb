/*
 * Lets where-clause code add condition SQL and bound arguments to a statement.
 */
package common.db;

public interface IStatementTakingWhere {
  void addWhere(String where);
  void addArgument(Object o);
}
