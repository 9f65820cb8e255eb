/*
 * Pairs a regex match with a token type and a group offset, so the token's group n is match group
 * n plus the offset. For example, with an offset of 3, group(1) reads match group 4, and text()
 * reads match group 3.
 */
package common.parse;

import common.Immutable;

import java.util.regex.MatchResult;

@Immutable
public class Token<TT> {
  public Token(MatchResult m, TT type,final int groupOfs) {
    this.m = m;
    this.type = type;
    this.groupOfs = groupOfs;
  }

  private final MatchResult m;
  private final int groupOfs;
  public final TT type;

  public String group(int n) {
    return m.group(n+groupOfs);
  }

  public int start(int n) {
    return m.start(n+groupOfs);
  }

  public int end(int n) {
    return m.end(n+groupOfs);
  }
  
  public String toString(){
    return type+": '"+text()+"'";
  }
  public String text() {
    return group(0);
  }

  public Token<TT> withType(TT t) {
    // Shares the same match and offset; only the type changes.
    return new Token<TT>(m,t,groupOfs);
  }
}
