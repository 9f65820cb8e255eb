/*
 * Parses XML with SAX, acting as its own content, error and entity handler, and builds objects
 * through a chain of XLoader instances. The first element is resolved by its local name through
 * the markup and becomes the top loader. Each later start or end event is handed to the current
 * loader, which returns the loader to use next. After parsing, the root must have started and the
 * chain must have unwound to null; the top loader's finish result is then cast to the markup's
 * base class. Any parser warning or error aborts the read, and external entities resolve to a
 * bundled strict.dtd resource.
 */
package common.xml;

import common.Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/** Reads XML into objects described by an XML markup. */
public class XReader<T> implements ContentHandler, ErrorHandler, EntityResolver {
	
	private final XMarkup<T> markup;
	/**
	 * Context handed to the root tag; addScope replaces it, so scopes must be added before
	 * reading.
	 */
	private XContext xns;
	/**
	 * Created on the first read and reused by later reads of the same reader.
	 */
	private XMLReader xr = null;
	private XLoader top;
	/**
	 * Innermost open loader; it is null before the root element starts and again after the root
	 * element ends.
	 */
	private XLoader current;
	/**
	 * Used only to add a position to error messages.
	 */
	private Locator loc;

	/** Instantiate a reader given the XML markup and destination context. */
	public XReader(XInstance<T> instance) {
		this.markup = instance.markup;
		this.xns = instance.ctx;
	}
	
	/** Read the Reader as XML, always closing it. */
	public T readClose(Reader reader) throws SAXException {
		try {
			if (xr == null) {
				xr = XMLReaderFactory.createXMLReader();
			}
			xr.setErrorHandler(this);
			xr.setContentHandler(this);
			xr.setEntityResolver(this);
			
			try {
				xr.parse(new InputSource(reader));
			} catch (IOException e) {
				throw new XException(e);
			}
			// A null top means no element was seen; a non-null current means some element was
			// never closed.
			if (top == null || current != null) {
				throw new XException("The balance is off " + top + " / " + current);
			}
			Object obj = top.finish();
			return markup.base.cast(obj);
		} finally {
			// Runs on success and on failure; closeQuietly ignores errors raised while closing.
			IOUtils.closeQuietly(reader);
		}
	}

	// ---------- 
	// SAX callbacks
	
	public void setDocumentLocator(Locator locator) {
		this.loc = locator;
	}
	public void startDocument() throws SAXException {
	}
	public void endDocument() throws SAXException {
	}
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	public void startElement(String ns, String local, String qual, Attributes attr) throws SAXException {
		try {
			if (current == null) {
				XTagParser<?> xm = markup.find(local);
				// The root loader has no parent, hence the null first argument.
				top = current = xm.start(null, attr, xns);
			} else {
				current = current.startElement(local, attr);
			}
		} catch (Exception e) {
			throw new XException("While reading <" + local + "> at " + loc() + ": " + e, e);
		}
	}
	private String loc() {
		// Used when the parser supplied no locator.
		return loc == null ? "[no location]" : String.format("line %d col %d", loc.getLineNumber(), loc.getColumnNumber());
	}
	public void endElement(String ns, String local, String qual) throws SAXException {
		try {
			current = current.endElement(local);
		} catch (Exception e) {
			throw new XException("While reading </" + local + "> at " + loc() + ": " + e, e);
		}
	}
	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			// SAX may deliver one element's text in several chunks; each chunk is forwarded as it
			// arrives.
			current.characters(ch, start, length);
		} catch (Exception e) {
			throw new XException("While reading text '" + new String(ch, start, length) + "' at " + loc(), e);
		}
	}
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}
	public void processingInstruction(String target, String data) throws SAXException {
	}
	/**
	 * An entity the parser skipped aborts reading instead of silently losing text.
	 */
	public void skippedEntity(String name) throws SAXException {
		throw new XException("Entity " + name + "?!");
	}
	//==============================================================
	
	/** read from input stream, falling back to UTF-8 mode. */
	public T read(InputStream stream) throws SAXException {
		assert stream != null: "Null stream";
		return readClose(Common.asReaderUTF8Lenient(stream));
	}
	
	/** Read from XML string. */
	public T read(String s) throws SAXException {
		return readClose(new StringReader(s));
	}

	/** Add scope to the reader's context. */
	public <X> XReader<T> addScope(XScoper sc) {
		// Returns this so that scope additions can be chained before a read.
		xns = sc.scope(xns);
		return this;
	}
	
	public void error(SAXParseException exception) throws SAXException {
		throw exception;
	}
	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}
	/**
	 * Warnings are rethrown as well, so any diagnostic from the parser stops the read.
	 */
	public void warning(SAXParseException exception) throws SAXException {
		throw exception;
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		// Every entity, whatever its ids, resolves to the same classpath DTD, so no external fetch
		// is made.
		return new InputSource(Common.getResourceAsStream(XReader.class, "strict.dtd"));
	}
}
