package common.js;

import org.mozilla.javascript.Context;

/**
 * Implement this interface to obtain
 * {@link org.mozilla.javascript.ContextFactory#observeInstructionCount(Context, int)}
 * events.
 */
public interface InstructionCountListener {
	/**
	 * Called each time the context's instruction threshold is reached; exceptions propagate into
	 * the running script.
	 */
	public void observeInstructionCount(Context cx, int instructionCount);
}
