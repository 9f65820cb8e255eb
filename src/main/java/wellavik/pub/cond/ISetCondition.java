/*
 * Lets callers read a condition's field and the finite set of values that make it true.
 */
package wellavik.pub.cond;

import java.util.Collection;

import wellavik.pub.spec.Field;

public interface ISetCondition<X>
{ public Field<X> getLHS();
  public Collection<X> getMatchingValues();
}
