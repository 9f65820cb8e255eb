/*
 * Supplier of X values: get takes no arguments and returns an X.
 */
package common;

public interface IFactory<X> {
    X get();
}
