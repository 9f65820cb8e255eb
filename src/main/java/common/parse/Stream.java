package common.parse;

import java.util.Iterator;

/**
 * null marks the end of data, so a stream cannot carry null elements.
 */
public interface Stream<X> extends Iterable<X> {
    /** Returns the next piece of data, or null if there aren't any */
    X get();
    
    static abstract class Base<T> implements Stream<T> {
        @Override
        public Iterator<T> iterator() {
            return StreamTool.iterator(this);
        }
    }
}
