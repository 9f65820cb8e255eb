package common.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Context factory that runs scripts interpreted and reports instruction counts
 * to an {@link InstructionCountListener}.
 */
public class ObservingContextFactory extends ContextFactory {

	private InstructionCountListener instrCountListener;
	/**
	 * 131072 = 2^17 instructions between observer calls, so checks such as timeouts lag by up to
	 * that much work.
	 */
	private static final int INSTRUCTION_COUNT_THRESHOLD = 131072;

	public ObservingContextFactory(InstructionCountListener icl) {
		this.instrCountListener = icl;
	}

	@Override
	protected Context makeContext() {
		Context context = super.makeContext();
		// Interpreted mode keeps the instruction threshold effective for every script.
		context.setOptimizationLevel(-1); // disable byte-code compilation
		context.setInstructionObserverThreshold(INSTRUCTION_COUNT_THRESHOLD); // enable
																			  // counting
																			  // javascript
																			  // instructions
		context.setGenerateObserverCount(true); // enable emitting of those
												// instruction counts into the
												// following method
		return context;
	}

	@Override
	protected void observeInstructionCount(Context cx, int instructionCount) {
		// With no listener, counts are ignored and scripts run unbounded.
		if (instrCountListener != null) {
			instrCountListener.observeInstructionCount(cx, instructionCount);
		}
	}
}
