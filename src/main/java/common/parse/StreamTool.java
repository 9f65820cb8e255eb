/*
 * Adapts between Iterators, Iterables and Streams, where a null element marks the end of a stream,
 * and adds trimming and tracing wrappers. Iterators built here decide hasNext by peeking through a
 * PeekStream, so a null element ends iteration.
 */
package common.parse;

import common.Common;
import common.Tiny;

import java.util.Iterator;

public class StreamTool {
  public static <X> Stream<X> stream(final Iterator<X> src) {
    return new Stream.Base<X>() {
      @Override public X get() {
        // A null element from the iterator is indistinguishable from the end and stops the stream
        // early.
        return src.hasNext() ? src.next() : null;
      }
    };
  }

  public static <X> Iterable<X> iterable(Stream<X> src) {
    PeekStream<X> ps = new PeekStream<X>(src);

    return Tiny.onceIterable(iterator(ps));
  }
  public static <X> Iterator<X> iterator(Stream<X> ps) {
    return iterator(new PeekStream<X>(ps));
  }
  public static <X> Iterator<X> iterator(final PeekStream<X> ps) {
    return new Iterator<X>() {
      public boolean hasNext() {
        if (ps.peek() != null) return true;
        return false;
      }
      public X next() {
        return ps.get();
      }
      public void remove() {
        throw new RuntimeException("Can't remove from stream");
      }
    };
  }

  public static Stream<String> trim(LineStream input) {
    return new Mapper<String, String>(input) {
      @Override public String convert(String s) {
        s = s.trim();
        // Lines that are blank after trimming become null.
        return "".equals(s) ? null : s;
      }
    };
  }

  public static <X> StreamParser<X> trace(final Common.Color color,StreamParser<X> p) {
    // The new parser reads the traced wrapper of p's underlying source.
    return new StreamParser<X>(trace(color, p.source));
  }
  
  public static <X> Stream<X> trace(final Common.Color color,final Stream<X> p) {
    return new Stream.Base<X>() {
      @Override public X get() {
        try {
          X x = p.get();
          // Each element read, including the null that ends the stream, is printed; exceptions are
          // printed and rethrown unchanged.
          color.println("get: "+x);
          return x;
        } catch (RuntimeException e) {
          color.println("throw: "+e);
          throw e;
        }
      }
    };
  }
}
