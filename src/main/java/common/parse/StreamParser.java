/*
 * Wraps a token stream with look-ahead and adds matching helpers for a hand-written
 * recursive-descent parser, comparing token types by reference. Single-token checks differ in how
 * they consume: peek(T) never consumes, take and eat consume only on a match, and demand always
 * consumes one token and throws on a mismatch. nToM and separatedBy return lazy iterables that
 * read from this same parser as they are iterated, so loop bodies may consume tokens between
 * elements.
 */
package common.parse;

import common.Tiny;

import java.util.Iterator;

import tiny.Rethrow;

public class StreamParser<T> extends PeekStream<Token<T>> {


  public StreamParser(Stream<Token<T>> source) {
    super(source);
  }

  public static <T> StreamParser<T> make(Stream<Token<T>> src) {
    return new StreamParser<T>(src);
  }

  public Iterable<StreamParser<T>> separatedBy(final T sep) {
    final StreamParser<T> outer = this;
    return Tiny.onceIterable(new Iterator<StreamParser<T>>() {
      boolean first = true;

      public boolean hasNext() {
        // True on the first call; after that, only while the next token is the separator.
        return (!first == false
        || (peek() != null && peek().type == sep));
      }

      public StreamParser<T> next() {
        assert hasNext();
        // Every element after the first consumes its leading separator. Each element is this same
        // parser, so the caller parses one item per iteration.
        if (!first) demand(sep);
        first = false;
        return outer;
      }

      public void remove() {
        throw new AbstractMethodError();
      }
    });
  }
  public Iterable<Token<T>> nToM(final T ty, final int n, final int m) {
    return StreamTool.iterable(new Stream.Base<Token<T>>() {
      int i = 0;
      @Override public Token<T> get() {
        try {
          // An m of zero or less means no upper bound.
          if (m>0 && i>=m){ 
            return null;
          }
          Token<T> t = peek();
          boolean match = t != null && t.type == ty;
          if (!match) {
            // Running out of matches before n have been read is a parse error; after that, a
            // non-matching token just ends the sequence and is left unconsumed. For example,
            // oneOrMore(SECTION) on "A b" yields A, then stops at b.
            if (i<n) throw expected(ty, t);
            return null;
          } else {
            i++;
            StreamParser.this.get();
            return t;
          }
        } catch (Exception re) {
          // Any failure is rethrown with a note naming the token type being looped over.
          throw Rethrow.rethrowWithComment(re,"(n-m loop looking for "+ty+")");
        }
      }
    });
  }

  public ParseException expected(T ty, Token<T> t) {
    // A null type means end of stream was expected, as assertAtEnd uses it.
    return new ParseException("Expected " + (ty==null ? "end of stream" : ty) + ", got "
        + (t==null ? "end of stream" : t));
  }

  public Iterable<Token<T>> oneOrMore(T t) {
    return nToM(t, 1, 0);
  }

  public Iterable<Token<T>> zeroOrMore(T t) {
    return nToM(t, 0, 0);
  }

  public String peek(T t) {
    Token<T> token = peek();
    return token != null && token.type == t ? token.text() : null;
  }
  public String take(T t) {
    Token<T> token = peek();
    return token != null && token.type == t ? get().text() : null;
  }

  public boolean eat(T t) {
    Token<T> token = peek();
    if (token != null && token.type == t) {
      get();
      return true;
    }
    return false;
  }

  public String demand(T t) {
    // Consumes the token before checking it, so a mismatch still advances the stream.
    Token<T> token = get();
    if (token != null && token.type == t) return token.text();
    throw expected(t, token);
  }

  public String demand(T t, String msg, Object... args) {
    Token<T> token = get();
    if (token != null && token.type == t) return token.text();
    throw new ParseException(String.format(msg, args));
  }

  public static <X extends Enum> StreamParser<X> of(Stream<Token<X>> name) {
    return new StreamParser<X>(name);
  }

  public void assertAtEnd() {
    Token<T> t = peek();
    if (t != null) throw expected(null, t);
    
  }
}
