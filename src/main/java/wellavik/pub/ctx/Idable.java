/*
 * An object exposing an identifier of type X.
 */
package wellavik.pub.ctx;

public interface Idable<X> {
  X getId();
}
