package common.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * an algorithm that executes on a stack of other such algorithms. When the top
 * of the stack has taken enough events we pop out a level and give the next
 * thing down the opportunity to take.
 * 
 * their job is to respond to events in an appropriate way.
 * 
 * ok, basically we have a stack of tasks, that push themselves down onto the
 * stack, run up the stack and then complete themselves.
 * 
 * to throw a wrench in the logic, also need to add a deferred lookup mechanism
 * for unresolved symbols.
 * 
 * logically speaking there are "deferred callbacks" that can be executed, if
 * the thread did not block on demand.
 * 
 * @param <X>
 *            the type of object we return when we're finished working.
 */
public interface XLoader<X> {
    /**
     * Returns the loader that receives the following events: a new child, this loader, or one
     * further down the stack.
     */
    public XLoader startElement(final String localName, final Attributes a) throws Exception;

    public XLoader endElement(final String localName) throws Exception;

    /**
     * The value handed to the loader below when this one is popped; it may be null, as in
     * ListFieldSubSpec.
     */
    public X finish() throws SAXException;

    public void characters(char[] buf, int ofs, int len) throws SAXException;
}
