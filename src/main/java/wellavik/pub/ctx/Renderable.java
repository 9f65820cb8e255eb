package wellavik.pub.ctx;

import wellavik.pub.spec.SurveyPresentation;

/**
 * Anything a RenderContext can render; it yields both a server-specific instance and its
 * presentation.
 */
public interface Renderable {
	/**
	 * Converts this into a server-specific instance
	 */
	public Object renderInstance(RenderContext renderCtx);

	/**
	 * Returns the presentation to render. If <code>this</code> is already a {@link SurveyPresentation}, it is returned as
	 * is.
	 */
	public SurveyPresentation getPresentation();
}
