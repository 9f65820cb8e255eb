package common.parse;

/**
 * A {@link ReplaceVariable} for a constant
 *
 * @param <T> a class describing the type of an argument for this variable
 */
public class ConstantReplaceVariable<T> implements ReplaceVariable<T> {
    private String value;
    
    /**
     * Create a constant replace variable
     * 
     * @param value value for this replace variable
     */
    public ConstantReplaceVariable (String value) {
        this.value = value;
    }

    /**
     * Ignores the context argument, so every t, including null, gives the same string.
     */
    @Override
    public String getValue(T t) {
        return value;
    }
}
