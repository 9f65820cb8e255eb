package wellavik.db;

import org.xml.sax.SAXException;

/**
 * Turns objects into the columns of their stored row (status and XML) and back.
 */
public abstract class TupleSerializer<T> {
	/** Prepares an object just read (e.g. a spec is initialized). */
	public interface Initializer<T> {
		void initialize(T object);
	}

	/** @return the status column, null for objects without a status */
	public String status(T object) {
		return null;
	}

	public abstract String toXml(T object) throws SAXException;

	public abstract T fromXml(String xml, String status) throws SAXException;
}
