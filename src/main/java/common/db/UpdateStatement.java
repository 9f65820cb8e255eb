/*
 * Builds and runs an SQL UPDATE: the constructor writes "UPDATE table SET ", each set call appends
 * a "field = ?" with its bound value, and go executes the statement through runUpdate.
 */
package common.db;

import java.sql.SQLException;

public class UpdateStatement extends StatementTakingWhere<UpdateStatement>
{
  private String sep = "";

  UpdateStatement(DbConnection<?> dbcon, String table)
  {
    super(dbcon);
    addSql("UPDATE " + table + " SET ");
  }

  public UpdateStatement set(String field, Object value)
  {
    addSql(sep);
    addSql(field + " = ?");
    addArgument(value);
    // After the first assignment the separator becomes a comma, so set("a", 1).set("b", 2) writes
    // "a = ?,b = ?" and binds 1 and then 2.
    sep = ",";
    return this;
  }

  public int go() throws SQLException
  {
    return runUpdate();
  }
}
