package common.xml.tag;

import org.xml.sax.SAXException;

/** An object written through another XType object, its memento, and rebuilt from it when read. */
public interface XCustom {
	XMemento<?> getXmlForm();

	interface XMemento<T> {
		T makeActualObject() throws SAXException;
	}
}
