package wellavik.i18n;

import java.text.Collator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.StringTools;
import wellavik.pub.spec.WellavikText;

import tiny.Strings;
import tiny.Utils;

/** Translation of the engine's texts, and the locale of a ballot (its language field). */
public final class WellavikI18N {
	private static final Pattern TRANS_TOKEN = Pattern.compile("\\[=trans_(\\w+)\\]");

	/** Replaces the [=trans_NAME] references by the default texts; other text is left as it is. */
	public static String simpleTranslate(String text) {
		return simpleTranslate(null, text);
	}

	/** Replaces the [=trans_NAME] references by the ballot's translations (by the default texts without a ballot). */
	public static String simpleTranslate(InputContext ctx, String text) {
		if (text == null || !text.contains("[=trans_")) return text;
		Matcher m = TRANS_TOKEN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			WellavikText t = WellavikText.forKey(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(ctx == null ? t.getDefaultText() : ctx.getTranslationFor(t)));
		}
		return m.appendTail(sb).toString();
	}

	/** The static override of the text, else its translation, interpolated for the ballot. */
	public static String translation(WellavikText text, RenderContext ctx) {
		return StringTools.interpolate(Utils.coalesce(ctx.getStaticOverride(text), ctx.getTranslationFor(text)), ctx);
	}

	/** The locale of the ballot's language (e.g. "fr", "pt_BR"), English when it has none. */
	public static Locale getLocale(RenderContext ctx) {
		String lang = Context.LANGUAGE_FIELD.valueIn(ctx);
		return Strings.hasContent(lang) ? Locale.forLanguageTag(lang.trim().replace('_', '-')) : Locale.ENGLISH;
	}

	public static Collator getCollator(RenderContext ctx) {
		return Collator.getInstance(getLocale(ctx));
	}
}
