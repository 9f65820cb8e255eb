/*
 * Five comparison operators, each pairing a display word with a symbol; compare maps the sign of
 * compareTo to a boolean. from looks up an operator by display word and fromOp by symbol, both
 * ignoring case and returning null when nothing matches.
 */
package wellavik.pub.cond;

/** For "greater than", "less than"  or "equal" */
public enum ConditionOp
{
   LESS( "LESS THAN", "<" ) {
      @Override
      boolean compare(Comparable a, Comparable b ) { 
         // For example compare(3, 5) gets a negative compareTo, so LESS returns true.
         if (a.compareTo( b ) < 0) {
            return true;
         }
         return false;
      }
   },
   MORE( "MORE THAN", ">" ) {
      @Override
      boolean compare(Comparable a, Comparable b ) { 
         if (a.compareTo( b ) > 0) {
            return true;
         }
         return false;
      }
   },
   LESSEQUAL( "AT MOST", "<=" ) {
      @Override
      boolean compare(Comparable a, Comparable b ) { 
         if (a.compareTo( b ) <= 0) {
            return true;
         }
         return false;
      }
   },
   MOREEQUAL( "AT LEAST", ">=" ) {
      @Override
      boolean compare(Comparable a, Comparable b ) { 
         if (a.compareTo( b ) >= 0) {
            return true;
         }
         return false;
      }
   },
   EQUAL( "EXACTLY", "=" ) {
      @Override
      boolean compare(Comparable a, Comparable b ) { 
         if (a.compareTo( b ) == 0) {
            return true;
         }
         return false;
      }
      // JavaScript needs "==" for equality, since "=" would be assignment there.
      @Override
      public String toJsOp() {
         return "==";
      }
   },
   ;

   /**
    * Calls compareTo on raw types, so both arguments must be non-null and comparable to each
    * other.
    */
   abstract boolean compare(Comparable a, Comparable b );

   private ConditionOp( String showas, String mathOp )
   {
      this.mathOp = mathOp;
      this.showas = showas;
   }

   @Override
   public String toString() 
   {
      return showas;
   }

   private final String mathOp;
   private final String showas;

   public String toMathOp() {
      return mathOp;
   }

   public String toJsOp() {
      return mathOp;
   }

   /**
    * For example from("at least") returns MOREEQUAL, while from(">=") returns null.
    */
   public static ConditionOp from( String s )
   {
      for ( ConditionOp c : values() ) {
         if ( c.showas.equalsIgnoreCase( s ) )
         { return c; }
      }
      return null;

   }

   /**
    * fromOp("==") returns null, because EQUAL's stored symbol is "="; "==" exists only as its
    * JavaScript form.
    */
   public static ConditionOp fromOp( String s )
   {
      for ( ConditionOp c : values() ) {
         if ( c.mathOp.equalsIgnoreCase( s ) )
         { return c; }
      }
      return null;
   }
}
