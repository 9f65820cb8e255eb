/*
 * Integration tests against a live PostgreSQL database. Its URL comes from the properties loaded
 * under the name database, with the MY_DB_NAME token filled from system property db. setUp creates
 * a table with a fresh name; tearDown closes the connection and drops the table through a separate
 * closeOnCommit connection, so each test starts with an empty four-column table. Two fixed rows,
 * one with hard-to-escape characters and one with the largest int key, drive checks of select,
 * update, delete, rollback, serializable retry under concurrency and table syncing.
 */
package common.db;

import common.Workdir;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import tiny.Compare;
import tiny.Crypto;
import tiny.Empty;
import tiny.LogOnFailureThread;


public class DbConnectionTest 
extends TestCase {


  /**
   * Uses the rethrow handler, so every transaction failure surfaces as a RuntimeException whose
   * cause is the SQLException.
   */
  private DbConnection<RuntimeException> c;
  private String cs;
  private String t1;


  public static String getDbClassForTest() {
    return "org.postgresql.Driver";
  }
  
  public static String getConnectStringForTest() {
    final String url = (String) Workdir.loadProperties("database").get("db.loader.url");
    final String urln = DbConnection.urlTokenReplace(url);
    return urln;
  }

  @Override
  public void setUp()
  throws Exception {
    super.setUp();
    // Loads the driver so DriverManager can find it for the connect string.
    Class.forName(getDbClassForTest());
    cs = getConnectStringForTest();
    c = connect(cs);
    // Takes the first 8 characters of a fresh id, so separate runs get different table names.
    t1 = "test_table_"+ Crypto.getOpaqueUniqueId().substring(0, 8);
    c.new TransactionVoid() {
      protected void run() 
      throws SQLException {
        // d1 is declared TIMESTAMP, which CreateStatement rewrites to TIMESTAMP WITH TIME ZONE.
        createTable(t1).
          col("i1", "INT PRIMARY KEY").
          col("s1", "VARCHAR").
          col("s2", "VARCHAR").
          col("d1", "TIMESTAMP").
        go();
      }
    }.go();
  }
  
  
  private static DbConnection<RuntimeException> connect(String cs) {
    return DbConnection.connect(cs, DbConnection.RETHROW_EXCEPTION_HANDLER);
  }
  
  
  /**
   * Row snapshot compared field by field; hashCode throws, so any hash-based collection use fails
   * at once.
   */
  private static class TestRow {
    final int i;
    final String s1;
    final String s2;
    final java.util.Date d;
    public TestRow(int i, String s1, String s2, java.util.Date d) {
      super();
      this.i = i;
      this.s1 = s1;
      this.s2 = s2;
      this.d = d;
    }
    public static List<TestRow> rows(ResultSet rs) throws SQLException {
      List<TestRow> l = Empty.list();
      while (rs.next()) {
        // Reads columns by position, so queries must select i1, s1, s2, d1 in that order.
        l.add(new TestRow(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4)));
      }
      return l;
    }
    @Override
    public int hashCode() {
      throw new AssertionError("Don't put in map");
    }
    public boolean equals(Object o) {
      if (o instanceof TestRow) {
        TestRow tr = (TestRow) o;
        if (i == tr.i && Compare.equals(s1, tr.s1) && Compare.equals(s2, tr.s2) && Compare.equals(d, tr.d)) {
          return true;
        } else {
          return false;
        }
      } 
      // Non-TestRow objects fall back to Object identity equality.
      return super.equals(o);
    }
    @SuppressWarnings("boxing")
    public String toString() {
      return String.format("TestRow %d, %s, %s, %s\n", i, s1, s2, d);
    }
  }
  
  
  /**
   * Has NULL s2 and epoch-zero d1; its s1 mixes quotes, a backslash, shell and markup characters,
   * a snowman, LF and CR to show values pass through bound parameters unaltered.
   */
  final TestRow r1 = new TestRow(1, "quote\"ba[=ng]!eq=t\\'ick'back`><&amp;☃ $etc  lf\n cr\r..", null, new java.util.Date(0));
  /**
   * Uses the largest int key and leaves s1 NULL.
   */
  final TestRow r2 = new TestRow(Integer.MAX_VALUE, null, Crypto.getOpaqueUniqueId(), new java.util.Date(1165443206581L));


    
  public void testSelect()
  throws Exception {
    insertTestData();
    
    List<TestRow> rows = c.new Transaction<List<TestRow>>() {
      protected List<TestRow> call() 
      throws SQLException {
        return TestRow.rows(select("i1, s1, s2, d1").
            from(t1).
            descending("i1").
          go());
      }
    }.go();
    // Descending i1 puts r2 (Integer.MAX_VALUE) first and r1 (key 1) second.
    assertEquals(2, rows.size());
    assertEquals(r1, rows.get(1));
    assertEquals(r2, rows.get(0));
  }

  
  public void testComplexSelect()
  throws Exception {
    insertTestData();
    
    List<TestRow> rows = c.new Transaction<List<TestRow>>() {
      protected List<TestRow> call() 
      throws SQLException {
        return TestRow.rows(select("i1, s1, s2, d1").
            where("i1").gt(0). 
            or().beginCombine().
              where("d1").notNull(). 
              beginCombine().
                where("d1").notNull().
                or().
                where("d1").notNull().
              endCombine(). 
            endCombine().
            limit(1).
            ascending("i1").
            from(t1).
          go());
      }
    }.go();
    // Both rows meet the condition because i1 > 0 for each, so only limit(1) brings the count to
    // 1.
    assertEquals(1, rows.size());
  }

  
  public void testUpdate()
  throws Exception {
    insertTestData();

    int k = c.new Transaction<Integer>() {
      protected Integer call() 
      throws SQLException {
        // Finds r1 by its awkward s1 and changes its key to 42, so exactly one row is updated.
        return update(t1).set("i1", 42).
            where("s1").eq("quote\"ba[=ng]!eq=t\\'ick'back`><&amp;☃ $etc  lf\n cr\r..").
          go();
      }
    }.go();
    assertEquals(1, k);

    List<TestRow> rows = c.new Transaction<List<TestRow>>() {
      protected List<TestRow> call() 
      throws SQLException {
        return TestRow.rows(select("i1, s1, s2, d1").
            from(t1).
            where("i1").eq(42).
          go());
      }
    }.go();
    assertEquals(1, rows.size());
    assertEquals(42, rows.get(0).i);
    
  }
  
  
  public void testDelete()
  throws Exception {
    insertTestData();

    int k = c.new Transaction<Integer>() {
      protected Integer call() 
      throws SQLException {
        // Removes r1 by its s1, leaving only r2.
        return delete(t1).
            where("s1").eq("quote\"ba[=ng]!eq=t\\'ick'back`><&amp;☃ $etc  lf\n cr\r..").
          go();
      }
    }.go();
    assertEquals(1, k);
    
    List<TestRow> rows = c.new Transaction<List<TestRow>>() {
      protected List<TestRow> call() 
      throws SQLException {
        return TestRow.rows(select("i1, s1, s2, d1").
            from(t1).
            where("i1").eq(r2.i).
          go());
      }
    }.go();
    assertEquals(1, rows.size());
    assertEquals(r2, rows.get(0));
    
  }
  
  
  public void testStandaloneWhere()
  throws Exception {
    insertTestData();
    
    // Strict gt excludes r1, whose d1 equals Date(0), leaving only r2.
    final WhereClause wc = WhereClause.where("d1").gt(new java.util.Date(0));
    List<TestRow> rows = select(wc);
    assertEquals(1, rows.size());
    assertEquals(r2, rows.get(0));
  }
  
  
  /**
   * Runs a shared WhereClause against the test table in ascending key order; testRollback passes a
   * null clause.
   */
  private List<TestRow> select(final WhereClause wc) 
  throws Exception {
    List<TestRow> rows = c.new Transaction<List<TestRow>>() {
      protected List<TestRow> call() 
      throws SQLException {
        return TestRow.rows(select("i1, s1, s2, d1").
            from(t1).
            where(wc).
            ascending("i1").
          go());
      }
    }.go();
    return rows;
  }


  public void testSelectIn() 
  throws Exception {
    insertTestData();
    List<TestRow> rows;
    
    // Ascending order puts r1 (key 1) before r2.
    rows = select(WhereClause.where("i1").in(Arrays.asList(r1.i, r2.i))); 
    assertEquals(2, rows.size());
    assertEquals(r1, rows.get(0));
    assertEquals(r2, rows.get(1));
    
    // Excluding both keys leaves nothing; excluding only r2's key leaves r1.
    rows = select(WhereClause.where("i1").notIn(Arrays.asList(r1.i, r2.i))); 
    assertEquals(0, rows.size());
    
    rows = select(WhereClause.where("i1").notIn(Arrays.asList(r2.i))); 
    assertEquals(1, rows.size());
    assertEquals(r1, rows.get(0));
  }

  
  /**
   * Covers both failure paths of go(): an SQLException is retried and finally rethrown wrapped,
   * and a non-SQL exception rolls back and propagates without retry. Neither path may leave rows
   * behind.
   */
  public void testRollback()
  throws Exception {
    boolean b = false; 
    try {
      c.new TransactionVoid() {
        protected void run() 
        throws SQLException {
          insertTestData(t);
          // Expected to fail with an SQLException; go() retries 3 times, each attempt redoing the
          // inserts after a rollback, then throws the wrapped error.
          t.insert("foo").go(); // force error
        }
      }.go();
    } catch (RuntimeException ex) {
      assertTrue(ex.getCause() instanceof SQLException);
      b = true; 
    }
    assertTrue(b);
    
    try {
      c.new TransactionVoid() {
        protected void run() 
        throws SQLException {
          insertTestData(t);
          // Not an SQLException, so go() rolls back in its finally and rethrows without retrying.
          throw new IllegalStateException("not an SQL error");
        }
      }.go();
      fail();
    } catch (IllegalStateException ex) {
      // the inserts must not be committed with the next transaction
    }
    
    // Neither transaction committed, so the table is still empty.
    final List<TestRow> rows = select(null);
    assertTrue(rows.isEmpty());
  }

  
  /**
   * Two workers on separate connections each read r1, meet at the barrier, then update it. Under
   * serializable isolation one gets 40001 and go() reruns its body. tcnt counts body runs: 2 first
   * attempts plus 1 retry gives 3, and s1 ends as the id of whichever worker committed last.
   */
  public void testSerializedTransactions() 
  throws Exception {
    insertTestData();
    // Three parties, the two workers and the main thread, so both reads finish before either
    // worker updates.
    final CyclicBarrier b = new CyclicBarrier(3);
    final AtomicInteger tcnt = new AtomicInteger();
    List<Thread> w = Empty.list();
    for (int i = 1; i <= 2; i++) {
      final int tid = i;
      w.add(new LogOnFailureThread(new Runnable() {
        public void run() {
          // Separate connections give the workers separate, concurrent transactions.
          DbConnection<RuntimeException> c = connect(cs);
          c.new TransactionVoid() {
            protected void run() 
            throws SQLException {
              runSelectUpdate(t, b, tcnt, String.valueOf(tid));
            }
          }.go();
        }
      }));
    }
    
    for (Thread t : w) {
      t.start();
    }
    b.await();
    // Release workers still waiting on the barrier (e.g. on retry) until they finish
    for (Thread t : w) {
      while (t.isAlive()) {
        // reset() breaks the barrier for any thread waiting on it. A retrying worker then gets
        // BrokenBarrierException, which runSelectUpdate ignores, so it goes on to update instead
        // of waiting for parties that already left.
        b.reset();
        t.join(10);
      }
    }
    
    List<TestRow> l = select(WhereClause.where("i1").eq(r1.i)); 
    assertEquals(1, l.size());
    final String v = l.iterator().next().s1;
    assertTrue("1".equals(v) || "2".equals(v));
    assertEquals(3, tcnt.get());
  }

  private void runSelectUpdate(DbConnection.Transaction t, CyclicBarrier b, AtomicInteger tcnt, String s) throws SQLException {
    // Counted before the select, so every attempt, retries included, adds one.
    tcnt.addAndGet(1);
    t.select("s1").from(t1).where("i1").eq(r1.i).go();
    try {
      b.await();
    } catch (InterruptedException | BrokenBarrierException e) {}
    t.update(t1).set("s1", s).where("i1").eq(r1.i).go();
  }

  /**
   * Creates a table with syncTable, inserts a row, then syncs again with two new columns; the old
   * row must keep its values, get NULL in i2 and the value given to notNull in s2.
   */
  public void testSyncTable()
  throws Exception {
    final String tn = "test_sync_table_"+ Crypto.getOpaqueUniqueId();
    try {
      c.new TransactionVoid() {
        protected void run()
        throws SQLException {
          syncTable(tn).
              col("i1", "INT PRIMARY KEY").
              col("s1", "VARCHAR").
            go();
          insert(tn).value("i1", 13).value("s1", "bing").go();
        }
      }.go();
      
      c.new TransactionVoid() {
        protected void run()
        throws SQLException {
          syncTable(tn).
              col("i2", "INT").
              col("s2", "VARCHAR").notNull("quote\"ba[=ng]!eq=t\\'ick'back`><&amp;☃ $etc  lf\n cr\r..").indexed().
            go();
        }
      }.go();
      
      c.new TransactionVoid() {
        protected void run() 
        throws SQLException {
          ResultSet rs = select("i1, s1, i2, s2").from(tn).go();
          assertTrue(rs.next());
          assertEquals(13, rs.getInt(1));
          assertEquals("bing", rs.getString(2));
          // getInt returns 0 for SQL NULL, so wasNull tells a real 0 from a missing value.
          assertEquals(0, rs.getInt(3));
          assertTrue(rs.wasNull());
          assertEquals("quote\"ba[=ng]!eq=t\\'ick'back`><&amp;☃ $etc  lf\n cr\r..", rs.getString(4));
        }
      }.go();
    } finally {
      // dropTable opens and closes its own connection, so cleanup does not depend on c.
      dropTable(tn);
    }
 }
  
  
  private void insertTestData()
  throws Exception {
    c.new TransactionVoid() {
      protected void run() 
      throws SQLException {
        insertTestData(t);
      }
    }.go();
  }
  
  
  private void insertTestData(DbConnection.Transaction t) 
  throws SQLException {
    // Raw Transaction type lets any transaction call this. r1 omits s2 and r2 omits s1, leaving
    // those columns NULL.
    t.insert(t1).
        value("i1", r1.i).
        value("s1", r1.s1).
        value("d1", r1.d).
      go();
    t.insert(t1).
        value("i1", r2.i).
        value("s2", r2.s2).
        value("d1", r2.d).
      go();
  }

  
  /**
   * Nested finally blocks make the table drop and super.tearDown run even if closing c throws.
   */
  @Override
  public void tearDown()
  throws Exception {
    try {
      c.close();
    } finally {
      try {
        dropTable(t1);
      } finally {
        super.tearDown();
      }
    }
  }


  private void dropTable(final String table) {
    // closeOnCommit makes go() close this extra connection once the drop finishes or fails.
    DbConnection<RuntimeException> c = connect(cs).closeOnCommit();
    c.new TransactionVoid() {
      protected void run() 
      throws SQLException { 
        t.dropTable(table).go();
      }
    }.go();
  }
}
