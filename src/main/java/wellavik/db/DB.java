package wellavik.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A JDBC database (PostgreSQL) given by its URL; each callback runs on a connection of its own (auto-commit).
 */
public class DB {
	public interface OnConnection<T> {
		T perform(Connection conn) throws SQLException;
	}

	/** A callback whose statement and result set are closed after it ran. */
	public static abstract class OnConnectionBase<T> implements OnConnection<T> {
		protected PreparedStatement ps;
		protected ResultSet rs;
	}

	final String url;

	public DB(String url) {
		this.url = url;
	}

	public <T> T withConnection(OnConnection<T> op) throws SQLException {
		try (Connection conn = DriverManager.getConnection(url)) {
			try {
				return op.perform(conn);
			} finally {
				if (op instanceof OnConnectionBase) {
					OnConnectionBase<?> base = (OnConnectionBase<?>) op;
					if (base.rs != null) base.rs.close();
					if (base.ps != null) base.ps.close();
				}
			}
		}
	}
}
