/*
 * Renders a goodbye block that posts to a fixed URL and carries chosen field values as named
 * parameters. Each field mapping pairs a field with a parameter name. At render time, non-null
 * values become strings in a map handed to the template. The block is also registered as the
 * top-level goodbyeform entry.
 */
package wellavik.pub.spec;

import common.web.CommonWeb;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;
import java.util.Map;

import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

import tiny.Empty;

@XType("goodbye-form")
public class GoodbyeForm extends PieceNoInput {
	
	@XAttr("url") String url;
	
	@XType("field-mapping")
	private static class FieldMapping {
		@XConstructor
		private FieldMapping() {}
		FieldMapping(Field<?> f, String s) {
			field = f; mapping = s;
		}
		@XAttr("field") Field<?> field;
		@XAttr("mapping") String mapping;
	}
	
	/**
	 * Starts as an empty list, so addAttribute can append whether or not XML children were given.
	 */
	@XOptional @XChild List<FieldMapping> fieldMappings = Empty.list();

	public void addAttribute(String name, Field<?> f) {
		fieldMappings.add(new FieldMapping(f, name));
	}

	@SuppressWarnings("unused")
	@XConstructor GoodbyeForm() {}
	public GoodbyeForm(String url) {
		// Rejects invalid URLs when built in code; the XML constructor sets url without this
		// check.
		if (!CommonWeb.isValidURL(url)) throw new IllegalArgumentException("Illegal url for GoodbyeForm: "+url);
		this.url = url;
	}

	@Override public Object renderInstance(final RenderContext ctx) {
		Template st = ctx.makeBlock("goodbyeForm");
		st.setAttribute("url", url);
		Map<String, String> attrs = Empty.hashMap();
		for (FieldMapping fm : fieldMappings) {
			Object value = fm.field.valueIn(ctx);
			// Null values are skipped, so their parameter is absent rather than empty. Mappings
			// that share a name keep the last value.
			if (value != null) attrs.put(fm.mapping, value.toString());
		}
		st.setAttribute("caption", ctx.getTranslationFor(WellavikText.GOODBYE_BUTTON));
		st.setAttribute("parameters", attrs);
		ctx.setTopLevel("goodbyeform", st);
		return st;
	}

}
