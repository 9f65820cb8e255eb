/*
 * Collects named attributes and applies them to a new StringTemplate. Attributes are kept in a
 * linked map, so go sets them in the order first given; giving a name again replaces its value.
 */
package tiny.string;

import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;

import tiny.Empty;

/** Collects attributes, then makes a StringTemplate ($...$ syntax) of a template text. */
public class StringTemplateBuilder {
	private final Map<String, Object> attrs = Empty.linkedHashMap();

	public static StringTemplateBuilder t() {
		return new StringTemplateBuilder();
	}

	public StringTemplateBuilder attr(String name, Object value) {
		attrs.put(name, value);
		return this;
	}

	/**
	 * Each call builds a new template from the current attributes, so one builder can render
	 * several templates.
	 */
	public StringTemplate go(String template) {
		StringTemplate st = new StringTemplate(template);
		for (Map.Entry<String, Object> e : attrs.entrySet())
			st.setAttribute(e.getKey(), e.getValue());
		return st;
	}
}
