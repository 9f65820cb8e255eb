/*
 * Builds a CREATE TABLE statement one column at a time; the closing parenthesis is added only when
 * go() triggers end().
 */
package common.db;

public class CreateStatement extends AbstractUpdateStatement {
  
  /**
   * Starts empty and becomes a comma after the first column, so columns are comma-separated with
   * no leading comma.
   */
  private String sep = "";

  CreateStatement(DbConnection<?> dbcon, String table) {
    super(dbcon);
    addSql("CREATE TABLE "+ table +" (");
  }

  public CreateStatement col(String name, String def) {
    addSql(sep);
    addSql(name +" "+ replaceDef(def));
    sep = ",";
    return this;
  }

  /** 
   * @param def an ANSI compatible SQL type definition
   */
  private String replaceDef(String def) {
    // Example: "timestamp" becomes "TIMESTAMP WITH TIME ZONE"; a definition without TIMESTAMP is
    // returned unchanged, keeping its original case.
    String def_uc = def.toUpperCase();
    if (def_uc.contains("TIMESTAMP") && !def_uc.contains("WITH TIME ZONE")) {
      // Store timestamps with time zone
      return def_uc.replace("TIMESTAMP", "TIMESTAMP WITH TIME ZONE");
    }
    return def;
  }
  
  @Override
  public void end() {
    addSql(")");
  }
  
}
