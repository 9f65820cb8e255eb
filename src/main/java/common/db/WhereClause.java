/*
 * Turns a column name plus one operator call into an SQL condition with ? placeholders, and hands
 * the text and its values to a target through addWhere and addArgument. A statement passes itself
 * as the target and gets itself back for chaining. The static where factory makes a standalone
 * clause that targets itself and keeps the condition and arguments for getWhere and getArguments.
 * Every operator ends in with, which adds the values before the condition text.
 */
package common.db;

import java.util.Collection;
import java.util.List;

import tiny.Empty;

/**
 * A fluent API for generating a where clause for a SELECT, DELETE, or UPDATE
 * statement.
 */
public class WhereClause<X extends IStatementTakingWhere> implements IStatementTakingWhere
{
  private final X x;
  private final String field;
  private String myWhere;

  protected WhereClause(X x, String field)
  {
    // A null target means the clause collects its own output; the double cast only satisfies the
    // generic type.
    this.x = x == null ? (X) (Object) this : x;
    this.field = field;
  }

  private WhereClause(String field)
  {
    this(null, field);
  }

  public X in(Collection<? extends Object> values)
  {
    return in(values, false);
  }

  public X notIn(Collection<? extends Object> values)
  {
    return in(values, true);
  }

  /**
   * Example: in([3, 7]) on field "id" binds 3 and 7 in iteration order and writes "id IN (?,?)";
   * notIn writes "id NOT IN (?,?)". An empty collection throws, because no placeholder list could
   * be written.
   */
  private X in(Collection<? extends Object> values, boolean not)
  {
    if (values.isEmpty()) {
      throw new RuntimeException("In cannot take an empty collection");
    }
    StringBuilder sb = Empty.sb();
    if (not) {
      sb.append("NOT ");
    }
    sb.append("IN (");
    String sep = "";
    for (Object o : values) {
      sb.append(sep);
      sb.append("?");
      sep = ",";
      x.addArgument(o);
    }
    sb.append(")");
    return with(sb.toString());
  }

  public X rawClause(String rawClause)
  {
    return with(rawClause);
  }

  public X eq(Object value)
  {
    return op("=", value);
  }

  public X ne(Object value)
  {
    return op("!=", value);
  }

  public X lt(Object value)
  {
    return op("<", value);
  }

  public X gt(Object value)
  {
    return op(">", value);
  }

  public X like(String value)
  {
    return op("LIKE", value);
  }

  /**
   * Example: gt(5) on field "age" binds 5 and writes "age > ?".
   */
  private X op(String op, Object value)
  {
    return with(op + " ?", value);
  }

  public X isNull()
  {
    return with("IS NULL");
  }

  public X notNull()
  {
    return with("IS NOT NULL");
  }

  public static WhereClause<WhereClause> where(String field)
  {
    return new WhereClause(field);
  }

  private X with(String s, Object... values)
  {
    for (Object o : values)
      x.addArgument(o);
    x.addWhere(field + " " + s);
    return x;
  }

  private List<Object> myArguments = Empty.list();

  @Override
  public void addWhere(String s)
  {
    // Replaces rather than appends, so a standalone clause keeps only its latest condition while
    // its arguments keep accumulating.
    myWhere = s;
  }

  @Override
  public void addArgument(Object o)
  {
    myArguments.add(o);
  }

  List<Object> getArguments()
  {
    return myArguments;
  }

  String getWhere()
  {
    return myWhere;
  }
}
