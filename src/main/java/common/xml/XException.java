/*
 * SAX exception for markup errors whose two delegating constructors both end in the
 * message-and-cause constructor.
 */
package common.xml;

import org.xml.sax.SAXException;

public class XException extends SAXException {

    public XException(final String string) {
        this(string, null);
    }

    public XException(final String string, final Exception e) {
        super(string, e);
        // If the superclass does not report e from getCause, e is set as the standard cause here
        // so cause chains include it.
        if (e != null && getCause() != e) {
            initCause(e);
        }
    }

    public XException(final Exception e) {
        this(null, e);
    }
}
