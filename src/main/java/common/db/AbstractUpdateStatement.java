/*
 * Runs a statement that changes data: go() first calls end() so a subclass can finish the SQL,
 * then returns the update count.
 */
package common.db;

import java.sql.SQLException;

/** Unconstrained statements */
public abstract class AbstractUpdateStatement
extends DbStatement
{

  AbstractUpdateStatement(DbConnection<?> dbcon) {
    super(dbcon); 
  } 
  
  /** Hook for subclasses */
  protected void end() {}
  
  public int go() throws SQLException {
    end();
    return runUpdate();
  }
  
}
