/*
 * Checks that TypesafeResultSet turns a mocked ResultSet into MockRow objects whose getters return
 * values read from columns. Each test stubs findColumn to answer 0 for any column name, so every
 * getter reads the same column and only the stubbed getX call decides its value. The shared setup
 * makes next() answer true once and false afterwards, so the mocked cursor offers a single row to
 * each loop.
 */
package common.db;

import static junit.framework.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;

/**
 * Tests for TypesafeResultSet
 */
public class TypesafeResultSetTest
{

  private enum EnumType {
    FOO,
    BAR
  }

  /**
   * Each getter has a different return type, so the tests cover primitive, wrapper, String, enum
   * and Object results read from the same column index.
   */
  private static interface MockRow
  {
    public Object testObject();

    public int testInt();

    public Integer testInteger();

    public float testFloat();

    public String testString();

    public EnumType testEnum();
  }

  private ResultSet resultSet;

  @Before
  public void setup() throws Exception
  {
    resultSet = mock(ResultSet.class);
    // Chained stubbing: the first next() answers true and every later call answers false, giving
    // one row before the cursor ends.
    when(resultSet.next())
      .thenReturn(true)
      .thenReturn(false);
  }

  @Test
  public void testNullValues() throws Exception
  {
    when(resultSet.findColumn(Matchers.anyString()))
      .thenReturn(0);
    // With getObject answering null, the reference-typed getters must yield null; getFloat is left
    // unstubbed, so Mockito's default of 0 supplies the float result.
    when(resultSet.getObject(0))
      .thenReturn(null);
    when(resultSet.getInt(0))
      .thenReturn(0);
    when(resultSet.getInt(0))
      .thenReturn(0);
    when(resultSet.getShort(0))
      .thenReturn((short) 0);
    when(resultSet.getShort(0))
      .thenReturn((short) 0);

    TypesafeResultSet<MockRow> rs = new TypesafeResultSet<MockRow>(MockRow.class, resultSet, "test");

    for (MockRow row : rs) {
      assertNull(row.testObject());
      assertNull(row.testString());
      assertNull(row.testEnum());
      assertEquals(0, row.testInt());
      assertEquals(0f, row.testFloat());
    }
  }

  @Test
  public void testValues() throws Exception
  {
    when(resultSet.findColumn(Matchers.anyString()))
      .thenReturn(0);
    when(resultSet.getString(0))
      .thenReturn(null);
    when(resultSet.getInt(0))
      .thenReturn(10);
    // Consecutive getObject calls answer FOO and then "hello", so the asserts below depend on
    // testEnum reading before testObject; swapping those two asserts would swap the values each
    // one sees.
    when(resultSet.getObject(0))
      .thenReturn(EnumType.FOO)
      .thenReturn("hello");

    TypesafeResultSet<MockRow> rs = new TypesafeResultSet<MockRow>(MockRow.class, resultSet, "test");

    for (MockRow row : rs) {
      assertNull(row.testString());
      assertEquals(EnumType.FOO, row.testEnum());
      assertEquals(10, row.testInt());
      assertEquals("hello", row.testObject().toString());
    }
  }

  @Test
  public void testPrimitiveAndWrappedValues() throws Exception
  {
    when(resultSet.findColumn(Matchers.anyString()))
      .thenReturn(0);
    when(resultSet.getInt(0))
      .thenReturn(0);
    // With wasNull answering true, the wrapper getter testInteger must come back null, while the
    // primitive testInt still reports the 0 from getInt.
    when(resultSet.wasNull())
      .thenReturn(true);

    TypesafeResultSet<MockRow> rs = new TypesafeResultSet<MockRow>(MockRow.class, resultSet, "test");

    for (MockRow row : rs) {
      assertNull(row.testInteger());
      assertEquals(0, row.testInt());
    }
  }
}
