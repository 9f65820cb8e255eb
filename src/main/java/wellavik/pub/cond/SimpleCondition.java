/*
 * Base for single-field conditions: stores the field and reports it to visitors.
 */
package wellavik.pub.cond;

import wellavik.pub.spec.Field;

public abstract class SimpleCondition<X> extends Condition
{ 
  protected Field<X> lhs;

  public SimpleCondition(Field<X> lhs)
  { this.lhs = lhs;
  }
  
  @Override
  public void accept(SCVisitor scv)
  { scv.visitField(lhs);
  }
  
  public Field<X> getLHS()
  { return lhs;
  }

}
