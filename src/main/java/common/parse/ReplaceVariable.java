package common.parse;

/**
 * Interface of a variable to be used as 'replacement' in a {@link StringTemplate}. The 'value' of the variable is
 * {@link #getValue(Object) computed} by passing an object to this interface's method.
 *
 * @param <T> a class describing the type of an argument for this variable
 */
public interface ReplaceVariable<T> {
    /**
     * Computes the value of a {@link ReplaceVariable} as a function of a specific
     * object representing the context in which the variable is being replaced.
     * 
     * @param t object as context for variable 'substitution' to a value
     * @return the value for this replacement variable
     */
    public Object getValue (T t);
}
