/*
 * Converts values between a type K and an external type V in both directions, and exposes the
 * Class of each.
 */
package common;

public interface Mapper<K, V> {
    Class<K> getType();
    Class<V> getExternalType();
    V toExternal(K key);
    K fromExternal(V value);
}
