package common.express.ace;

import tiny.Pair;

/** A SQL query pattern whose keys can be replaced before it is run. */
public interface ModifiableAnticheatingQuery
{
  public ModifiableAnticheatingQuery inject(Injectable key, String value);
  /**
   * @param parameters The parameters. A collection parameter is expanded into one placeholder per element.
   * @return the sql string with placeholders and the flattened array of parameters
   */
  public Pair<String, Object[]> getCommand(Object... parameters);

  // Types of keys that can be replaced in a query.
  public static enum Injectable
  {
    /**
     * In a pattern each key is written as its name in square brackets, for example
     * "[SURVEY_TABLE]".
     */
    SURVEY_TABLE, UNIT_FIELD, QUESTIONS;

    String stringKey()
    {
      return "[" + name() + "]";
    }
  }
}
