/*
 * Carries, as an unchecked exception, where parsing stopped: the slot that was expected, the token
 * found there, and for values the field being filled. shouldReplaceToken checks from the token
 * type and that slot whether the token belongs in the expected slot.
 */
package wellavik.pub.cond;

import common.parse.Token;

import wellavik.pub.spec.Field;

public class ParserQueryHit extends RuntimeException
{ public enum Place { FIELD_NAME, FIELD_VALUE, FIELD_OPERATOR, BOOL_OPERATOR, FILTER_NAME };
  public final Place place;
  public final Token<ConditionParser.TT> token;
  public final Field<?> field; // If non-null, we're parsing a value, and we know the field name.
  
  public boolean shouldReplaceToken()
  { boolean r=true;
    // Without a token there is nothing to replace.
    if (token==null) return false;
    // Each group of token types is replaceable only in its own slot: field operators, boolean
    // operators, field names, or names and values; keyword-like tokens and brackets never are.
    switch (token.type)
    { case WHITESPACE:
      case OF:
      case REQUIRES:
      case SUBSAMPLE:
      case IS_A_VALID_SURVEY_CODE:
      case SCRIPT:
      case MATCHES:
      case PARSER_QUERY:
      case UNKNOWN:
        r = false; break;
        
      case COUNT_OP:                      
      case IN:                            
      case PRESENT:                       
      case MISSING:                       
      case MATCHES_LITERAL:             
      case DOTDOT:                        
      case NOT_EQUAL:
      case EQUALS:
      case COMPARE_OP:
        // An EQUALS token is replaceable when a field operator was expected, but not when a field
        // name was.
        if (place==Place.FIELD_OPERATOR) r = true; else r=false;
        break; 
          
      case AND:                           
      case BUT:                           
      case OR:                            
      case NOT:
      case BANG:
        if (place==Place.BOOL_OPERATOR) r = true; else r=false; 
        break;
        
      case TRUE:
      case FALSE:
      case TEXT:
      case FILTER:
        if (place==Place.FIELD_NAME) r = true; else r=false;
        break;
      
      case LPAR:                          
      case RPAR:                          
      case LBRACE:                        
      case RBRACE:                        
      case LBRACK:                        
      case RBRACK:                        
      case COMMA:
        r=false; break;
        
      case IDENTIFIER:
      case NUMBER:                        
      case STRING_LITERAL:                
      case PARTIAL_STRING:
        // Identifiers, numbers and string literals can stand for either a field name or a value.
        if (place==Place.FIELD_NAME || place==Place.FIELD_VALUE) r = true; else r=false;
        break;
        
      // Any token type not listed above is not replaceable.
      default: r = false;
    }
    return r;
       
  }
  
  /**
   * Package-private, so only code in this package raises these hits.
   */
  ParserQueryHit(Place p, 
                 Token<ConditionParser.TT> token, 
                 Field<?> field)
  { this.place = p;
    this.token = token;
    this.field = field;
  }
  
}
