/*
 * Collects SQL text and its positional bind arguments for subclasses, which append fragments in
 * order; each argument must be added in the same order as its placeholder.
 */
package common.db;

import java.util.List;

import tiny.Empty;

public abstract class AbstractStatement {

  private final StringBuilder pre = Empty.sb();
  
  private final List<Object> args = Empty.list();
  
  protected void addSql(String s) {
    pre.append(s);
  }

  public void addArgument(Object o) {
    args.add(o);
  }
  
  protected StringBuilder getSql() {
    return pre;
  }
  
  protected List<Object> getArguments() {
    return args;
  }
  
}
