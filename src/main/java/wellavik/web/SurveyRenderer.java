package wellavik.web;

import common.LanguageContext;
import common.LanguageValueProvider;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import wellavik.i18n.WellavikI18N;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContextAdapter;
import wellavik.pub.ctx.InputData;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Renderable;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.ctx.Template;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveyPresentation;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.spec.WellavikText;
import wellavik.st.StRenderer;

import tiny.Empty;

/**
 * Renders a ballot's page: the spec's webUI through a {@link RenderContext}, inside the outer block "page" of the
 * template chain entry "survey" (template survey_page; the block "page" itself is Group.Page's). The outer page gets
 * the spec's title, the rendered body, the top-level names as the map "top" and the translated texts as the map
 * "text" (by WellavikText name).
 */
public class SurveyRenderer {
	private static final SurveyPresentation OUTER = new SurveyPresentation();
	static {
		OUTER.templateChain = "survey";
	}

	/** The page chosen by the ballot's preRender, with the blocks of the presentation's template chain. */
	public String render(Ballot ballot, InputData in, SurveyPresentation presentation) {
		StRenderer renderer = presentation == null ? StRenderer.baseRenderer() : StRenderer.baseRenderer().makeChild(presentation, null);
		Map<String, Object> topLevel = Empty.hashMap();
		Ctx ctx = new Ctx(ballot, in, renderer, topLevel, true);
		Object body = ctx.render(ballot.getSpec().webUI);
		Map<String, String> texts = Empty.hashMap();
		for (WellavikText t : WellavikText.values()) {
			texts.put(t.name(), WellavikI18N.translation(t, ctx));
		}
		Template page = renderer.makeChild(OUTER, null).makeBlock("page");
		page.setTextAttribute("title", ballot.getSpec().title, ctx);
		page.setAttribute("body", body);
		page.setAttribute("top", topLevel);
		page.setAttribute("text", texts);
		return page.toString();
	}

	/** The text with its [=…] references interpolated for the ballot (as they are: not for HTML). */
	public String interpolate(Ballot ballot, InputData in, String text) {
		return StringTools.interpolate(text, new Ctx(ballot, in, StRenderer.baseRenderer(), Empty.<String, Object>hashMap(), false));
	}

	private static final class Ctx extends InputContextAdapter implements RenderContext {
		private final StRenderer renderer;
		private final Map<String, Object> topLevel;
		/** whether text field values are escaped for HTML when interpolated */
		private final boolean html;

		Ctx(Ballot ballot, InputData in, StRenderer renderer, Map<String, Object> topLevel, boolean html) {
			super(ballot, in);
			this.renderer = renderer;
			this.topLevel = topLevel;
			this.html = html;
		}

		@Override
		public Object render(Renderable object) {
			return render(object, null);
		}

		/** Renders with the blocks of the object's presentation chain (nothing for null); the priorities are not used. */
		@Override
		public Object render(Renderable object, Map<String, String> priorities) {
			if (object == null) return nothing();
			SurveyPresentation p = object.getPresentation();
			return object.renderInstance(p == null ? this : new Ctx(ball, inputData, renderer.makeChild(p, null), topLevel, html));
		}

		@Override
		public void setTopLevel(String id, Object asInstance) {
			topLevel.put(id, asInstance);
		}

		/** The spec's static translation of the text, else its default. */
		@Override
		public String getStaticOverride(WellavikText text) {
			return getTranslationFor(text);
		}

		@Override
		public Template nothing() {
			return renderer.nothing();
		}

		@Override
		public Template makeBlock(String name) {
			return renderer.makeBlock(name);
		}

		/**
		 * [=trans_NAME] is the translation of a WellavikText; other references are read as common.LanguageContext reads
		 * them, over the ballot's fields (text values escaped for HTML when rendering).
		 */
		@Override
		public CharSequence getInterpolation(String token, String arg) {
			if (token.startsWith("trans_")) return getTranslationFor(WellavikText.forKey(token.substring("trans_".length())));
			final SurveySpec spec = ball.getSpec();
			return new LanguageContext(new LanguageValueProvider() {
				@Override
				public Object getValue(String key) {
					Object value = spec.hasField(key) ? spec.getField(key).valueIn(Ctx.this) : null;
					return html && value instanceof String ? StringEscapeUtils.escapeHtml((String) value) : value;
				}
			}, Context.LANGUAGE_FIELD.valueIn(this), null).getInterpolation(token, arg);
		}
	}
}
