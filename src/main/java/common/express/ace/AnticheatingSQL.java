/*
 * Holds the SQL patterns used by ACE, each an enum constant whose text has %s slots for parameters
 * and bracketed markers such as [SURVEY_TABLE] that inject replaces, yielding a
 * ModifiedAnticheatingQuery with the new text. Until injected, a marker stays in the text as
 * literal brackets. getCommand turns every %s into JDBC ? placeholders and flattens the parameters
 * to match, expanding a Collection into one placeholder per element. Each constant also supplies
 * test parameters via getTestInput and checks the rows of running that command in testOutput.
 */
package common.express.ace;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.Assert;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Pair;

/**
 * SQL query patterns needed by ACE.
 * Each pattern carries its own test input and expected output.
 */
public enum AnticheatingSQL implements ModifiableAnticheatingQuery
{
  COMPANY_ID("SELECT companyid FROM company where urlname=%s")
  {
    public void testOutput(ResultSet rs)
        throws Exception
    {
      Assert.assertTrue(rs.next());
      Assert.assertEquals(4, rs.getInt(1));
      Assert.assertFalse(rs.next());
    }

    public Object[] getTestInput()
    {
      return new Object[]{"medallia"};
    }
  },
  /**
   * Both bounds are inclusive; the deprecated Timestamp constructor takes year minus 1900 and a
   * zero-based month, so the test window runs from 2005-01-07 23:55 to 2005-01-08 00:05.
   */
  SAME_PROPERTY_NEAR_TIME("SELECT surveyid, external_id_printable_coder, reusable_id FROM [SURVEY_TABLE] WHERE " +
      "e_responsedate >= %s AND e_responsedate <= %s AND [UNIT_FIELD] = %s ORDER BY e_responsedate ASC;")
  {
    public void testOutput(ResultSet rs)
        throws Exception
    {
      Assert.assertTrue(rs.next());
      Assert.assertEquals(35, rs.getInt(1));
      Assert.assertFalse(rs.next());
    }

    public Object[] getTestInput()
    {
      return new Object[]{new Timestamp(105, 0, 7, 23, 55, 0, 0), new Timestamp(105, 0, 8, 0, 5, 0, 0), 47};
    }
  },

  /**
   * Keyset paging: returns up to LIMIT rows strictly after the cursor (accepteddate, surveyid),
   * ordered by that same pair, so passing the last row's date and id fetches the next chunk.
   * Parameters are the cursor date twice, the cursor id, then the limit.
   */
  NEXT_SURVEY_CHUNK(
      "SELECT surveyid, external_id_printable_coder, reusable_id FROM [SURVEY_TABLE] WHERE " +
          "e_survey_source IN (0,1) AND (e_accepteddate > %s OR (e_accepteddate = %s AND surveyid > %s)) " +
          "ORDER BY e_accepteddate ASC, surveyid ASC LIMIT %s;")
  {
    public Object[] getTestInput()
    {
      Date after = Timestamp.valueOf("2005-01-10 00:00:00");
      return new Object[]{after, after, 46, 11};
    }

    // Expected ids are not ascending because rows sort by accepted date first, so 13 can follow
    // 59.
    public void testOutput(ResultSet rs)
        throws Exception
    {
      List<Integer> ids = Empty.list();
      while (rs.next())
        ids.add(rs.getInt("surveyid"));

      // Test size checks end of result as well
      Assert.assertEquals(Arrays.asList(47, 48, 50, 52, 55, 56, 57, 58, 59, 13, 65), ids);
    }
  },

  /**
   * Selects the rows between two cursors, excluding the lower one and including the upper one, in
   * the same order as NEXT_SURVEY_CHUNK, so a chunk's bounds can be reread exactly. Six
   * parameters: lower date, lower date, lower id, upper date, upper date, upper id.
   */
  SURVEYS_IN_CHUNK(
      "SELECT surveyid, external_id_printable_coder, reusable_id FROM [SURVEY_TABLE] WHERE e_survey_source IN (0,1) " +
          "AND ((e_accepteddate > %s OR (e_accepteddate = %s AND surveyid > %s)) AND (e_accepteddate < " +
          "%s OR (e_accepteddate = %s AND surveyid <= %s))) " +
          "ORDER BY e_accepteddate ASC, surveyid ASC"
  )
  {
    public Object[] getTestInput()
    {
      Date after = Timestamp.valueOf("2005-01-03 00:00:00");
      Date last = Timestamp.valueOf("2005-01-04 00:00:00");
      return new Object[]{after, after, 25, last, last, 22};
    }

    public void testOutput(ResultSet rs)
        throws Exception
    {
      List<Integer> ids = Empty.list();
      while (rs.next())
        ids.add(rs.getInt("surveyid"));

      Assert.assertEquals(Arrays.asList(26, 29, 30, 32, 33, 9, 11, 22), ids);               
    }
  },


  NUM_NEW_SURVEYS(
      "SELECT count(surveyid) as num FROM [SURVEY_TABLE] WHERE " +
          "e_survey_source IN (0,1) AND e_accepteddate >= %s")
  {
    public Object[] getTestInput()
    {
      Date after = Timestamp.valueOf("2005-03-08 00:00:00");
      return new Object[]{after};
    }

    // The count is checked only as a lower bound, so new rows in the test data do not break it.
    public void testOutput(ResultSet rs)
        throws Exception
    {
      rs.next();
      Assert.assertTrue(rs.getInt("num") >= 136);
    }
  },

  /**
   * [QUESTIONS] is replaced by a column list, and the IN (%s) slot takes a collection of survey
   * ids.
   */
  SURVEY_DATA("SELECT surveyid, external_id_printable_coder, reusable_id, e_responsedate, e_accepteddate, [UNIT_FIELD], " +
      "[QUESTIONS] FROM [SURVEY_TABLE] WHERE surveyid IN (%s)")
  {
    public Object[] getTestInput()
    {
      return new Object[]{Arrays.asList(237)};
    }

    // Columns 6 onward are read by position, so the order of the selected columns matters here.
    public void testOutput(ResultSet rs)
        throws Exception
    {
      Assert.assertTrue(rs.next());
      Assert.assertEquals(237, rs.getInt("surveyid"));
      Assert.assertEquals(47, rs.getInt(6));
      Assert.assertEquals(9, rs.getInt(7));
      Assert.assertEquals("Keep Up The Good Work", rs.getString(8));
    }
  },


  /**
   * isbrandroot is computed from magicid being 0; the query has no ORDER BY, so the test sorts the
   * ids before comparing.
   */
  NORMAL_UNITGROUPS("SELECT a.unitgroupid, a.parentunitgroupid, (a.magicid = 0) as isbrandroot " +
      "from unitgroup as a where a.kind = 0 and a.companyid = %s;")
  {
    public Object[] getTestInput()
    {
      return new Object[]{4};
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      List<Integer> brands = Empty.arrayList();
      while (rs.next()) {
        brands.add(rs.getInt(1));
      }
      Assert.assertEquals(Arrays.asList(15, 16, 19, 22, 27, 30, 35, 37, 40, 43, 55, 56, 65, 76, 82, 102, 133, 139, 159, 205),
                   CollUtils.sorted(brands));
    }
  },
  
  NAMES("SELECT translationitemid,transtext from translation where translationlocaleid = 0 and " +
      "context = 'none.none' and translationitemid in (%s)")
  {
    public Object[] getTestInput()
    {
      return new Object[]{Arrays.asList("unitgroup.40", "unit.47")};
    }

    // Any row with an id outside the two requested ones fails, and the count check catches a
    // missing one.
    public void testOutput(ResultSet rs) throws Exception
    {
      int cnt = 0;
      while (rs.next()) {
        if (rs.getString(1).equals("unitgroup.40")) {
          Assert.assertEquals("Summerfield Suites", rs.getString(2));
        }
        else if (rs.getString(1).equals("unit.47")) {        
          Assert.assertEquals("Garden Hotel - Overland Park", rs.getString(2));
        }
        else {
          Assert.fail(rs.getString(1));
        }
        cnt++;
      }
      Assert.assertEquals(2, cnt);
    }
  },
  
  /**
   * Two collection parameters; with the test input of four and two ids getCommand yields IN
   * (?,?,?,?) AND unitid IN (?,?) and six flattened values in that order.
   */
  BRAND_FOR_UNITS("SELECT unitgroupid,unitid FROM unitgroup_has_unit where unitgroupid IN (%s) AND unitid IN (%s)")
  {
    public Object[] getTestInput()
    {
      return new Object[]{Arrays.asList(19, 40, 56, 139), Arrays.asList(22, 82)};
    }
    public void testOutput(ResultSet rs) throws Exception
    {
      int cnt = 0;
      while (rs.next()) {
        if (rs.getInt(1) == 19) {
          Assert.assertEquals(22, rs.getInt(2));
        } else if (rs.getInt(1) == 139) {
          Assert.assertEquals(82, rs.getInt(2));
        } else {
          Assert.fail("Brand " + rs.getInt(1));
        }
        cnt++;
      }
      Assert.assertEquals(2, cnt);
    }
  },

  HOTEL_INFO("SELECT unitid, identifier, postal, latitude, longitude FROM unit WHERE companyid = %s")
  {
    public Object[] getTestInput()
    {
      return new Object[]{4};
    }

    // Scans only until unit 70 is found; other rows of the company are not checked.
    public void testOutput(ResultSet rs) throws Exception
    {
      boolean found = false;
      while (rs.next()) {
        if (rs.getInt("unitid") == 70) {
          Assert.assertEquals(Arrays.asList(70, "Andover", null, 0, 0),
                       Arrays.asList(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getInt(5)));
          found = true;
          break;
        }
      }
      Assert.assertTrue("Did not find the Andover unit in the hotel info", found);
    }
  },

  // The test expects at least 400 of the at most 1000 rows.
  ALL_SURVEYS("SELECT surveyid, external_id_printable_coder, reusable_id FROM [SURVEY_TABLE] where e_status=1 " +
              "LIMIT 1000")
  {
    // The pattern has no %s, so an empty array leaves the text unchanged when formatted.
    public Object[] getTestInput()
    {
      return new Object[0];
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      int cnt = 0;
      while (rs.next())
        cnt++;
      if (cnt < 400)
        Assert.fail("Too few results: " + cnt);
    }
  },

  OWN_ACCOUNT_GROUP("SELECT own_roleaccountgroupid from account where accountid=%s and kind=0")
  {
    public Object[] getTestInput()
    {
      return new Object[]{5};
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      Assert.assertTrue(rs.next());
      Assert.assertEquals(9, rs.getInt(1));
    }
  },

  /**
   * The test input 9 is the account group that OWN_ACCOUNT_GROUP's test expects for account 5, so
   * the two tests read one chain of data.
   */
  UNITS_IN_GROUP("SELECT unitid FROM accountgroup join account on (accountgroupid=own_roleaccountgroupid) " +
                 "join account_has_permission_in_context using(accountid) " +
                 "join unitgroup_has_unit using (unitgroupid) " +
                 "where accountgroup.accountgroupid=%s order by unitid")
  {
    public Object[] getTestInput()
    {
      return new Object[]{9};
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      Assert.assertTrue(rs.next());
      Assert.assertEquals(22, rs.getInt(1));
      Assert.assertTrue(rs.next());
      Assert.assertEquals(39, rs.getInt(1));
      Assert.assertFalse(rs.next());
    }
  },

  /**
   * Uses || string concatenation to build "lastname, firstname" in one column.
   */
  USER_NAME("select lastname||', '||firstname from account where accountid=%s")
  {
    public Object[] getTestInput()
    {
      return new Object[]{5};
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      Assert.assertTrue(rs.next());
      Assert.assertEquals("Schmoe, Joe", rs.getString(1));
    }
  },

  SURVEY_STATUS("SELECT e_status FROM [SURVEY_TABLE] WHERE surveyid = %s")
  {
    public Object[] getTestInput()
    {
      return new Object[]{324};
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      Assert.assertTrue(rs.next());
      Assert.assertEquals(1, rs.getInt("e_status"));
    }
  },

  SURVEY_STATUS_BY_REUSABLEID("SELECT e_status FROM [SURVEY_TABLE] WHERE reusable_id = %s")
  {
    public Object[] getTestInput()
    {
      return new Object[]{"anything"};
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      Assert.assertFalse(rs.next());
    }
  },
  
  /**
   * A three-element list expands to IN (?,?,?); the test only expects no matching rows.
   */
  SURVEYID_BY_REUSABLEID("SELECT surveyid FROM [SURVEY_TABLE] WHERE reusable_id IN (%s)")
  {
    public Object[] getTestInput()
    {
      return new Object[]{Empty.buildList("anything").add("another").add("third").get()};
    }

    public void testOutput(ResultSet rs) throws Exception
    {
      Assert.assertFalse(rs.next());
    }
  };
  
  /**
   * The unmodified text; inject never changes it, so every constant can be reused with different
   * injections.
   */
  private final String pattern;

  AnticheatingSQL(String pattern)
  {
    this.pattern = pattern;
  }

  public abstract Object[] getTestInput();
  public abstract void testOutput(ResultSet rs) throws Exception;

  /**
   * An immutable copy holding an already modified pattern; chained inject calls replace one marker
   * per call, each returning a new object.
   */
  private static class ModifiedAnticheatingQuery implements ModifiableAnticheatingQuery
  {
    private final String pattern;

    private ModifiedAnticheatingQuery(String pattern)
    {
      this.pattern = pattern;
    }

    public Pair<String, Object[]> getCommand(Object... parameters)
    {
      return AnticheatingSQL.getCommand(pattern, parameters);
    }

    public ModifiableAnticheatingQuery inject(Injectable key, String value)
    {
      // String.replace substitutes every occurrence of the literal marker, so a marker used twice
      // is replaced in both places.
      return new ModifiedAnticheatingQuery(pattern.replace(key.stringKey(), value));
    }
  }

  /**
   * Returns a new ModifiableAnticheatingQuery with the key replaced by the value.
   */
  public ModifiableAnticheatingQuery inject(Injectable key, String value)
  {
    // Returns a new object each call; the constant itself keeps its markers.
    return new ModifiedAnticheatingQuery(pattern.replace(key.stringKey(), value));
  }

  /**
   * @param parameters The parameters. A collection parameter is expanded into one placeholder per element.
   * @return the sql string with placeholders and the flattened array of parameters
   */
  public Pair<String, Object[]> getCommand(Object... parameters)
  {
    return getCommand(pattern, parameters);
  }

  /**
   * Builds one placeholder string per parameter and passes them to String.format, so the parameter
   * count must match the %s slots; too few makes String.format throw, while extras are ignored.
   */
  private static Pair<String, Object[]> getCommand(String pattern, Object... parameters)
  {
    List<Object> sqlParams = Empty.list();
    // A String array typed as Object[] so it can be handed to String.format as the varargs array,
    // filling %s slots in order.
    Object[] questionMarks = new String[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i] instanceof Collection) {
        Collection<?> asCollection = (Collection<?>) parameters[i];
        // Elements go into sqlParams in collection iteration order, which then matches the order
        // of their question marks.
        sqlParams.addAll(asCollection);
        questionMarks[i] = getCommaSepQuestionMarks(asCollection.size());
      }
      else {
        sqlParams.add(parameters[i]);
        questionMarks[i] = "?";
      }
    }

    // Example: NEXT_SURVEY_CHUNK with (after, after, 46, 11) gives four single ? placeholders and
    // the same four values.
    return Pair.cons(String.format(pattern, questionMarks), sqlParams.toArray());
  }

  /**
   * Returns count question marks joined by commas; 0 gives an empty string.
   */
  private static String getCommaSepQuestionMarks(int count)
  {
    if (count == 0)
      return "";
    if (count == 1)
      return "?";
    StringBuilder sb = Empty.sb();
    // Post-decrement: for count 3 the loop runs with remaining 2, 1 and 0, adding a comma after
    // the first two, giving "?,?,?".
    while (count-- != 0) {
      sb.append("?");
      if (count > 0)
        sb.append(",");
    }
    return sb.toString();
  }
}
