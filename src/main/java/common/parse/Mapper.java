package common.parse;

import java.util.Iterator;

/**
 * Wraps another Stream and converts each element it yields, skipping any element whose conversion
 * returns null; get returns null only when the source does.
 */
public abstract class Mapper<X,Y> implements Stream<Y> {
    private final Stream<X> src;
    
    public Mapper(Stream<X> src) {
        this.src = src;
    }
    
    @Override
    public Y get() {
        while (true) {
            X value = src.get();
            if (value == null) return null;
            Y result = convert(value);
            if (result != null) return result;
        }
    }

    public abstract Y convert(X x);

    @Override
    public Iterator<Y> iterator() {
        return StreamTool.iterator(this);
    }
}
