/*
 * Ties a statement builder to a connection; runSelect and runUpdate prepare the accumulated SQL,
 * bind the collected arguments by position, and execute it as a query or as an update returning a
 * row count.
 */
package common.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DbStatement 
extends AbstractStatement
{

  protected final DbConnection<?> dbcon;
  
  
  public DbStatement(DbConnection<?> dbcon) {
    this.dbcon = dbcon;
  }

  
  public String getRawSql() {
    return getSql().toString();
  }

  
  protected ResultSet runSelect()
  throws SQLException {
    return dbcon.query(dbcon.prepareStatement(getRawSql(), getArguments()));
  }
  
  
  protected int runUpdate()
  throws SQLException {
    return dbcon.update(dbcon.prepareStatement(getRawSql(), getArguments()));
  }

  
}
