/*
 * Fans the input life-cycle events out to the listeners declared on a ballot's survey spec,
 * skipping any listener not active for the shared input context. Finish and validation results are
 * AND-combined, so one refusing listener makes the result false, yet every active listener is
 * still called because &= does not short-circuit.
 */
package wellavik.pub.ctx;

import java.util.List;

import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;

import tiny.Empty;

/**
 * Implements the Input Life Cycle.
 */
public class InputLifeCycleHandler {

	private final List<BallotListener> listeners = Empty.list();
	private final InputContext inputContext;

	public InputLifeCycleHandler(Ballot ballot, InputContext ctx) {
		this.inputContext = ctx;
		SurveySpec spec = ballot.getSpec();
		// With no spec the list stays empty, so both checks return true.
		if (spec != null) {
			listeners.addAll(spec.getListeners());
		}
	}
	
	public boolean onFinishRequested() {
		boolean canFinish = true;
		for (BallotListener listener : listeners) {
			if (listener.isActive(inputContext)) {
				canFinish &= listener.onFinishing(inputContext);
			}
		}
		return canFinish;
	}
	
	public boolean onValidating() {
		boolean validates = true;
		for (BallotListener listener : listeners) {
			if (listener.isActive(inputContext)) {
				validates &= listener.onValidating(inputContext);
			}
		}
		return validates;
	}

	public void onPreRender() {
		for (BallotListener listener : listeners) {
			if (listener.isActive(inputContext)) {
				listener.onPreRender(inputContext);
			}
		}
	}
}
