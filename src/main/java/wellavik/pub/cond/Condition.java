package wellavik.pub.cond;

import common.Called;
import common.xml.XContext;
import common.xml.tag.XStringable;

import org.xml.sax.SAXException;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.StringField;

/**
 * The superclass of all restrictions.
 * <p>
 * Conditions can be combined with and/or
 * and also be converted to their VXML variants.
 */
public abstract class Condition implements XStringable
{
   /**
    * TRUE is an AND with no children and prints as "true". toXmlAttrString writes no attribute for
    * it.
    */
   public static final Condition TRUE = new SurveyAND() {
      @Override
      public String toString(XContext ctx) {
         return "true";
      }
   };
   /**
    * FALSE is an OR with no children and prints as "false".
    */
   public static final Condition FALSE = new SurveyOR() {
      @Override
      public String toString( XContext ctx ) {
         return "false";
      }
   };

   /**
    * Visitor over the fields used in a condition.
    */
   public abstract static class SCVisitor
   {
      public void visitField( Field<?> f ) {}
   }

   /** For example,
    * <pre>
    * a or b or c
    * </pre>
    */
   public static class SurveyOR extends CountCondition
   {
      SurveyOR( Condition... child )
      {
         // OR passes MORE and 0 over its children. AND passes EQUAL and the child count. NOT
         // passes EQUAL and 0 over its single child.
         super( ConditionOp.MORE, 0, child );
      }

      @Override
      public String toString( XContext ctx ) throws SAXException {
         return "(" + super.joinBy( " or ", ctx ) + ")";
      }
   }

   /** For example
    * <pre>
    * a and b and c
    * </pre>
    */
   public static class SurveyAND extends CountCondition
   {
      SurveyAND( Condition... child )
      {
         super( ConditionOp.EQUAL, child.length, child );
      }

      @Override
      public String toString( XContext ctx ) throws SAXException {
         return "(" + super.joinBy( " and ", ctx ) + ")";
      }
   }

   public static interface NotStringable
   {
      String toNotString(XContext ctx) throws SAXException;
   }

   /** Context that maps fields to their keys and keys to plain string fields. */
   public static final XContext SYNTAX_ONLY = new XContext.XContextBase() {

      @Override
      public String getKey( Object o, Class<?> cl ) {
         // Only field lookups are supported. The assertion is checked only when assertions are
         // enabled.
         assert cl == Field.class;
         return ((Field<?>)o).getKey();
      }

      @Override
      public Object getObject( String key, Class<?> cl ) {
         assert cl == Field.class;
         // Every key becomes a new StringField, so parsing needs no knowledge of the real field
         // types.
         return new StringField( key );
      }
   };

   public static class SurveyNOT extends CountCondition implements NotStringable
   {
      SurveyNOT( Condition c )
      {
         super( ConditionOp.EQUAL, 0, c );
      }

      @Override
      public String toString( XContext ctx ) throws SAXException {
         // A child that can print its own negation is asked for it. That way "not" of a NOT prints
         // the inner condition instead of nesting "(not (not ...))".
         return children[0] instanceof NotStringable
                 ? ((NotStringable)children[0]).toNotString( ctx )
                 : "(not " + children[0].toString( ctx ) + ")";
      }

      @Override
      public String toNotString( XContext ctx ) throws SAXException
      { return children[0].toString( ctx ); }

      public Condition invert() {
         return children[0];
      }
   }

   public Condition()
   {
   }

   /** Rewrite this (and possibly subexpressions) as an VXML condition.
    */
   public abstract String toVXMLString();

   public abstract boolean trueFor( Context sctx );

   /**
    * Stringify this condition in parser syntax, using the field keys.
    */
   @Override
   public final String toString() 
   {
      try {
         return toString( SYNTAX_ONLY );
      }
      catch (SAXException se) {
         // this doesn't happen
         return "[invalid]";
      }
   }

   public abstract String toString( XContext ctx ) throws SAXException;

   @Override
   @Called("XTagParser")
   public final String toXmlAttrString(XContext ctx) throws SAXException
   {
      // TRUE is tested by identity. Other always-true conditions are still written out.
      if ( this == TRUE )
      { return null; }
      return toString( ctx );
   }


   @Called("XTagParser")
   public static Condition fromXmlAttr(XContext ctx, String str)
   {
      return ConditionParser.parse( str, ctx );
   }



   public abstract void accept( SCVisitor visitor );

   public interface JsBuilder {
      /**
       * Every method returns the builder so calls can be chained, as in emitJS.
       */
      JsBuilder emit( String raw );
      JsBuilder emit( Condition cond );
      JsBuilder emitGetter( Field<?> f );
      JsBuilder emitString( Object f );
   }

   public abstract void emitJS( JsBuilder jb );
}
