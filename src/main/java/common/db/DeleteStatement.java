/*
 * Builds a DELETE FROM statement for one table; go() executes it and returns the deleted-row
 * count.
 */
package common.db;

import java.sql.SQLException;

public class DeleteStatement extends StatementTakingWhere<DeleteStatement> {

  DeleteStatement(DbConnection<?> dbcon, String table) {
    super(dbcon);
    addSql("DELETE FROM "+ table );
  }

  public int go()
  throws SQLException {
    return runUpdate();
  }
  
}
