/*
 * Wraps one JDBC connection with auto-commit off and runs units of work as serializable
 * transactions that retry on failure. Callers subclass Transaction or TransactionVoid as inner
 * classes of a connection, build statements through its factory methods, and call go(). go sets
 * the isolation level, invokes call(), and commits; on SQLException it rolls back and reruns
 * call(). Errors reach callers as type Z, built by the DbExceptionHandler given to connect. Every
 * transaction created from one instance shares the same connection, isolation setting and
 * closeOnCommit flag.
 */
package common.db;

import common.Common;

import org.joda.time.DateTime;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;

public class DbConnection<Z extends Exception>
implements AutoCloseable 
{  
  
  /**
   * Turns a SQLException into the connection's exception type; callers throw the returned value,
   * the handler itself throws nothing.
   */
  public interface DbExceptionHandler<Z> {
    Z handleException(SQLException e);
  }
  
  public abstract class Transaction<X> {
    
    /**
     * Lets anonymous subclasses pass the transaction itself to helpers, as the test's
     * insertTestData(t) does.
     */
    protected final Transaction t = this;
    

    /**
     * Transaction body; go() reruns it on every retry, so any effect outside the database repeats.
     */
    protected abstract X call() throws Z, SQLException;
    
    /**
     * Prepared on the enclosing connection, so it runs inside this transaction's uncommitted work.
     */
    public PreparedStatement prepareStatement(String rawSql) throws SQLException {
      return DbConnection.this.prepareStatement(rawSql);
    }
    
    /**
     * Each factory from here down creates a builder on the enclosing connection, so its SQL joins
     * this transaction.
     */
    public SelectQuery select(String what) { 
      return new SelectQuery(DbConnection.this, what);
    }
    
    public UpdateStatement update(String table) { 
      return new UpdateStatement(DbConnection.this, table);
    }
    
    public InsertStatement insert(String into) {
      return new InsertStatement(DbConnection.this, into);
    }
    
    public CreateStatement createTable(String table) {
      return new CreateStatement(DbConnection.this, table);
    }
    
    public DropTableStatement dropTable(String table) {
      return new DropTableStatement(DbConnection.this, table);
    }
    
    public DropSequenceStatement dropSequence(String sequence) {
      return new DropSequenceStatement(DbConnection.this, sequence);
    }
    
    public SyncTableStatement syncTable(String table) {
      return new SyncTableStatement(DbConnection.this, table);
    } 
    
    public SyncSequenceStatement syncSequence(String sequenceName) {
      return new SyncSequenceStatement(DbConnection.this, sequenceName);
    }
    
    public DeleteStatement delete(String table) {
      return new DeleteStatement(DbConnection.this, table);
    }
    
    /**
     * Returns call()'s result after commit. A SQLException from call or commit rolls back and
     * retries; any other exception from call rolls back and propagates at once, without retry.
     * When retries are used up, the handler's exception is thrown.
     */
    public X go(boolean sync) throws Z {
      try {
        try {
          // Set once before the loop; the JDBC isolation level stays on the connection for later
          // transactions too.
          setTransactionIsolationSerializable();
        } catch (SQLException e) {
          LOG.error("Could not set transaction isolation level serializable", e);
          throw handleException(e);
        }
        
        int serFailRemain = MAX_RETRY_ON_SERIALIZATION_FAIL;
        int failRemain = MAX_RETRY;  // for now, variable is hardcoded in class
        while (true) {
          try {
            
            X ret;
            // Stays false if call() throws anything, so the finally rolls back before the
            // exception leaves; for SQLException the catch below rolls back again.
            boolean called = false;
            try {
              ret = call();
              called = true;
            } finally {
              if (!called) {
                try {
                  c.rollback();
                } catch (SQLException e) {
                  LOG.error("Unable to rollback", e);
                }
              }
            }
            
            // Only for sync false: PostgreSQL's SET LOCAL limits the setting to this transaction,
            // so the commit may return before its log record is flushed to disk.
            if (!sync) { setSynchronousCommitOff(); }
            c.commit();
            
            return ret;
            
          } catch (SQLException ex) {
            // SQLSTATE 40001 is the standard serialization failure, raised when concurrent
            // serializable transactions conflict.
            boolean serializationFailure = SERIALIZATION_FAIL_SQL_STATE.equals(ex.getSQLState());
            
            try {
              if (!serializationFailure) LOG.debug("Rolling back transaction, "+ ex.getSQLState(), ex);
              // Rollback must succeed before a retry; if it fails, the attempt ends at once with
              // the handler's exception.
              c.rollback();
            } catch (SQLException e) {
              LOG.error("Unable to rollback", e);
              throw handleException(e);
            }
            
            // Example: under repeated 40001 errors serFailRemain counts 64 down to 0, then further
            // 40001 errors use failRemain, giving at most 1 + 64 + 3 = 68 attempts before the
            // throw.
            if (serializationFailure && serFailRemain > 0) { serFailRemain--; LOG.debug("Transaction serialization failure, tries left: "+serFailRemain); continue; }
            if (failRemain > 0) { failRemain--; LOG.debug("Transaction failed, retries left: "+failRemain); continue; }
            
            throw handleException(ex);
          }
        }
      } finally {
        // Runs after success, after the final failure and after non-SQL exceptions, so a
        // closeOnCommit connection closes after its first transaction whatever the outcome.
        if (closeOnCommit) {
          try {
            c.close();
          } catch (SQLException e) {
            LOG.error("Unable to close", e);
          }
        } 
      }
    }
    
    public X go() throws Z {
      return go(true);
    }
    
    private void setSynchronousCommitOff() throws SQLException {
      c.createStatement().execute("SET LOCAL synchronous_commit TO OFF");
    } 
    private static final String SERIALIZATION_FAIL_SQL_STATE = "40001";
    private static final int MAX_RETRY_ON_SERIALIZATION_FAIL = 64;
    private static final int MAX_RETRY = 3;
    
  }
  
  /**
   * Type argument for result-less transactions; TransactionVoid.call() returns null as its value.
   */
  private static class NoReturnValue {}
  
  public abstract class TransactionVoid
  extends Transaction<NoReturnValue>
  {
    /**
     * Body of a result-less transaction; like call(), it is rerun on every retry.
     */
    protected abstract void run() throws Z, SQLException;
    @Override
    protected NoReturnValue call() throws Z, SQLException {
      run(); 
      return null;
    }
  }
  
  /**
   * Wraps the SQLException as the cause of an unchecked exception, so callers need no throws
   * clause.
   */
  public static final DbExceptionHandler<RuntimeException> RETHROW_EXCEPTION_HANDLER 
    = new DbExceptionHandler<RuntimeException>() {
        public RuntimeException handleException(SQLException e) {
          return new RuntimeException(e);
        }
      };
      
  /**
   * Returns the driver's exception as is, making Z SQLException.
   */
  public static final DbExceptionHandler<SQLException> PASSTHROUGH_EXCEPTION_HANDLER
    = new DbExceptionHandler<SQLException>() {
        public SQLException handleException(SQLException e) {
          return e;
        }
      };
      
      
  private final Connection c;
  private final DbExceptionHandler<Z> exceptionHandler;
  /**
   * When true, go() closes the connection after its first transaction, so later transactions on it
   * fail.
   */
  private boolean closeOnCommit = false;
  
  private static final Log LOG = Common.getLog();

  private static final String DB_NAME_TOKEN = "MY_DB_NAME";
  
  private DbConnection(String connectString, DbExceptionHandler<Z> exceptionHandler) 
  throws SQLException {
    this.c = DriverManager.getConnection(connectString);
    // With auto-commit off, statements take effect only when Transaction.go() commits.
    this.c.setAutoCommit(false);
    this.exceptionHandler = exceptionHandler;
  }
  
  private void setTransactionIsolationSerializable() throws SQLException {
    c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
  }
  
  private Z handleException(SQLException e) {
    return exceptionHandler.handleException(e);
  }
  
  /**
   * Note, connections are typically long-lived, and more than one 
   * transaction can be run against a single one. If the connection 
   * is scoped to a transaction, use closeOnCommit method accordingly.
   */
  public static <Z extends Exception> DbConnection<Z> connect(String connectString, DbExceptionHandler<Z> exceptionHandler)
  throws Z {
    // Connection failures also go through the handler, so with RETHROW_EXCEPTION_HANDLER connect
    // throws only unchecked exceptions.
    try {
      return new DbConnection<Z>(connectString, exceptionHandler);
    } catch (SQLException e) {
      throw exceptionHandler.handleException(e);
    }
  }
  
  public DbConnection<Z> closeOnCommit() {
    closeOnCommit = true;
    return this;
  }
  
  ResultSet query(PreparedStatement statement)
  throws SQLException {
    ResultSet ret = statement.executeQuery();
    return ret;
  }
  
  /**
   * @return number of rows updated
   */
  int update(PreparedStatement statement)
  throws SQLException {
    int ret = statement.executeUpdate();
    return ret;
  }
  
  @Override
  public void close()
  throws Z {
    try {
      c.close();
    } catch (SQLException e) {
      throw handleException(e);
    }
  }
  
  PreparedStatement prepareStatement(String sql)
  throws SQLException {
    return prepareStatement(sql, Collections.emptyList());
  }
  
  PreparedStatement prepareStatement(String sql, List<? extends Object> arguments)
  throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    // Arguments bind by 1-based position: arguments.get(0) fills the first ?. java.util.Date and
    // Joda DateTime become Timestamps from their epoch milliseconds, keeping only the instant;
    // everything else goes to setObject.
    for (int i = 1; i <= arguments.size(); i++) {
      Object o = arguments.get(i-1);
      if (o instanceof Date) {
          ps.setTimestamp(i, new Timestamp(((Date) o).getTime()));
      } else if (o instanceof DateTime) {
        ps.setTimestamp(i, new Timestamp(((DateTime) o).getMillis()));
      } else {
          ps.setObject(i, o);
      }
    }
    return ps;
  }
  
  /** 
   * You may put the token "MY_DB_NAME" anywhere in the string, provided the 
   * system property "db" contains the replacement.
   */
  public static String urlTokenReplace(String url) {
    // If the token is present but the db property is unset, an error is logged and the URL is
    // returned unchanged; replaceAll reads the token as a regex, which here matches literally.
    if (url.contains(DB_NAME_TOKEN)) {
      String dbname = System.getProperty("db");
      if (dbname == null) {
        LOG.error("Set system property 'db' to desired dbname, or fix database.properties");
      } else {
        url = url.replaceAll(DB_NAME_TOKEN, dbname);
      }
    }
    return url;
  }
}
