/*
 * Serialises an object tree to XML text through overridable emit primitives (start tag, attribute,
 * text, end tag) that append to the shared PrintWriter field sw. writePartial sets sw for a single
 * write, emits an optional header comment, writes the root recursively through writeTagFor, then
 * the footer, and clears sw afterwards. Because of that field, an instance handles one write at a
 * time. writeTagFor looks up each object's tag parser and writes its attributes, child elements
 * and optional body. It closes with an empty tag when neither children nor body produced output.
 * padded returns a subclass that overrides the primitives to add newlines and tab indentation.
 */
package common.xml;

import common.Common;
import common.IO;
import common.Tiny;
import common.xml.tag.XCallback;
import common.xml.tag.XCustom;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;

import org.xml.sax.SAXException;

import tiny.Encoding;
import tiny.Rethrow;

/**
 * Writes XML to/from simple objects.
 */
public class XWriter<T> {
	/**
	 * Set to true to print each emit step to standard error.
	 */
	private static final boolean TRACE = false;
	private final XInstance<T> instance;
	/**
	 * Non-null only while writePartial is running.
	 */
	PrintWriter sw;

	public XWriter(XInstance<T> ctx) {
		this.instance = ctx;
	}

	/** A writer which insert newlines and tabs. */
	public XWriter<T> padded() {
		return padded(false);
	}

	/**
	 * A writer which insert newlines and tabs; and if the padAttr is true on
	 * separate lines.
	 */
	public XWriter<T> padded(final boolean padAttr) {
		// Only a plain XWriter may be padded, so padding is never layered over another override.
		assert getClass() == XWriter.class;
		return new XWriter<T>(instance) {
			// indent is the depth of open tags; first suppresses the newline before the very first
			// output.
			int indent;
			boolean first = true;

			void pad(int level) {
				if (!first) {
					sw.append('\n');
				} else {
					first = false;
				}
				for (int i = level; i-- > 0;) {
					sw.append('\t');
				}
			}

			@Override
			public void startTagOn(String tagName) {
				// Opening pads at the current depth and then deepens it; endTag undoes this. A
				// root a with one empty child b gives "<a>\n\t<b />\n</a>\n".
				pad(indent++);
				super.startTagOn(tagName);
			}

			@Override
			public void text(String s) {
				pad(indent);
				super.text(s);
			}

			@Override
			public void endTag(String s) {
				pad(--indent);
				super.endTag(s);
			}

			@Override
			public void emptyTagEnd() {
				// An empty tag closes on its own line, so only the depth is restored and no
				// padding is written.
				indent--;
				super.emptyTagEnd();
			}

			@Override
			public void attribute(String key, String val) {
				// indent has already been raised by startTagOn, so each attribute of a root tag
				// lands two tabs deep.
				if (padAttr) {
					pad(indent + 1);
				}
				super.attribute(key, val);
			}

			@Override
			protected void writeFooter() {
				sw.append('\n');
			}
		};
	}

	public void startTagOn(String tagName) {
		if (TRACE) {
			System.err.println("Starting on with " + tagName);
		}
		sw.append("<");
		sw.append(tagName);
	}

	public void emptyTagEnd() {
		if (TRACE) {
			System.err.println("Ending empty tag");
		}
		sw.append(" />");
	}

	public void startTagOff() {
		if (TRACE) {
			System.err.println("Starting off");
		}
		sw.append(">");
	}

	public void attribute(String key, String val) {
		// A null value omits the attribute entirely, so absent values leave no trace in the
		// output.
		if (val == null) {
			return;
		}
		if (TRACE) {
			System.err.println("Attr " + key + "=" + val);
		}
		sw.append(' ');
		sw.append(key);
		sw.append("=\"");
		escaped(val);
		sw.append('"');
	}

	public void text(String text) {
		if (TRACE) {
			System.err.println("Text " + text + " ");
		}
		escaped(text);
	}

	public void endTag(String tagName) {
		if (TRACE) {
			System.err.println("Ending tag " + tagName);
		}
		sw.append("</");
		sw.append(tagName);
		sw.append(">");
	}

	private void escaped(String val) {
		for (int n = val.length(), i = 0; i < n; i++) {
			final char c = val.charAt(i);
			// XML-invalid chars are written as their decimal code in parentheses, for example char
			// 1 becomes "(1)", which reads back as literal text. Printable ASCII passes through;
			// any other char becomes a numeric reference, for example 233 becomes "&#233;".
			// Surrogate units fall in the invalid range, so a character outside the BMP is written
			// as two parenthesised numbers.
			if (isInvalidForXml(c)) {
				sw.append("(" + (int) c + ")");
			} else if (c == '&') {
				sw.append("&amp;");
			} else if (c == '<') {
				sw.append("&lt;");
			} else if (c == '>') {
				sw.append("&gt;");
			} else if (c == '"') {
				sw.append("&quot;");
			} else if (c >= 32 && c <= 126) {
				sw.append(c);
			} else {
				sw.append("&#" + (int) c + ";");
			}
		}
	}

	/** Write a single element; recursively writing children. */
	@SuppressWarnings("unchecked")
	private <X> void writeTagFor(XContext xns0, X object) throws SAXException {
		// The scope is applied before any custom replacement, so the replacement form is written
		// in the scoper's context.
		final XContext xns = object instanceof XScoper ? ((XScoper) object).scope(xns0) : xns0;

		// Special types of writing:
		if (object instanceof XCustom) {
			// The object is replaced by its XML form, which is written recursively and may itself
			// be custom.
			writeTagFor(xns, ((XCustom) object).getXmlForm());
			return;
		}
		// Map entries are special
		if (object instanceof XTagParser.DummyMapEntry) {
			XTagParser.DummyMapEntry dme = (XTagParser.DummyMapEntry) object;
			startTagOn(dme.tag);
			attribute(dme.kA.name, dme.kA.readFrom(dme, xns));
			attribute(dme.vA.name, dme.vA.readFrom(dme, xns));
			emptyTagEnd();
			return;
		}
		// List entries are special
		if (object instanceof ListFieldSubSpec.DummyListEntry) {
			ListFieldSubSpec.DummyListEntry dle = (ListFieldSubSpec.DummyListEntry) object;
			startTagOn(dle.tag);
			startTagOff();
			text(XTagParser.stringForValue(xns, dle.element, dle.element.getClass()));
			endTag(dle.tag);
			return;
		}

		String tagName = null;
		if (object == null) {
			throw new XException("Trying to write null object");
		}
		if (object instanceof XCallback.Verify) {
			((XCallback.Verify) object).xVerify();
		}
		if (object instanceof XCallback.BeforeWrite) {
			// Returning false skips the element completely; nothing, not even the start tag, is
			// emitted.
			final boolean render = ((XCallback.BeforeWrite) object).xBeforeWrite();
			if (!render) {
				return;
			}
		}
		try {
			// The tag parser is chosen by the object's runtime class.
			final XTagParser<X> x = (XTagParser<X>) instance.markup.find(object.getClass());
			startTagOn(tagName = x.tagName);

			for (XTagParser.AttrSpec attr : x.atts.values()) {
				final String val = attr.readFrom(object, xns);
				attribute(attr.name, val);
			}

			// Tracks whether the start tag has been closed with '>'; the first child or a
			// non-empty body closes it.
			boolean used = false;
			for (XTagParser.SubSpec s : x.subs) {
				final Collection<?> coll;
				try {
					coll = s.getAllFrom(object);
				} catch (Exception e) {
					throw new XException(e);
				}
				for (Object ch : coll) {
					if (!used) {
						startTagOff();
						used = true;
					}
					writeTagFor(xns, ch);
				}
			}
			// Handle body!
			if (x.xBody != null) {
				try {
					final Object o = x.xBody.get(object);
					final String s;
					// byte[] is gzipped and then base64-encoded, a String is written as is, and
					// any other Serializable is object-gzipped and then base64-encoded.
					if (o instanceof byte[]) {
						s = Encoding.base64Encode(IO.gzip((byte[]) o));
					} else if (o instanceof String) {
						s = (String) o;
					} else if (o instanceof Serializable) {
						s = Encoding.base64Encode(IO.gzipObject(o));
					} else {
						throw new AssertionError("Not acceptable as XBody: " + Tiny.longName(o));
					}
					// An empty body counts as no body, so the element can still be written as an
					// empty tag.
					if (s != null && s.length() > 0) {
						if (!used) {
							startTagOff();
						}
						used = true;
						text(s);
					}
				} catch (IllegalArgumentException e) {
					throw new AssertionError(e);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
			if (!used) {
				emptyTagEnd();
			} else {
				endTag(x.tagName);
			}
		} catch (SAXException se) {
			// Adds the tag and the object to the exception so that the failing element can be
			// located.
			throw Rethrow.rethrowWithComment(se, "<" + tagName + "> for " + object);
		}
	}

	/** Write the XML in UTF-8. */
	public void write(T o, OutputStream os) throws SAXException {
		write(o, Common.asPrintWriterUTF8(os));
	}

	/** Write the object to the PrintWriter, which gets flushed. */
	public void write(T o, PrintWriter w) throws SAXException {
		writePartial(o, w);
	}

	/** Write the object to the PrintWriter w, which gets flushed. */
	public void writePartial(Object o, PrintWriter w) throws SAXException {
		// Assertion guard against starting a second write while one is in progress on this
		// instance.
		assert sw == null;
		sw = w;
		try {
			writeHeader();
			writeTagFor(instance.ctx, o);
			writeFooter();
			w.flush();
		} finally {
			// Cleared even on failure, so the instance can be used for another write.
			sw = null;
		}
	}

	private void writeHeader() {
		String s = instance.markup.headerComment;
		if (s != null) {
			sw.append("<!-- ");
			// "--" may not appear inside an XML comment, so it is replaced, for example "a--b"
			// becomes "a- b".
			escaped(s.replaceAll("--", "- "));
			sw.append(" -->");
		}
	}

	protected void writeFooter() {
	}

	public String toStringPartial(Object o) throws SAXException {
		StringWriter str = new StringWriter();
		writePartial(o, new PrintWriter(str));
		return str.toString();
	}

	public String toString(T o) throws SAXException {
		return toStringPartial(o);
	}
	public void write(T o, Writer writer) throws SAXException, IOException {
		PrintWriter pw = new PrintWriter(writer);
		write(o, pw);
		// PrintWriter swallows I/O errors, so checkError after the flush is the only way to
		// surface them.
		if (pw.checkError()) {
			throw new IOException("Error on output");
		}
	}

	/**
	 * Follows the XML 1.0 character range: below space only tab, LF and CR are allowed; D800–DFFF,
	 * FFFE and FFFF are excluded. For example 0x0B is invalid and 0xE000 is valid.
	 */
	public static boolean isInvalidForXml(char i) {
		if (i < 32) {
			return (i != '\n' && i != '\t' && i != '\r');
		} else {
			return (i >= 0xd800 && (i <= 0xdfff || i == 0xfffe || i == 0xffff));
		}
	}
}
