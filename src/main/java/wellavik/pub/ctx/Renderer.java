package wellavik.pub.ctx;

/**
 * Render context where block templates can be created
 */
public interface Renderer {

	/**
	 * Unlike makeBlock, this takes no template name.
	 */
	Template nothing();

	/**
	 * @param name template name
	 * @return a template
	 */
	Template makeBlock(String name);
}
