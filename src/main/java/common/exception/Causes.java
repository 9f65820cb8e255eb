/*
 * Collects the Throwables held directly in the fields of one Throwable, reading every declared
 * field of its class and of each superclass below Object through reflection. A field whose value
 * is a Throwable is taken, and so is each Throwable element of a Collection-valued field. The
 * search does not recurse into the Throwables it finds.
 */
package common.exception;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Set;

import tiny.Empty;

/**
 * Finds and returns all Throwables that are part of an important Throwable
 * object graph.
 */
public class Causes
{
  public static Collection<Throwable> of(Throwable t)
  {
    Set<Throwable> foundCauses = Empty.hashSet();
    for (Class c = t.getClass(); c != Object.class; c = c.getSuperclass()) {
      Field[] fields = c.getDeclaredFields();
      // Private fields need access turned on before get can read them.
      AccessibleObject.setAccessible(fields, true);
      for (Field f : fields) {
        try {
          Object v = f.get(t);
          if (v instanceof Throwable)
            foundCauses.add((Throwable) v);
          if (v instanceof Collection)
            for (Object child : (Collection) v)
              if (child instanceof Throwable)
                foundCauses.add((Throwable) child);
        } catch (Exception e) {
          // A field that cannot be read is reported and skipped, so one failure does not end the
          // scan.
          System.err.println("Trying to get nested exception from " + f + " of " + t);
        }
      }
    }
    // Drops the Throwable itself, which appears when one of its fields refers back to it, as a
    // cause field still pointing at its own object does.
    foundCauses.remove(t);
    return foundCauses;
  }
}
