/*
 * Copies, serializes, parses, inspects and builds JavaMail MimeMessage objects. Parsed and built
 * messages come from staticMimeMessage, whose empty updateMessageID keeps saveChanges from
 * replacing a Message-ID; copy and the builder rely on this. Inspection flattens a message into a
 * pre-order list of parts with fillMimeSubParts. In that list, attachments are the parts with a
 * file name, and the main body is the first other part whose content type contains text/, which
 * also decides the charset used to turn a message into a string. MimeMessageBuilder collects
 * sender, recipients, bodies and attachments; buildStructure picks the MIME layout, and
 * addSettings then writes the headers.
 */
package tiny;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParseException;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tiny.exception.NotValidException;

public class MimeMessageUtils {
	private static final Log log = LogFactory.getLog(MimeMessageUtils.class);
	private static final String PLAIN_CONTENT_TYPE = "text/plain";
	private static final String HTML_CONTENT_TYPE = "text/html";
	/**
	 * Default cap for serialize: 10 * 1024 * 1024 = 10485760 bytes.
	 */
	private final static int DEFAULT_SERIALIZING_MAX_LENGTH = 10 * 1024 * 1024;
	/**
	 * Put between a text MIME type and a charset name by formatContentType.
	 */
	private final static String CHARSET_MARKER = "; charset=";

	/**
	 * Same as copy, but the copy gets a fresh Message-ID from createMessageId that ends in "@"
	 * plus the given host.
	 */
	public static MimeMessage copyWithNewMessageId(MimeMessage mmsource, String smtpLocalHost) {
		String messageId = createMessageId(smtpLocalHost);
		return copy(mmsource, createDefaultSession(), messageId);
	}

	public static MimeMessage copy(MimeMessage mmsource) {
		return copy(mmsource, createDefaultSession(), null);
	}

	private static Session createDefaultSession() {
		return Session.getDefaultInstance(new Properties());
	}

	public static MimeMessage copy(MimeMessage mmsource, Session s) {
		return copy(mmsource, s, null);
	}

	/**
	 * Round-trips the message through bytes: writeTo fills a buffer, which is then parsed as a
	 * static message in session s. Because that message does not regenerate its Message-ID,
	 * saveChanges keeps the source's id unless newMessageId replaces it first. Any failure,
	 * checked or not, is rethrown as a RuntimeException naming the source and the session.
	 */
	private static MimeMessage copy(MimeMessage mmsource, Session s, String newMessageId) {
		try {
			// getSize can report -1 when the size is unknown, so only a positive value is used as
			// the initial buffer capacity.
			int size = mmsource.getSize();
			ByteArrayOutputStream bos;
			if (size > 0)
				bos = new ByteArrayOutputStream(size);
			else
				bos = new ByteArrayOutputStream();
			mmsource.writeTo(bos);
			bos.close();
			SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
			MimeMessage mm = staticMimeMessage(s, bis);
			bis.close();
			// The header is set before saveChanges so that the saved headers carry the new id.
			if (newMessageId != null) mm.setHeader("Message-ID", newMessageId);
			mm.saveChanges();
			return mm;
		} catch (Exception ex) {
			throw new RuntimeException("Could not copy " + mmsource + ", " + s, ex);
		}
	}

	/**
	 * A valid message id is {@code <RANDOM...@smtplocalhost>}
	 */
	public static String createMessageId() {
		return createMessageId(null);
	}

	/**
	 * A valid message id is {@code <RANDOM...@smtplocalhost>}
	 */
	public static String createMessageId(String smtpLocalHost) {
		// Builds <time.number[@host]> with both numbers in base 36: the current millisecond count
		// and the absolute value of Crypto.nextLong. A time of 1000 ms gives "rs" (27*36 + 28), so
		// the id would start with "<rs.". With a null host the @ part is left out.
		StringBuilder sb = new StringBuilder(64);
		sb.append("<");
		sb.append(Long.toString(System.currentTimeMillis(), 36));
		sb.append(".");
		sb.append(Long.toString(Math.abs(Crypto.nextLong()), 36));
		if (smtpLocalHost != null) {
			sb.append("@");
			sb.append(smtpLocalHost);
		}
		sb.append(">");
		return sb.toString();
	}

	public static byte[] serialize(final MimePart mp) throws MessagingException {
		return serialize(mp, DEFAULT_SERIALIZING_MAX_LENGTH);
	}

	/**
	 * Writes the part through an OutputStream that checks the running total before each write, so
	 * output stops as soon as it would pass maxLength; exactly maxLength bytes are still accepted.
	 * With maxLength 100, 90 bytes already buffered and a 20-byte write, 110 > 100 throws. The
	 * IOException reaches the caller as a MessagingException.
	 */
	public static byte[] serialize(final MimePart mp, final int maxLength) throws MessagingException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			mp.writeTo(new OutputStream() {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					checkLimit(len);
					buffer.write(b, off, len);
				}

				@Override
				public void write(int b) throws IOException {
					checkLimit(1);
					buffer.write(b);
				}

				private void checkLimit(int len) throws IOException {
					if (buffer.size() + len > maxLength) {
						throw new IOException("MIME message was too long, maximum is: " + maxLength);
					}
				}
			});
		} catch (IOException e) {
			throw new MessagingException("IOException during serialization of MIME message: " + e.getMessage(), e);
		}
		return buffer.toByteArray();
	}

	/**
	 * Parses in a fresh session from Session.getInstance rather than the shared default one. The
	 * parsed Message-ID survives later calls to saveChanges.
	 */
	public static MimeMessage deserialize(byte[] bytes) throws MessagingException {
		return staticMimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes));
	}

	/**
	 * Anonymous subclass whose updateMessageID does nothing, so saveChanges leaves the Message-ID
	 * header as parsed instead of generating one. toString shows that id, and a failure to read it
	 * becomes a RuntimeException.
	 */
	public static MimeMessage staticMimeMessage(Session s, InputStream in) throws MessagingException {
		return new MimeMessage(s, in) {
			@Override
			protected void updateMessageID() throws MessagingException {
			}

			public String toString() {
				try {
					return "StaticMimeMessage: " + getMessageID();
				} catch (MessagingException ex) {
					throw new RuntimeException(ex);
				}
			}
		};
	}

	/**
	 * Empty message in the default session with the same no-op updateMessageID; the builder's
	 * messages start from this.
	 */
	private static MimeMessage staticMimeMessage() {
		return new MimeMessage(createDefaultSession()) {
			@Override
			protected void updateMessageID() throws MessagingException {
			}
		};
	}

	/**
	 * Single text/plain body whose content type carries the charset name, for example text/plain;
	 * charset=UTF-8.
	 */
	public static MimeMessage staticMimeMessage(String body, Charset charset) throws MessagingException {
		MimeMessage mm = staticMimeMessage();
		mm.setContent(body, getTextPlainContentType(charset));
		return mm;
	}

	/**
	 * The bytes come from serialize, so the 10 MiB cap applies. They are decoded with the charset
	 * of the main text part, or UTF-8 if there is none. getCharsetFrom also calls saveChanges on
	 * mm.
	 */
	public static String getMimeMessageAsString(MimeMessage mm) throws IOException, MessagingException {
		return new String(serialize(mm), getCharsetFrom(mm).name());
	}

	/**
	 * A null message gives a fixed marker, and any exception becomes a RuntimeException.
	 */
	public static String dumpMimeMessageForTest(MimeMessage mm) {
		if (mm == null)
			return "[null MimeMessage]";
		else {
			try {
				return getMimeMessageAsString(mm);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Text for indexing: each header line with HTML entities unescaped, one per line, then the
	 * main body text, a newline and the attachment list.
	 */
	public static String dumpMimeMessageForIndex(MimeMessage mm) throws MessagingException {
		StringBuilder sb = Empty.sb();
		Enumeration<String> e = mm.getAllHeaderLines();
		while (e.hasMoreElements()) {
			sb.append(StringEscapeUtils.unescapeHtml(e.nextElement()));
			sb.append("\n");
		}
		sb.append(formatMimeMessageBody(mm));
		sb.append("\n" + formatMimeMessageAttachmentList(mm));
		return sb.toString();
	}

	/**
	 * Never throws: any failure is turned into a message string.
	 */
	public static String formatMimeMessageBodySafe(MimeMessage mm) {
		try {
			return formatMimeMessageBody(mm);
		} catch (Exception ex) {
			return "Unable to format MimeMessage: " + ex.getMessage();
		}
	}

	public static String formatMimeMessagePlainBody(MimeMessage mm) throws MessagingException {
		return formatMimeMessageType(mm, PLAIN_CONTENT_TYPE);
	}

	public static String formatMimeMessageHtmlBody(MimeMessage mm) throws MessagingException {
		return formatMimeMessageType(mm, HTML_CONTENT_TYPE);
	}

	/**
	 * The parts are first narrowed to the given MIME type, so the result is the first
	 * non-attachment part of that type. If none exists, the result is the "No printable body
	 * found" text.
	 */
	private static String formatMimeMessageType(MimeMessage mm, String contentType) throws MessagingException {
		return formatMimeMessageBodyFromMimeParts(getMimePartsOfType(mm, contentType));
	}

	public static Collection<MimePart> getAttachmentParts(MimeMessage mm) throws MessagingException {
		return onlyAttachmentParts(getMimeParts(mm));
	}

	/**
	 * An exception from isMimeType counts as a non-match, so a part with an unreadable type is
	 * dropped instead of failing the whole call.
	 */
	public static List<MimePart> getMimePartsOfType(MimeMessage mm, final String contentType) throws MessagingException {
		return CollUtils.filteredCopy(getMimeParts(mm), new Predicate<MimePart>() {
			public boolean accept(MimePart p) {
				try {
					return p.isMimeType(contentType);
				} catch (MessagingException e) {
					return false;
				}
			}
		});
	}

	public static String formatMimeMessageBody(MimeMessage mm) throws MessagingException {
		return formatMimeMessageBodyFromMimeParts(getMimeParts(mm));
	}

	public static String formatMimeMessageAttachmentList(MimeMessage mm) throws MessagingException {
		return formatMimeMessageAttachmentListFromMimeParts(getAttachmentParts(mm));
	}

	public static List<MimePart> getMimeParts(MimeMessage mm) throws MessagingException {
		return getMimeParts(mm, true);
	}

	/**
	 * With recursive false only the message and its direct children are listed; the public
	 * getMimeParts always recurses.
	 */
	private static List<MimePart> getMimeParts(MimeMessage mm, boolean recursive) throws MessagingException {
		return fillMimeSubParts(Empty.<MimePart> list(), mm, recursive);
	}

	private static Object getContent(MimePart mp) throws MessagingException {
		try {
			return mp.getContent();
		} catch (IOException e) {
			throw new MessagingException("IOException while retrieving content from MimePart: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds mp, then, if its content is a multipart, each child in order, going into nested
	 * multiparts when recursive is true. The result is pre-order: a mixed message holding an
	 * alternative (plain, html) and one attachment gives [message, alternative, plain, html,
	 * attachment]. Container parts stay in the list. getContent is read for every part visited,
	 * and children are cast to MimeBodyPart.
	 */
	private static <X extends Collection<MimePart>> X fillMimeSubParts(X l, MimePart mp, boolean recursive) throws MessagingException {
		l.add(mp);
		Object content = getContent(mp);
		if (content instanceof MimeMultipart) {
			MimeMultipart mmp = (MimeMultipart) content;
			int k = mmp.getCount();
			for (int i = 0; i < k; i++) {
				MimeBodyPart mbp = (MimeBodyPart) mmp.getBodyPart(i);
				if (recursive)
					fillMimeSubParts(l, mbp, recursive);
				else
					l.add(mbp);
			}
		} else
			return l;
		return l;
	}

	/**
	 * A part counts as an attachment only when Strings.hasContent accepts its file name; the
	 * disposition is not checked.
	 */
	public static List<MimePart> onlyAttachmentParts(Collection<MimePart> parts) throws MessagingException {
		return CollUtils.filteredCopy(parts, new EPredicate<MimePart, MessagingException>() {
			@Override
			public boolean accept(MimePart mp) throws MessagingException {
				return Strings.hasContent(mp.getFileName());
			}
		});
	}

	/**
	 * Returns the first part, in iteration order, whose content type contains text/. On a
	 * pre-order list this prefers the plain part of a plain/html alternative. Multipart containers
	 * never match. The test is case sensitive, and null means no text part.
	 */
	private static MimePart getMainPart(Collection<MimePart> parts) throws MessagingException {
		for (MimePart mp : parts) {
			if (mp.getContentType().indexOf("text/") >= 0) return mp;
		}
		return null;
	}

	/**
	 * Attachments are removed first so that a text-file attachment cannot become the body. The
	 * main part's content object is appended in its string form.
	 */
	private static String formatMimeMessageBodyFromMimeParts(Collection<MimePart> cpp) throws MessagingException {
		StringBuilder sb = Empty.sb();
		Collection<MimePart> mainparts = Empty.list(cpp);
		mainparts.removeAll(onlyAttachmentParts(cpp));
		MimePart mainPart = getMainPart(mainparts);
		if (mainPart == null) {
			sb.append("No printable body found");
		} else
			sb.append(getContent(mainPart));
		return sb.toString();
	}

	/**
	 * Only the first entry is preceded by a newline. Each entry shows the file name and the part
	 * size as formatted by Format.toSiBytes.
	 */
	private static String formatMimeMessageAttachmentListFromMimeParts(Collection<MimePart> cpp) throws MessagingException {
		StringBuilder sb = Empty.sb();
		for (MimePart mp : onlyAttachmentParts(cpp)) {
			if (sb.length() == 0) sb.append("\n");
			sb.append("===\nAttachment: " + mp.getFileName() + " (" + Format.toSiBytes(mp.getSize()) + ")");
		}
		return sb.toString();
	}

	/**
	 * Calls saveChanges so that the part headers are updated before they are read, then returns
	 * the charset named in the main text part's content type. A ParseException is swallowed
	 * without logging, and other MessagingExceptions are logged. Java requires the subclass catch
	 * to come first. With no main part, or after an error, the result is UTF-8.
	 */
	public static Charset getCharsetFrom(MimeMessage mm) {
		String ct = null;
		try {
			mm.saveChanges();
			MimePart mainPart = getMainPart(getMimeParts(mm));
			if (mainPart != null) {
				ct = mainPart.getContentType();
				return charsetFromContentType(ct);
			}
		} catch (ParseException ex) {
		} catch (MessagingException ex) {
			log.warn("Could not get charset from " + ct + ", " + mm, ex);
		}
		return Encoding.CHARSET_UTF8;
	}

	/**
	 * Needs a ';' before charset, and group 1 runs up to the next ';' or the end. DOTALL lets
	 * headers folded over several lines still match.
	 */
	private static final Pattern CHARSET_PATTERN = Pattern.compile(".*;\\s*charset\\s*=([^;]+).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * For text/plain; charset="US-ASCII"; format=flowed, group 1 is "US-ASCII" with its quotes,
	 * which goes through Strings.trimNonAlphaNum before Charset.forName. forName throws an
	 * unchecked exception for an unknown name. No match gives UTF-8.
	 */
	public static Charset charsetFromContentType(String contentType) {
		Matcher matcher = CHARSET_PATTERN.matcher(contentType);
		if (matcher.matches()) {
			return Charset.forName(Strings.trimNonAlphaNum(matcher.group(1)));
		}
		return Encoding.CHARSET_UTF8;
	}

	public static String getTextPlainContentType(Charset c) {
		return formatContentType(PLAIN_CONTENT_TYPE, c);
	}

	public static String getTextHtmlContentType(Charset c) {
		return formatContentType(HTML_CONTENT_TYPE, c);
	}

	/**
	 * The charset is appended only for types starting with text, so c may be null for other types.
	 * For example, application/pdf with null returns application/pdf, while text/plain with UTF-8
	 * gives text/plain; charset=UTF-8.
	 */
	public static String formatContentType(String mimeType, Charset c) {
		return mimeType + (mimeType.startsWith("text") ? CHARSET_MARKER + c.name() : "");
	}

	/**
	 * Mutable builder reached only through the static from methods. A single charset field, cs,
	 * serves both the plain and the HTML body, so whichever of body or htmlBody was called last
	 * decides it.
	 */
	public static class MimeMessageBuilder {
		private final InternetAddress from;
		private List<InternetAddress> to = Empty.list();
		private List<InternetAddress> cc = Empty.list();
		private List<InternetAddress> bcc = Empty.list();
		private List<InternetAddress> replyTo = Empty.list();
		private String body;
		private String htmlBody;
		private Date sentDate;
		private String subject;
		private Charset cs;
		/**
		 * When set, buildStructure returns this very message and ignores bodies and attachments;
		 * build then writes the headers onto it.
		 */
		private MimeMessage content;
		private String messageId;
		private Collection<EmailAttachment> attachments = Empty.list();

		private MimeMessageBuilder(String from) {
			this(adr(from));
		}

		private MimeMessageBuilder(String from, String fromName) {
			this(adr(from, fromName));
		}

		private MimeMessageBuilder(InternetAddress from) {
			this.from = from;
		}

		public MimeMessageBuilder sentDate(Date sentDate) {
			this.sentDate = sentDate;
			return this;
		}

		public MimeMessageBuilder subject(String subject) {
			this.subject = subject;
			return this;
		}

		/**
		 * Sets the charset to UTF-8, which also overrides any charset given earlier with htmlBody.
		 */
		public MimeMessageBuilder body(String body) {
			return body(body, Encoding.CHARSET_UTF8);
		}

		public MimeMessageBuilder body(String body, Charset cs) {
			this.body = body;
			this.cs = cs;
			return this;
		}

		public MimeMessageBuilder content(MimeMessage content) {
			this.content = content;
			return this;
		}

		public MimeMessageBuilder htmlBody(String html, Charset cs) {
			htmlBody = html;
			this.cs = cs;
			return this;
		}

		/**
		 * With asciiArmour true the bytes are stored as text decoded with cs. With false, the raw
		 * bytes are attached through a DataHandler.
		 */
		public MimeMessageBuilder attachAttachment(String filename, byte[] attachment, Charset cs, boolean asciiArmour) {
			attachments.add(new EmailAttachment(filename, attachment, cs, asciiArmour));
			return this;
		}

		public MimeMessageBuilder to(String email) {
			to.add(adr(email));
			return this;
		}

		public MimeMessageBuilder to(String email, String toName) {
			to.add(adr(email, toName));
			return this;
		}

		public MimeMessageBuilder cc(String email) {
			cc.add(adr(email));
			return this;
		}

		public MimeMessageBuilder cc(String email, String toName) {
			cc.add(adr(email, toName));
			return this;
		}

		public MimeMessageBuilder bcc(String email) {
			bcc.add(adr(email));
			return this;
		}

		public MimeMessageBuilder bcc(String email, String toName) {
			bcc.add(adr(email, toName));
			return this;
		}

		public MimeMessageBuilder replyTo(String email) {
			// Unlike to, cc and bcc, a null address is skipped here.
			if (email != null) replyTo.add(adr(email));
			return this;
		}

		public MimeMessageBuilder replyTo(String email, String name) {
			if (email != null) replyTo.add(adr(email, name));
			return this;
		}

		/**
		 * Written to the Message-ID header by addSettings; messages from staticMimeMessage keep it
		 * on save.
		 */
		public MimeMessageBuilder messageId(String mssageId) {
			this.messageId = mssageId;
			return this;
		}

		private <X extends Part> X withPlainContent(X p) throws MessagingException {
			p.setContent(body, getTextPlainContentType(cs));
			return p;
		}

		private <X extends Part> X withHtmlContent(X p) throws MessagingException {
			p.setContent(htmlBody, getTextHtmlContentType(cs));
			return p;
		}

		private <X extends Part> X withPlainAndHtmlContent(X p) throws MessagingException {
			p.setContent(getPlainAndHtmlMultipart());
			return p;
		}

		private BodyPart getPlainBodyPart() throws MessagingException {
			return withPlainContent(new MimeBodyPart());
		}

		private BodyPart getHtmlBodyPart() throws MessagingException {
			return withHtmlContent(new MimeBodyPart());
		}

		private BodyPart getPlainAndHtmlBodyPart() throws MessagingException {
			return withPlainAndHtmlContent(new MimeBodyPart());
		}

		private MimeMessage buildPlain() throws MessagingException {
			return withPlainContent(MimeMessageUtils.staticMimeMessage());
		}

		private MimeMessage buildHtml() throws MessagingException {
			return withHtmlContent(MimeMessageUtils.staticMimeMessage());
		}

		private MimeMessage buildPlainAndHtml() throws MessagingException {
			return withPlainAndHtmlContent(MimeMessageUtils.staticMimeMessage());
		}

		/**
		 * Marks the part as an attachment under the file name. Its content type comes from
		 * MimeType.getMimeType on that name, with cs added only for text types.
		 */
		private BodyPart getAttachmentBodyPart(EmailAttachment eatt) throws MessagingException {
			BodyPart attachedPart = new MimeBodyPart();
			attachedPart.setDisposition(Part.ATTACHMENT);
			attachedPart.setFileName(eatt.filename);
			String mt = formatContentType(MimeType.getMimeType(eatt.filename), eatt.cs);
			if (eatt.asciiArmour) {
				attachedPart.setContent(Strings.fromBytes(eatt.data, eatt.cs), mt);
			} else
				attachedPart.setDataHandler(getByteArrayDataHandler(mt, eatt.data));
			return attachedPart;
		}

		/**
		 * Plain first, HTML second: in multipart/alternative the last part is the richer form that
		 * readers prefer.
		 */
		private MimeMultipart getPlainAndHtmlMultipart() throws MessagingException {
			MimeMultipart multipart = new MimeMultipart("alternative");
			multipart.addBodyPart(getPlainBodyPart());
			multipart.addBodyPart(getHtmlBodyPart());
			return multipart;
		}

		/**
		 * Given content wins outright; with no body at all, an empty plain body is set, which also
		 * sets cs to UTF-8. No HTML and no attachments gives a plain message. HTML without
		 * attachments gives an HTML-only message when there is no plain body, and a plain/HTML
		 * alternative otherwise. With attachments, a mixed multipart starts with the plain, HTML
		 * or alternative part by the same rule, followed by one part per attachment in insertion
		 * order.
		 */
		private MimeMessage buildStructure() throws MessagingException {
			if (content != null)
				return content;
			else if (body == null && htmlBody == null) body("");

			if (htmlBody == null && attachments.isEmpty())
				return buildPlain();
			else if (attachments.isEmpty())
				if (this.body == null) return buildHtml();
			else return buildPlainAndHtml();
			MimeMultipart multipart = new MimeMultipart("mixed");
			if (htmlBody == null)
				multipart.addBodyPart(getPlainBodyPart());
			else if (this.body == null)
				multipart.addBodyPart(getHtmlBodyPart());
			else
				multipart.addBodyPart(getPlainAndHtmlBodyPart());
			for (EmailAttachment eatt : attachments)
				multipart.addBodyPart(getAttachmentBodyPart(eatt));
			MimeMessage mm = staticMimeMessage();
			mm.setContent(multipart);
			return mm;
		}

		/**
		 * Overwrites the headers on mm, so buildMany can apply it to each copy. The subject uses
		 * cs, or, when no body call set cs (as with content), the charset found in the message.
		 */
		private void addSettings(MimeMessage mm) throws MessagingException {
			mm.setFrom(from);
			mm.setReplyTo(replyTo.toArray(new Address[0]));
			if (subject != null) {
				Charset c = (this.cs == null) ? getCharsetFrom(mm) : this.cs;
				mm.setSubject(subject, c.name());
			}
			// The sent date defaults to the moment of building.
			mm.setSentDate((sentDate != null) ? sentDate : new Date());
			mm.setHeader("Message-ID", messageId);
			mm.setRecipients(Message.RecipientType.TO, to.toArray(new Address[0]));
			mm.setRecipients(Message.RecipientType.CC, cc.toArray(new Address[0]));
			mm.setRecipients(Message.RecipientType.BCC, bcc.toArray(new Address[0]));
		}

		public MimeMessage build() throws MessagingException {
			MimeMessage mm = buildStructure();
			addSettings(mm);
			return mm;
		}

		/**
		 * The string is split into addresses by Parse.emails.
		 */
		public Collection<MimeMessage> buildMany(String rcpts) throws MessagingException {
			return buildMany(Parse.emails(rcpts));
		}

		/**
		 * The structure is built once and copied per recipient, so every message has the same body
		 * with only its own address in To. Cc, bcc, reply-to and messageId repeat on every copy.
		 * Afterwards to holds just the last recipient, and an empty collection yields an empty
		 * list.
		 */
		public Collection<MimeMessage> buildMany(Collection<InternetAddress> rcpts) throws MessagingException {
			List<MimeMessage> l = Empty.list();
			MimeMessage t = buildStructure();
			for (InternetAddress ia : rcpts) {
				to.clear();
				to.add(ia);
				MimeMessage c = MimeMessageUtils.copy(t);
				addSettings(c);
				l.add(c);
			}
			return l;
		}

		private static InternetAddress adr(String to) {
			return iaUnchecked(to);
		}

		private static InternetAddress adr(String to, String name) {
			return iaUnchecked(to, name);
		}

		/**
		 * Holds what attachAttachment was given until buildStructure turns it into a body part.
		 */
		private static class EmailAttachment {
			private String filename;
			private byte[] data;
			private Charset cs;
			private boolean asciiArmour;

			public EmailAttachment(String filename, byte[] attachment, Charset cs, boolean asciiArmour) {
				this.filename = filename;
				this.data = attachment;
				this.cs = cs;
				this.asciiArmour = asciiArmour;
			}
		}

		public String getBody() {
			return body;
		}

		public String getHtmlBody() {
			return htmlBody;
		}

		public String getSubject() {
			return subject;
		}
	}

	public static MimeMessageBuilder from(String from) {
		return new MimeMessageBuilder(from);
	}

	public static MimeMessageBuilder from(String from, String fromName) {
		return new MimeMessageBuilder(from, fromName);
	}

	public static MimeMessageBuilder from(InternetAddress from) {
		return new MimeMessageBuilder(from);
	}

	/**
	 * Runtime-exception form of ia, used by the builder's address methods.
	 */
	public static InternetAddress iaUnchecked(String email) {
		try {
			return ia(email);
		} catch (AddressException ex) {
			throw new RuntimeException("Unable to parse [" + email + "]", ex);
		}
	}

	public static InternetAddress iaUnchecked(String email, String name) {
		try {
			return ia(email, name);
		} catch (AddressException ex) {
			throw new RuntimeException("Unable to parse [" + email + "]", ex);
		}
	}

	/**
	 * Parses strictly, then requires Parse.checkEmail to accept the bare address, turning its
	 * NotValidException into an AddressException. Input carrying a display name, in the Name
	 * <address> form, is rejected; names must be passed through ia(email, name).
	 */
	public static InternetAddress ia(String email) throws AddressException {
		InternetAddress ia = new InternetAddress(email, true);
		try {
			Parse.checkEmail(ia.getAddress());
		} catch (NotValidException t) {
			throw new AddressException(t.getMessage());
		}
		if (ia.getPersonal() != null) throw new AddressException("Personal name must not be given: " + email);
		return ia;
	}

	/**
	 * A blank or null name leaves the address without a personal name; otherwise the name is set
	 * with UTF-8 encoding.
	 */
	public static InternetAddress ia(String email, String name) throws AddressException {
		InternetAddress ia = ia(email);
		if (Strings.hasContent(name)) {
			try {
				ia.setPersonal(name, "utf-8");
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException("Unable to parse [" + name + "]", ex);
			}
		}
		return ia;
	}

	public static Set<String> getAllRcptsEmailOnly(MimeMessage mm) throws MessagingException {
		Set<String> l = Empty.linkedHashSet();
		for (InternetAddress a : getAllRcpts(mm))
			l.add(a.getAddress());
		return l;
	}

	/**
	 * Insertion order is To, then Cc, then Bcc. An address that appears twice, as judged by
	 * InternetAddress.equals, is kept once. Recipients are cast to InternetAddress.
	 */
	public static Set<InternetAddress> getAllRcpts(MimeMessage mm) throws MessagingException {
		Set<InternetAddress> l = Empty.linkedHashSet();
		addAll(l, getRcpts(mm, Message.RecipientType.TO));
		addAll(l, getRcpts(mm, Message.RecipientType.CC));
		addAll(l, getRcpts(mm, Message.RecipientType.BCC));
		return l;
	}

	/**
	 * Re-encodes the subject and the personal names of the sender and the To
	 * recipients with the charset of the message's main text part (UTF-8 if
	 * none is found).
	 */
	public static void setCorrectCharset(MimeMessage mm) throws MessagingException {
		Charset charset = getCharsetFrom(mm);
		String subject = mm.getSubject();
		if (subject != null) mm.setSubject(subject, charset.name());
		// Only the first From address is kept, with a warning when there were more. Cc and Bcc are
		// left unchanged.
		Address from[] = mm.getFrom();
		if (from != null && from.length > 0) {
			if (from.length > 1) log.warn("More than one from in " + dumpMimeMessageForTest(mm));
			mm.setFrom(setPersonalEncoding(Collections.singleton(from[0]), charset).toArray(new Address[0])[0]);
		}
		mm.setRecipients(Message.RecipientType.TO, setPersonalEncoding(getRcpts(mm, Message.RecipientType.TO), charset).toArray(new Address[0]));
	}

	/**
	 * Changes the addresses in place and returns the same collection. The charset name comes from
	 * a Charset object, so the encoding exception is treated as impossible.
	 */
	private static Collection<Address> setPersonalEncoding(Collection<Address> l, Charset charset) {
		for (Address a : l) {
			InternetAddress ia = (InternetAddress) a;
			try {
				ia.setPersonal(ia.getPersonal(), charset.name());
			} catch (UnsupportedEncodingException ex) {
				throw new AssertionError(ex);
			}
		}
		return l;
	}

	public static List<Address> getRcpts(MimeMessage mm, Message.RecipientType type) throws MessagingException {
		return CollUtils.asListOrEmpty(mm.getRecipients(type));
	}

	private static void addAll(Set<InternetAddress> l, List<Address> recipients) {
		for (Address a : recipients) l.add((InternetAddress) a);
	}

	/**
	 * Returns the first From address, or null when there is none or reading fails; a failure is
	 * logged with a dump of the message.
	 */
	public static InternetAddress getFrom(MimeMessage mm) {
		try {
			Address[] from = mm.getFrom();
			if (from != null && from.length > 0)
				return (InternetAddress) from[0];
			else
				return null;
		} catch (MessagingException e) {
			log.warn("Unable to find from address in " + dumpMimeMessageForTest(mm));
			return null;
		}
	}

	public static String formatEmail(InternetAddress ia) {
		return ia.toString();
	}

	/**
	 * Each address in its toString form, joined with semicolons.
	 */
	public static String formatEmails(Collection<InternetAddress> addresses) {
		List<String> emails = Empty.list();
		for (InternetAddress ia : addresses) {
			emails.add(formatEmail(ia));
		}
		return Strings.join(";", emails);
	}

	/**
	 * Read-only data source over the bytes. Each getInputStream call returns a new stream from the
	 * start of the same array, so the content can be read more than once. getOutputStream is not
	 * supported, and getName returns null.
	 */
	public static DataHandler getByteArrayDataHandler(final String contentType, final byte[] bytes) {
		return new DataHandler(new DataSource() {
			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return new ByteArrayInputStream(bytes);
			}

			@Override
			public String getName() {
				return null;
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				throw new AssertionError();
			}
		});
	}
}
