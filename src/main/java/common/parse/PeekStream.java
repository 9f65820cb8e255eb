package common.parse;

/**
 * A {@link Stream} that allows for a look ahead of one element.
 *
 * @param <X> token type
 */
public class PeekStream<X> extends Stream.Base<X> {
    final Stream<X> source;
    private boolean hasLookAhead;
    private X lookAhead;
    
    public PeekStream (Stream<X> source) {
        this.source = source;
    }
    
    /**
     * Only one element can be held. unget after peek, or a second unget, throws.
     */
    public X unget (X x) {
        if (hasLookAhead)
            throw new RuntimeException ("Can't unget with lookahead");
        this.hasLookAhead = true;
        this.lookAhead = x;
        return lookAhead;
    }
    
    /**
     * Fetches the next token from the stream. A token
     * can be 'ungotten' by calling the {@link #unget(Object)}
     * method, which will return that token on the next {@link #get()}.
     * @return the next token from the stream
     */
    @Override
    public X get() {
        if (hasLookAhead) {
            hasLookAhead = false;
            return lookAhead;
        } else
            return source.get();
    }

    /**
     * This method allows for a look ahead of one element.
     * @return the next token from the stream without consuming it
     */
    public X peek() {
        if (hasLookAhead)
            return lookAhead;
        // No look ahead yet.
        hasLookAhead = true;
        // Stores the source's result even when it is null, so the end of the stream is remembered
        // and the next get returns it without asking the source again.
        lookAhead = source.get();
        return lookAhead;
    }
}
