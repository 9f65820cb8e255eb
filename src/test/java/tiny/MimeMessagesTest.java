/*
 * Exercises MimeMessageUtils' fluent builder and its readers. Two of the three tests pass the
 * built message through serialize and then deserialize, so their assertions read the parsed form
 * rather than the built object. Each test then checks headers, recipients and formatted bodies
 * through the same utility class.
 */
package tiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Date;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** MIME messages built, serialized and read back. */
public class MimeMessagesTest {

	@Test
	public void builtMessageSurvivesSerialization() throws Exception {
		// The non-ASCII subject and display name check that header encoding survives the round
		// trip; the fixed message id and sent date keep the asserted values stable.
		MimeMessage built = MimeMessageUtils.from("noreply@example.com", "Survey Team").to("ann@example.com", "Ann Ås")
				.cc("bob@example.com").subject("Grüße").body("Hello Ann").htmlBody("<p>Hello Ann</p>", Encoding.CHARSET_UTF8)
				.attachAttachment("answers.txt", "q1,q2\n".getBytes(), Encoding.CHARSET_UTF8, true)
				.messageId("<1@example.com>").sentDate(new Date(0)).build();
		MimeMessage mm = MimeMessageUtils.deserialize(MimeMessageUtils.serialize(built));
		assertEquals("Grüße", mm.getSubject());
		assertEquals("<1@example.com>", mm.getMessageID());
		assertEquals("Survey Team <noreply@example.com>", MimeMessageUtils.getFrom(mm).toUnicodeString());
		// The to and cc recipients come back as one list of bare addresses, to first, with display
		// names dropped.
		assertEquals("[ann@example.com, bob@example.com]", MimeMessageUtils.getAllRcptsEmailOnly(mm).toString());
		assertEquals("Hello Ann", MimeMessageUtils.formatMimeMessagePlainBody(mm));
		assertEquals("<p>Hello Ann</p>", MimeMessageUtils.formatMimeMessageHtmlBody(mm));
		// The attachment line carries the byte size: "q1,q2\n" is six bytes, which gives (6B).
		assertEquals("\n===\nAttachment: answers.txt (6B)", MimeMessageUtils.formatMimeMessageAttachmentList(mm));
		assertEquals(Encoding.CHARSET_UTF8, MimeMessageUtils.getCharsetFrom(mm));
	}

	@Test
	public void oneMessagePerRecipient() throws Exception {
		// buildMany splits the comma-separated address list into one message per recipient, each
		// with the same subject and body.
		Collection<MimeMessage> many = MimeMessageUtils.from("noreply@example.com").subject("Hi").body("text")
				.buildMany("a@example.com, b@example.com");
		StringBuilder sb = new StringBuilder();
		for (MimeMessage m : many)
			sb.append(MimeMessageUtils.getRcpts(m, Message.RecipientType.TO)).append(MimeMessageUtils.formatMimeMessageBody(m));
		assertEquals("[a@example.com]text[b@example.com]text", sb.toString());
	}

	@Test
	public void htmlOnlyMessageHasNoPlainPart() throws Exception {
		MimeMessage mm = MimeMessageUtils.deserialize(MimeMessageUtils.serialize(
				MimeMessageUtils.from("noreply@example.com").htmlBody("<b>x</b>", Encoding.CHARSET_UTF8).build()));
		assertTrue(mm.isMimeType("text/html"));
		// With only an HTML body the message itself is text/html, so the plain-body formatter
		// finds no text part and returns its fallback text.
		assertEquals("No printable body found", MimeMessageUtils.formatMimeMessagePlainBody(mm));
	}
}
