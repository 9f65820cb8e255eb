package common.xml.tag;

import org.xml.sax.SAXException;

/** Hooks the XML reader and writer call on objects that implement them. */
public interface XCallback {
	/** Called after reading (before AfterRead) and before writing. */
	interface Verify {
		void xVerify() throws SAXException;
	}

	interface AfterRead {
		void xAfterRead() throws SAXException;
	}

	/** Return false to skip writing the object. */
	interface BeforeWrite {
		boolean xBeforeWrite() throws SAXException;
	}

	/** Resolves an XMap key collision: returns the object to keep, given the other one. */
	interface MapHack {
		Object xMapHack(Object other) throws SAXException;
	}
}
