package wellavik.pub.ctx;

import common.StringInterpolator;

import java.util.Map;

import wellavik.pub.spec.WellavikText;

/**
 * Server-side context for rendering.
 * <p>
 * Defines access to the basic resources like: field values, text translations, and so on.
 */
public interface RenderContext extends Renderer, InputContext, StringInterpolator.Context {

	/**
	 * The result is typed Object, so callers cast it to whatever the server-side renderer
	 * produces.
	 */
	public Object render(Renderable object);

	public Object render(Renderable object, Map<String, String> priorities);

	public void setTopLevel(String id, Object asInstance);

	/**
	 * If this context uses static overrides, return the override text or null.
	 */
	public String getStaticOverride(WellavikText text);
}
