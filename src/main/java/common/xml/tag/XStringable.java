package common.xml.tag;

import common.xml.XContext;

import org.xml.sax.SAXException;

/**
 * A value written as an attribute string. The class must also have
 * {@code public static X fromXmlAttr(XContext, String)} for reading.
 */
public interface XStringable {
	String toXmlAttrString(XContext xns) throws SAXException;
}
