package wellavik.pub.cond;

import common.parse.ParseException;
import common.parse.RegexTokenizer;
import common.parse.RegexTokenizer.IgnoredToken;
import common.parse.RegexTokenizer.ParseAsCustom;
import common.parse.RegexTokenizer.ParseAsKeyword;
import common.parse.RegexTokenizer.ParseAsLiteral;
import common.parse.RegexTokenizer.ParseAsRegEx;
import common.parse.SimpleMatchResult;
import common.parse.Stream;
import common.parse.StreamParser;
import common.parse.Token;
import common.xml.XContext;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.SAXException;

import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

import tiny.Empty;

/**
 * Parses condition strings into conditions.
 *
 * <p>This is a simple recursive-descent parser -- since there are only logical operators, conditions can be layered
 * into several "precedence levels."
 *
 */
public class ConditionParser
{
	/**
	 * A class to support quoted-string parsing
	 */
	public static class StringLiteralMatcher implements RegexTokenizer.CustomMatcher
	{
		@Override
		public MatchResult find( String str, int start )
		{
			char firstCh = str.charAt( start );
			if( firstCh == '"' || firstCh == '\'' )
			{
				// A backslash skips the next character, so an escaped quote does not close the
				// literal; for 'a\'b' the match covers all six characters.
				for( int idx = start + 1; idx < str.length(); idx++ )
					if( str.charAt( idx ) == firstCh )
						return new SimpleMatchResult( str, start, idx + 1 );
					else if( str.charAt( idx ) == '\\' )
						idx++;
				// An unterminated literal gives no match here; PARTIAL_STRING then covers the open
				// quote and the rest of the input.
				return null;
			}
			return null;
		};
	}

	enum TT
	{
		@ParseAsRegEx( "\\s+" ) @IgnoredToken
		WHITESPACE,

		// Whitelist of comparison operators that should be regular expressions
		@ParseAsRegEx( "\\b(at most|at least|less than|more than|exactly)\\b" )
		COUNT_OP,

		// Collection of keywords, which are collected into KEYWORDS
		@ParseAsKeyword
		AND,
		@ParseAsKeyword
		BUT,
		@ParseAsKeyword
		OR,
		@ParseAsKeyword
		TRUE,
		@ParseAsKeyword
		FALSE,
		@ParseAsKeyword
		NOT,
		@ParseAsKeyword
		IN,
		@ParseAsKeyword
		OF,
		@ParseAsKeyword
		PRESENT,
		@ParseAsKeyword
		MISSING,
		@ParseAsKeyword
		REQUIRES,
		@ParseAsKeyword
		SUBSAMPLE,
		@ParseAsKeyword
		TEXT,
		@ParseAsKeyword
		FILTER,
		@ParseAsKeyword
		IS_A_VALID_SURVEY_CODE,
		@ParseAsKeyword
		SCRIPT,
		@ParseAsKeyword
		MATCHES,

		// Collection of terminals, which should be identified by exact literal match
		@ParseAsLiteral( "~" )
		MATCHES_LITERAL,
		@ParseAsLiteral( "(" )
		LPAR,
		@ParseAsLiteral( ")" )
		RPAR,
		@ParseAsLiteral( "{" )
		LBRACE,
		@ParseAsLiteral( "}" )
		RBRACE,
		@ParseAsLiteral( "[" )
		LBRACK,
		@ParseAsLiteral( "]" )
		RBRACK,
		@ParseAsLiteral( ".." )
		DOTDOT,
		/**
		 * Both spellings give NOT_EQUAL; the two-character form shares its first character with
		 * BANG and its second with EQUALS.
		 */
		@ParseAsRegEx( "\u2260|!=" )
		NOT_EQUAL,
		@ParseAsLiteral( "!" )
		BANG,
		@ParseAsLiteral( "," )
		COMMA,
		@ParseAsLiteral( "=" )
		EQUALS,

		// Collection of regular expressions, which don't conflict with literal match
		@ParseAsRegEx( "<=|>=|<|>" )
		COMPARE_OP,
		@ParseAsRegEx( "[a-zA-Z][a-zA-Z0-9_-]*" )
		IDENTIFIER,
		@ParseAsRegEx( NUMBER_REGEX )
		NUMBER,
		@ParseAsCustom( StringLiteralMatcher.class )
		STRING_LITERAL,
		@ParseAsRegEx( "'[^']*|\"[^\"]*" )
		PARTIAL_STRING,
		/**
		 * "(?!)" can never match, so the tokenizer never produces this type from text; it only
		 * appears through the filtered stream in queryParser.
		 */
		@ParseAsRegEx( "(?!)" )
		PARSER_QUERY,

		// A regular expression which is guaranteed to match anything (for errors)
		@ParseAsRegEx( ".{1,7}" )
		UNKNOWN,
	}

	/**
	 * A collection of keywords which should be avoided in variable names, since they conflict with condition keywords.
	 */
	private static final Set<String> KEYWORDS;

	static
	{
		KEYWORDS = Empty.hashSet();
		// Enum constants are public static fields, so every keyword-annotated constant name lands
		// in KEYWORDS, including IS_A_VALID_SURVEY_CODE.
		for( java.lang.reflect.Field field : TT.class.getFields() )
			if( field.isAnnotationPresent( ParseAsKeyword.class ) )
				KEYWORDS.add( field.getName() );
	}

	/**
	 * The regular expression for a number
	 */
	private static final String NUMBER_REGEX = "-?\\b\\d+\\b";

	/**
	 * An object that does all the dirty stream parsing work
	 */
	private final static RegexTokenizer<TT> LEXER_CFG;

	/**
	 * An object that does all the dirty stream parsing work
	 */
	private StreamParser<TT> lexer;

	/**
	 * For parsing variables into conditions, which requires a survey object.
	 */
	private final XContext ctx;

	/**
	 * A message that is reported when a condition is syntactically valid, but not tested for semantic errors (such as
	 * undeclared variable names).
	 */
	public final static String PLEASEVALIDATE =
			"CAUTION: Syntax validated.  Please TEST your rule "
			+ "(i.e., syntax will validate even if you use a non-existent alternative or field)";

	/**
	 * Constructs a condition parser object
	 */
	private ConditionParser( StreamParser<TT> lexer, XContext ctx )
	{
		this.lexer = lexer;
		this.ctx = ctx;
	}

	/**
	 * Returns <code>true</code> when an "IDENTIFIER" wouldn't make sense as a variable name, i.e. when it equals one
	 * of the keywords, ignoring case.
	 */
	public static boolean isKeyword( String string )
	{
		// Uppercasing makes "and" and "And" both count as keywords.
		return KEYWORDS.contains( string.toUpperCase() );
	}

	/**
	 * Parses an entire expression
	 */
	private Condition expression()
	{
		Condition res = expression0();
		// REQUIRES binds loosest and is taken at most once; in "a requires b requires c" the
		// second REQUIRES is left over and fails at the end-of-input check.
		if( lexer.eat( TT.REQUIRES ) )
			res = Conditions.implies( res, expression0() );
		return res;
	}

	private Condition expression0()
	{
		Condition res = term();
		while( lexer.eat( TT.OR ) )
			res = Conditions.or( res, term() );
		// Reached after a complete term, where only a boolean operator could follow.
		if( lexer.eat( TT.PARSER_QUERY ) )
			throw new ParserQueryHit( ParserQueryHit.Place.BOOL_OPERATOR, lexer.get(), null );
		return res;
	}

	private Condition term()
	{
		Condition res = factor();
		// BUT is a synonym for AND. Chains fold to the left, so "a and b and c" becomes and(and(a,
		// b), c).
		while( lexer.eat( TT.AND ) || lexer.eat( TT.BUT ) )
			res = Conditions.and( res, factor() );
		return res;
	}

	private Condition factor()
	{
		// Negation applies to a single factor, so "not a and b" means (not a) and b.
		if( lexer.eat( TT.BANG ) || lexer.eat( TT.NOT ) )
			return Conditions.not( factor() );
		if( lexer.eat( TT.TRUE ) )
			return Condition.TRUE;
		if( lexer.eat( TT.FALSE ) )
			return Condition.FALSE;
		if( lexer.eat( TT.LPAR ) )
		{
			Condition s = expression();
			lexer.demand( TT.RPAR, "Expected a closing parenthesis after '%s'", s );
			return s;
		}
		if( lexer.eat( TT.SUBSAMPLE ) )
		{
			int pos = constantFor( new IntField( "dummy" ) );
			lexer.take( TT.IN );
			int count = constantFor( new IntField( "dummy" ) );
			lexer.take( TT.OF );
			List<Condition> lc = expressionList();
			return new SubsampleCondition( pos, count, lc );
		}
		if( lexer.eat( TT.SCRIPT ) )
		{
			lexer.demand( TT.LPAR );
			String script = constantFor( new StringField( "dummy" ) );
			lexer.demand( TT.RPAR );
			return new ScriptCondition( script );
		}
		if( lexer.eat( TT.MATCHES ) )
		{
			lexer.demand( TT.LPAR );
			String regex = constantFor( new StringField( "dummy" ) );
			lexer.demand( TT.RPAR );
			return new RegexCondition( regex );
		}
		{
			String s = lexer.take( TT.COUNT_OP );
			// For example "at least 2 of {a, b}"; the count must be a NUMBER token.
			if( s != null )
			{
				ConditionOp co = ConditionOp.from( s );
				if( co == null )
					throw new ParseException( "Invalid condition '" + s + "'" );
				int i = Integer.parseInt( lexer.demand( TT.NUMBER, "Expected an integer after '" + s + "'" ) );
				lexer.demand( TT.OF );
				List<Condition> lsc = expressionList();
				return new CountCondition( co, i, lsc.toArray( new Condition[lsc.size()] ) );
			}
		}
		if( lexer.eat( TT.TEXT ) )
		{
			String id = unquoteString( lexer.demand( TT.STRING_LITERAL ) );
			try
			{
				return (LuceneCondition) ctx.getObject( id, LuceneCondition.class );
			}
			catch( SAXException e )
			{
				// The context signals that text search is unsupported by throwing SAXException.
				throw new ParseException( "Text search not allowed here" );
			}
		}
		if( lexer.eat( TT.FILTER ) )
		{
			if( lexer.eat( TT.PARSER_QUERY ) )
				throw new ParserQueryHit( ParserQueryHit.Place.FILTER_NAME, lexer.get(), null );
			String id = unquoteString( lexer.demand( TT.STRING_LITERAL ) );
			try
			{
				return (Condition) ctx.getObject( id, Condition.class );
			}
			catch( SAXException e )
			{
				throw new ParseException( "Couldn't find a saved filter named '" + id + "'" );
			}
		}
		if( lexer.eat( TT.PARSER_QUERY ) )
			throw new ParserQueryHit( ParserQueryHit.Place.FIELD_NAME, lexer.get(), null );
		String id = lexer.demand( TT.IDENTIFIER );
		// Now try to map the variable with proper type and send it back
		wellavik.pub.spec.Field<?> f;
		try
		{
			f = (wellavik.pub.spec.Field) ctx.getObject( id, wellavik.pub.spec.Field.class );
		}
		catch( SAXException e )
		{
			// Argh!  No backtracking in this parser
			f = null;
		}
		if( f == null )
			throw new ParseException( "Found the name '" + id + "', but no such field is available" );
		else
			return varCondition( f );
	}

	/**
	 * Parses the "right side" of a condition (condition after the initial variable is known)
	 */
	private <X> Condition varCondition( wellavik.pub.spec.Field<X> f )
	{
		if( lexer.eat( TT.PARSER_QUERY ) )
			throw new ParserQueryHit( ParserQueryHit.Place.FIELD_OPERATOR, lexer.get(), f );
		if( lexer.eat( TT.PRESENT ) )
			return Conditions.present( f );
		if( lexer.eat( TT.IS_A_VALID_SURVEY_CODE ) )
		{
			String prefix = "";
			if( lexer.eat( TT.LBRACK ) )
			{
				prefix = constantFor( new StringField( "dummy" ) );
				lexer.demand( TT.RBRACK );
			}
			return new SurveyCodeCondition( prefix, f );
		}
		if( lexer.eat( TT.MISSING ) )
			return Conditions.not( Conditions.present( f ) );
		if( lexer.eat( TT.MATCHES_LITERAL ) )
			return MatchesCondition.on( f, constantFor( f ) );
		if( lexer.eat( TT.NOT ) )
		{
			// NOT after a field name is only valid as "not in".
			lexer.demand( TT.IN );
			return Conditions.not( inSet( f ) );
		}
		if( lexer.eat( TT.IN ) )
			return inSet( f );
		String s = lexer.take( TT.COMPARE_OP );
		if( s != null )
		{
			ConditionOp co = ConditionOp.fromOp( s );
			if( co == null )
				throw new ParseException( "Invalid condition '" + s + "'" );
			X x = constantFor( f );
			// A MISSING constant yields null, which fails this check, so ordering comparisons
			// always need a real value.
			if( !( x instanceof Comparable<?> ) )
				throw new ParseException( "That operator does not work with the field " + f.getKey() );
			return new CompareCondition( f, (Comparable<?>) x, co );
		}
		if( lexer.eat( TT.NOT_EQUAL ) )
			return Conditions.not( new EqCondition<X>( f, constantFor( f ) ) );
		if( lexer.eat( TT.EQUALS ) )
			return new EqCondition<X>( f, constantFor( f ) );
		throw new ParseException( "The field name (" + f.getKey() + ") should be followed by a condition, such as '"
				+ f.getKey() + " = 42'" );
	}

	/**
	 * Parses the a list in the form "Y, Y, Y, ..." where Y is a constant known by "varCondition" to be of a specific
	 * type.
	 */
	private <X> Condition inSet( wellavik.pub.spec.Field<X> f )
	{
		if( ( f instanceof StringField ) )
		{
			// Only string fields take the range form "[a..b]"; every other field goes straight to
			// the brace list.
			if( lexer.eat( TT.LBRACK ) )
			{
				int a = constantFor( new IntField( "dummy" ) );
				lexer.demand( TT.DOTDOT );
				int b = constantFor( new IntField( "dummy" ) );
				lexer.demand( TT.RBRACK );
				return new RangeCondition( (StringField) f, a, b );
			}
		}
		lexer.demand( TT.LBRACE );
		List<X> list = Empty.list();
		// The brace list needs at least one constant, so "{}" is rejected.
		list.add( constantFor( f ) );
		while( lexer.eat( TT.COMMA ) )
			list.add( constantFor( f ) );
		lexer.demand( TT.RBRACE );
		return new InSetCondition<X>( f, list );
	}

	/**
	 * Parses a single constant of a particular type defined by "f"
	 *
	 * @param f Must not be null; its type parses the constant
	 */
	private <X> X constantFor( wellavik.pub.spec.Field<X> f )
	{
		assert ( f != null );
		if( lexer.eat( TT.PARSER_QUERY ) )
			throw new ParserQueryHit( ParserQueryHit.Place.FIELD_VALUE, lexer.get(), f );
		// MISSING stands for "no value" and is returned as null without calling parseValue.
		if( lexer.eat( TT.MISSING ) )
			return null;
		String string;
		if( lexer.peek( TT.STRING_LITERAL ) != null )
		{
			string = unquoteString( lexer.get().text() );
		}
		else if( lexer.peek( TT.NUMBER ) != null )
		{
			string = lexer.get().text();
		}
		else if( lexer.peek( TT.TRUE ) != null || lexer.peek( TT.FALSE ) != null )
		{
			string = lexer.get().text();
		}
		else if( lexer.peek() == null )
		{
			throw new ParseException( "Expression ended prematurely -- expected a number or string" );
		}
		else
		{
			throw new ParseException( "Expected a number, string or boolean, but got '" + lexer.get().text() + "'" );
		}
		X x = f.parseValue( string );
		// Null from a non-empty string means the value is invalid for the field; an empty literal
		// may parse to null.
		if( x == null && string.length() > 0 )
			throw new ParseException( string + " is not a valid value for this variable" );
		return x;
	}

	/**
	 * Parses a list of expressions, for logical operators like "of"
	 */
	private List<Condition> expressionList()
	{
		List<Condition> l = Empty.list();
		lexer.demand( TT.LBRACE );
		l.add( expression() );
		while( lexer.eat( TT.COMMA ) )
			l.add( expression() );
		lexer.demand( TT.RBRACE );
		return l;
	}

	public static Condition parse( String arg, XContext ctx ) throws ParseException
	{
		if( arg == null )
			return Condition.TRUE;
		ConditionParser p = new ConditionParser( LEXER_CFG.parser( arg ), ctx );
		return p.parseWhole( arg );
	}

	public static String validate( String arg ) throws ParseException
	{
		// SYNTAX_ONLY checks structure only, as PLEASEVALIDATE warns; the input is returned
		// unchanged.
		parse( arg, Condition.SYNTAX_ONLY );
		return arg;
	}

	private static final MatchResult DUMMY_RESULT;

	static
	{
		Matcher m = Pattern.compile( "" ).matcher( "" );
		m.find();
		// An empty pattern always finds a zero-length match at 0 in an empty string, so this
		// yields a usable MatchResult without any real input.
		DUMMY_RESULT = m.toMatchResult(); // Create a dummy match result for a hack below
	}

	/**
	 * Each grammar position checks for PARSER_QUERY and throws ParserQueryHit with its Place,
	 * telling the caller what kind of item is expected at the cursor. Null means the parse
	 * finished without reaching the cursor.
	 */
	public static ParserQueryHit queryParser( String input, final int position, XContext ctx ) throws ParseException
	{
		try
		{
			final StreamParser<TT> p = LEXER_CFG.parser( input );
			Stream<Token<TT>> filtered = new Stream.Base<Token<TT>>()
			{
				boolean pass;

				// Until the cursor is reached, tokens pass through unchanged. The first token
				// ending at or past the cursor is handed out once retyped as PARSER_QUERY and then
				// pushed back, so the grammar meets the query marker first and the real token
				// right after it.
				@Override
				public Token<TT> get()
				{
					if( pass )
						return p.get();
					Token<TT> t = p.get();
					if( t == null || t.end(0) >= position )
					{
						pass = true;
						p.unget( t );
						// At end of input there is no token to retype, so a zero-length token is
						// built from DUMMY_RESULT.
						return t == null ? new Token<TT>( DUMMY_RESULT, TT.PARSER_QUERY, 0 ) : t.withType( TT.PARSER_QUERY );
					}
					return t;
				}
			};
			new ConditionParser( new StreamParser<TT>( filtered ), ctx ).parseWhole( input );
			return null; // Rats, we didn't hit the query
		}
		catch( ParserQueryHit p )
		{
			return p;
		}
	}

	private Condition parseWhole( String copy )
	{
		try
		{
			// Empty or whitespace-only input is treated as always true, the same as a null
			// argument in parse.
			if( lexer.peek() == null )
				return Condition.TRUE;
			Condition sc = expression();
			lexer.assertAtEnd();
			return sc;
		}
		catch( ParseException re )
		{
			// Attaches the full input so the error can be reported with its context.
			re.setOriginalString( copy );
			throw re;
		}
	}

	public static String quoteString( String string )
	{
		// Values that look like numbers stay bare, e.g. 42 or -7; anything else is quoted, so it's
		// becomes 'it\'s', which StringLiteralMatcher reads back as a single literal.
		if( string.matches( NUMBER_REGEX ) )
			return string;
		return "'" + StringEscapeUtils.escapeJavaScript( string ) + "'";
	}

	private String unquoteString( String string )
	{
		assert string.endsWith( "'" ) && string.startsWith( "'" ) || string.endsWith( "\"" )
				&& string.startsWith( "\"" );
		// Strips exactly one character from each end; both quote styles are accepted.
		return StringEscapeUtils.unescapeJavaScript( string.substring( 1, string.length() - 1 ) );
	}

	/**
	 * This ugly little methods just lexes a string and returns the count of tokens encountered in it.  It's really just
	 * here for testing purposes.  The lex runs fine (including any errors) but the return value is rudimentary.
	 */
	public static int lexTest( String pain )
	{
		StreamParser<TT> makeStream = LEXER_CFG.parser( pain );
		int i = 0;
		while( makeStream.get() != null )
		{
			i++;
		}
		return i;
	}

	static
	{
		// Assigned in the last static block, after KEYWORDS and DUMMY_RESULT have been set up.
		LEXER_CFG = RegexTokenizer.withEnum( TT.class );
	}
}
