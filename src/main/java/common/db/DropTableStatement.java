/*
 * Drops the named table when go() runs; the name is inserted as is.
 */
package common.db;

public class DropTableStatement extends AbstractUpdateStatement {
  
  DropTableStatement(DbConnection<?> dbcon, String table) {
    super(dbcon);
    addSql("DROP TABLE "+ table);
  }
  
}
