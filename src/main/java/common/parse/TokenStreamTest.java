/*
 * Tokenizes with regexes taken from enum annotations, skipping spaces and '#', and walks sections,
 * subsections and contents with nested loops.
 */
package common.parse;

import junit.framework.TestCase;

public class TokenStreamTest extends TestCase {

  static enum Type {
    @RegexTokenizer.ParseAsRegEx("[A-Z]")
    SECTION,
    @RegexTokenizer.ParseAsRegEx("[a-z]")
    SUB,
    @RegexTokenizer.ParseAsRegEx("[0-9]")
    CONTENT,
    @RegexTokenizer.IgnoredToken @RegexTokenizer.ParseAsRegEx("[ #]")
    SPACE
  }

  public void testIt() throws Exception {
    // A prints with b's contents 1 and 2 and with c's 3, and D prints with e's 4 and 5; a
    // subsection with no content would print nothing.
    assertEquals("Ab1 Ab2 Ac3 De4 De5 ",read(
        "A b # 1 2 ## c 3 D e 4 5"));
  }

  public String read(String s){
    RegexTokenizer<Type> rt = RegexTokenizer.withEnum(Type.class);
    StringBuffer sb = new StringBuffer();
    StreamParser<Type> ts = rt.parser(s);
      for (Token<Type> a : ts.oneOrMore(Type.SECTION)) {
        for (Token<Type> b : ts.oneOrMore(Type.SUB)) {
          for (Token<Type> c : ts.zeroOrMore(Type.CONTENT)) {
            String o = a.text()+b.text()+c.text();
            sb.append(o+" ");
          }
        }
      }
      // Fails if any token is left after the loops.
      ts.assertAtEnd();
    return sb.toString();
  }
}
