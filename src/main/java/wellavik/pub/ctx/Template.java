package wellavik.pub.ctx;

import java.io.IOException;
import java.io.Writer;

/**
 * Generic interface for templates, parameterizable and writable
 */
public interface Template {

	/**
	 * Adds an attribute to the template
	 *
	 * @param name  attribute name
	 * @param value an instance of the template
	 */
	void setAttribute(String name, Object value);

	/**
	 * Adds an attribute to the template
	 *
	 * @param name    attribute name
	 * @param objects the values
	 */
	void setAttributes(String name, Object... objects);

	/**
	 * Adds a translate text as a set of (locale, string) to the template
	 */
	void setTextAttribute(String name, String value, RenderContext renderCtx);

	/**
	 * Write the template to the specified writer
	 *
	 * @param writer a writer
	 * @throws IOException
	 */
	void write(Writer writer) throws IOException;

}
