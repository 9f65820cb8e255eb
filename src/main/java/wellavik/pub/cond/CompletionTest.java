package wellavik.pub.cond;

import common.parse.ParseException;

import junit.framework.TestCase;

import wellavik.pub.cond.ParserQueryHit.Place;

import tiny.test.Leaks;

/** Completion tests for the condition parser */
@Leaks(threads=Leaks.LeakingThreadType.FUBAR)
public class CompletionTest extends TestCase {
   /**
    * Tests completion at the caret position marked by "&lt;&gt;" in the text.
    * <p>The expected result is either a {@link ParserQueryHit.Place},
    * the key of the field whose value is being completed, or
    * <code>null</code> if nothing should be matched (a syntax error).
    * The optional flag is the expected result of
    * {@link ParserQueryHit#shouldReplaceToken()}.
    */
   public void test( String s, Object want, boolean... repTok ) {
      // The limit -1 keeps a trailing empty part, so a caret at the end ("foo = <>") still yields
      // two parts. The text must contain the marker.
      String[] parts = s.split( "<>", -1 );
      
      String query = parts[0] + parts[1];
      // The caret offset is the text length before the marker. For example, "foo = <>" gives query
      // "foo = " and caret 6.
      int cp = parts[0].length();
      ParserQueryHit hit;
      try {
         hit = ConditionParser.queryParser( query, cp, Condition.SYNTAX_ONLY );
         if (repTok.length != 0) {
            assertEquals( repTok[0],  hit.shouldReplaceToken() );
         }
      } catch (ParseException ex) {
         // A parse error passes only when no match was expected.
         if ( want == null )
         { return; }
         throw ex;
      }
      if ( want == null ) {
         assertNull( "Shouldn't match for [" + s + "], got " + hit, hit );
         return;
      }
      // Places are enum constants, so identity comparison is enough.
      if ( want instanceof ParserQueryHit.Place && hit.place == want ) {
         return;
      }
      // A string expectation is a field key. It matches only while a field value is being
      // completed.
      if ( want instanceof String && (hit.place == ParserQueryHit.Place.FIELD_VALUE) && hit.field.getKey().equals( want ) ) {
         return;
      }
      fail( "Wanted " + want + ", got " + hit + " for [" + s + "]" );
   }
   
   public void test() {
      // FIELD_NAME (simple)
      test( "<>",
            Place.FIELD_NAME );
      test( "  <>",
            Place.FIELD_NAME );
      test( "(<>",
            Place.FIELD_NAME );
      // Field Value, simple
      test( "foo = <>",
            "foo", false );
      test( "foo = 43 and bar = <>",
            "bar" );
      test( "foo = <> and bar = 43",
            "foo", false );
      // caret inside a longer expression
      test( "bink = 1 and foo = 42 <>and bar = 43",
            Place.BOOL_OPERATOR, true );
      // A caret touching the end of a value still completes that value. One space later it
      // completes the boolean operator.
      test( "bink = 1 and foo = 42<> and bar = 43",
            "foo" );
      test( "bink = 1 and foo = 4<>2 and bar = 43",
            "foo", true );
      test( "bink = 1 and foo = <>42 and bar = 43",
            "foo", true );
      test( "bink = 1 and foo =<> 42 and bar = 43",
            Place.FIELD_OPERATOR, true );
      test( "bink = 1 and foo <>= 42 and bar = 43",
            Place.FIELD_OPERATOR, true );
      test( "bink = 1 and foo<> = 42 and bar = 43",
            Place.FIELD_NAME );
      test( "bink = 1 and <>foo = 42 and bar = 43",
            Place.FIELD_NAME, true );
      test( "bink = 1 and<> foo = 42 and bar = 43",
            Place.BOOL_OPERATOR, true );
      // completing other place markers
      test( "foo <>",
            Place.FIELD_OPERATOR );
      test( "(foo = 1 and <>",
            Place.FIELD_NAME );
      // Errors
      test( "error and <>",
            null );
      // An unparseable earlier token stops completion even though the caret is after a field name.
      test( "foo = @ or bar<>",
            null );
      // Strings
      test( "foo = 'bla<>",
            "foo" );
      test( "foo = 'bla'<>",
            "foo" );
      test( "foo = 'bla' and <>",
            Place.FIELD_NAME );
      test( "foo = 'bla and bonk = <>",
            "foo" );
      test( "foo = 'bla and bonk = '<>",
            "foo" );
      // Other
      test( "foo in {'Bonk', <>}",
            "foo", false );
      test( "foo = '<>",
            "foo", true );
   }
}
