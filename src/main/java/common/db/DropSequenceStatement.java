/*
 * Drops the named sequence when go() runs; the name is inserted as is.
 */
package common.db;

public class DropSequenceStatement extends AbstractUpdateStatement {
  
  DropSequenceStatement(DbConnection<?> dbcon, String sequence) {
    super(dbcon);
    addSql("DROP SEQUENCE "+ sequence);
  }
  
}
