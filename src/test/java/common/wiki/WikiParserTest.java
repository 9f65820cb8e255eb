/*
 * Converts a wiki snippet with bold, italic and a bulleted list into HTML, and checks that a raw
 * <script> tag comes out as numeric entities.
 */
package common.wiki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Wiki text to HTML. */
public class WikiParserTest {

	@Test
	public void wikiTextBecomesHtml() {
		String html = WikiParser.parseWikiText("'''Bold''' and ''italic''\n* one\n* two <script>");
		// Newlines are stripped so only the markup is compared, not how the output is broken into
		// lines.
		assertEquals("<p><b>Bold</b> and <i>italic</i></p><ul><li>one</li><li>two &#60;script&#62;</li></ul>",
				html.replace("\n", ""));
	}
}
