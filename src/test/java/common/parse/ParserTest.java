/*
 * Declares a token enum whose annotations give each kind a keyword, a regular expression or a
 * literal, with whitespace matched and dropped, and builds one tokenizer from it for all tests.
 * The small grammar in parse demands tokens in order from a stream parser. Each mismatch becomes a
 * ParseException, and the error test compares its message word for word. The other tests cover
 * bounded repetition, trimmed line reading, and a line reader that must answer without reading
 * past the line it has.
 */
package common.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

import tiny.Empty;

/** Tokenizer annotations, parser rules and their errors, streams. */
public class ParserTest {

	/**
	 * "LET letter" and "let x" both parse, so the keyword matches in either case. "letter" still
	 * lexes as one NAME, not as LET followed by "ter".
	 */
	enum T {
		@RegexTokenizer.ParseAsKeyword
		LET,
		@RegexTokenizer.ParseAsRegEx("[a-z]+")
		NAME,
		@RegexTokenizer.ParseAsLiteral("=")
		EQ,
		@RegexTokenizer.ParseAsLiteral(",")
		COMMA,
		@RegexTokenizer.ParseAsRegEx("[0-9]+")
		NUM,
		@RegexTokenizer.IgnoredToken
		@RegexTokenizer.ParseAsRegEx("\\s+")
		SPACE
	}

	private static final RegexTokenizer<T> TOKENIZER = RegexTokenizer.withEnum(T.class);

	/** let NAME = NUM {, NUM} */
	private static String parse(String s) {
		StreamParser<T> p = TOKENIZER.parser(s);
		p.demand(T.LET);
		List<String> nums = Empty.list();
		String name = p.demand(T.NAME);
		p.demand(T.EQ);
		// separatedBy yields the parser once per element and consumes the commas in between. A
		// trailing comma makes it demand another NUM, as "let x = 1," shows.
		for (StreamParser<T> q : p.separatedBy(T.COMMA))
			nums.add(q.demand(T.NUM));
		// The list stops at the first token that is not a comma, so without this check "let x = 1
		// 2" would parse.
		p.assertAtEnd();
		return name + "=" + nums;
	}

	private static void assertError(String s, String message) {
		try {
			parse(s);
			fail(s);
		} catch (ParseException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void statementParses() {
		assertEquals("letter=[1, 22, 3]", parse("LET letter = 1 ,22,3"));
	}

	@Test
	public void parseErrorsNameWhatWasExpected() {
		// Messages read "Expected <kind>, got <kind>: '<text>'", with "end of stream" on either
		// side when the input has run out or should have.
		assertError("let = 1", "Expected NAME, got EQ: '='");
		assertError("let x = 1 2", "Expected end of stream, got NUM: '2'");
		assertError("let x = 1,", "Expected NUM, got end of stream");
		assertError("x = 1", "Expected LET, got NAME: 'x'");
	}

	@Test
	public void repetitionBounds() {
		StreamParser<T> p = TOKENIZER.parser("1 2 3 x");
		List<String> got = Empty.list();
		// At most two NUMs are taken even though three are available, so "3" is still next for
		// take.
		for (Token<T> t : p.nToM(T.NUM, 1, 2))
			got.add(t.text());
		assertEquals("[1, 2]", got.toString());
		assertEquals("3", p.take(T.NUM));
		try {
			// The ParseException comes when the iteration starts, before any element reaches the
			// loop body, because at least one NUM is required and the next token is "x".
			for (Token<T> t : p.oneOrMore(T.NUM))
				fail("matched " + t);
			fail("oneOrMore matched nothing");
		} catch (ParseException e) {
			assertEquals("Expected NUM, got NAME: 'x'", e.getMessage());
		}
	}

	@Test
	public void trimmedLinesSkipBlankOnes() {
		List<String> lines = Empty.list();
		// Blank and all-space lines are skipped and the rest are trimmed: " a ", "", "  " and "b"
		// give [a, b].
		for (String s : new LineStream(new StringReader(" a \n\n  \nb\n")).trimmed())
			lines.add(s);
		assertEquals("[a, b]", lines.toString());
	}

	@Test
	public void liveInputGivesALineWithoutWaitingForMore() {
		// Once "y\n" is consumed, available() is 0 and any further read throws, so get must return
		// the first line without asking the stream for more.
		ByteArrayInputStream pipe = new ByteArrayInputStream("y\n".getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				if (available() == 0) throw new IllegalStateException("blocked waiting for more input");
				return super.read(b, off, len);
			}
		};
		assertEquals("y", new LineStream(pipe).get());
	}
}
