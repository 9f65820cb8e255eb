package wellavik.st;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.antlr.stringtemplate.AttributeRenderer;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.commons.lang.StringEscapeUtils;

import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Renderer;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;
import wellavik.pub.spec.SurveyPresentation;

import tiny.Empty;

/**
 * Makes blocks from the StringTemplate 3 group file {@value #GROUP} ($-delimited). A template chain
 * ("a:b", later entries win) picks a chain entry's own version of block x, the template "b_x", then "a_x",
 * before the template "x". Strings can be written $x;format="html"$ (escaped for HTML) or $x;format="url"$ (encoded
 * for a URL query).
 */
public class StRenderer implements Renderer {
	private static final String GROUP = "/wellavik/st/templates.stg";
	private static final StRenderer BASE = new StRenderer(loadGroup(), Empty.<String>list());

	private final StringTemplateGroup group;
	private final List<String> chain;

	private StRenderer(StringTemplateGroup group, List<String> chain) {
		this.group = group;
		this.chain = chain;
	}

	private static StringTemplateGroup loadGroup() {
		InputStream in = StRenderer.class.getResourceAsStream(GROUP);
		if (in == null) throw new IllegalStateException(GROUP + " is not on the classpath");
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			StringTemplateGroup group = new StringTemplateGroup(r, DefaultTemplateLexer.class);
			group.registerRenderer(String.class, new Formats());
			group.defineTemplateAlias("group", "plainGroup"); // "group" is a keyword of group files
			return group;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static StRenderer baseRenderer() {
		return BASE;
	}

	/** A renderer that also follows the presentation's template chain; the second argument is not used (null at the only call). */
	public StRenderer makeChild(SurveyPresentation presentation, Object owner) {
		List<String> childChain = Empty.list(chain);
		for (String t : presentation.getTemplates()) {
			if (!t.isEmpty()) childChain.add(t);
		}
		return new StRenderer(group, childChain);
	}

	@Override
	public Template makeBlock(String name) {
		for (int i = chain.size() - 1; i >= 0; i--) {
			String own = chain.get(i) + "_" + name;
			if (group.isDefined(own)) return new StTemplate(group.getInstanceOf(own));
		}
		return new StTemplate(group.getInstanceOf(name));
	}

	@Override
	public Template nothing() {
		return new StTemplate(new StringTemplate(""));
	}

	private static final class Formats implements AttributeRenderer {
		@Override
		public String toString(Object o) {
			return o.toString();
		}

		@Override
		public String toString(Object o, String format) {
			if ("html".equals(format)) return StringEscapeUtils.escapeHtml(o.toString());
			if ("url".equals(format)) return URLEncoder.encode(o.toString(), StandardCharsets.UTF_8);
			return o.toString();
		}
	}

	/** A block; toString renders it. */
	private static final class StTemplate implements Template {
		private final StringTemplate st;

		StTemplate(StringTemplate st) {
			this.st = st;
		}

		@Override
		public void setAttribute(String name, Object value) {
			st.setAttribute(name, value instanceof StTemplate ? ((StTemplate) value).st : value);
		}

		/** "x.{a,b}" adds to x a StringTemplate aggregate with the properties a and b (2 to 5 of them). */
		@Override
		public void setAttributes(String name, Object... o) {
			switch (o.length) {
				case 2: st.setAttribute(name, o[0], o[1]); break;
				case 3: st.setAttribute(name, o[0], o[1], o[2]); break;
				case 4: st.setAttribute(name, o[0], o[1], o[2], o[3]); break;
				case 5: st.setAttribute(name, o[0], o[1], o[2], o[3], o[4]); break;
				default: throw new IllegalArgumentException("Aggregates have 2 to 5 properties: " + name);
			}
		}

		@Override
		public void setTextAttribute(String name, String value, RenderContext renderCtx) {
			st.setAttribute(name, StringTools.interpolate(value, renderCtx));
		}

		@Override
		public void write(Writer writer) throws IOException {
			writer.write(toString());
		}

		@Override
		public String toString() {
			return st.toString();
		}
	}
}
