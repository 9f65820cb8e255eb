package common;

/** A Mapper to an int external form. */
public interface IntMapper<X> extends Mapper<X, Integer> {
}
