/*
 * Creates the sequence only when information_schema.sequences has no row with that name, matching
 * on the name alone and not the schema; go returns true exactly when it created one.
 */
package common.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SyncSequenceStatement extends DbStatement {
	private final String sequenceName;

	SyncSequenceStatement(DbConnection<?> dbcon, String sequenceName) {
		super(dbcon);
		this.sequenceName = sequenceName;
	}

	public boolean go() throws SQLException {
    ResultSet rs = new SelectQuery(dbcon, "sequence_name").from("information_schema.sequences").where("sequence_name").eq(sequenceName).go();
    boolean found = rs.next();
    if(!found) {
      //create the missing sequence
      dbcon.prepareStatement("CREATE SEQUENCE " + sequenceName).executeUpdate();
    }
    return !found;
	}
}
