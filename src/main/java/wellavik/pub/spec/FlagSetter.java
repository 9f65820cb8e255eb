/*
 * Builds a ballot listener that sets its boolean field to true in the input context on pre-render.
 * The condition is handed to the base listener.
 */
package wellavik.pub.spec;

import common.xml.tag.XAttr;
import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.pub.cond.Condition;
import wellavik.pub.ctx.BallotListenerBase;
import wellavik.pub.ctx.InputContext;

@XType("set-flag")
public class FlagSetter extends BallotListenerBase {
	
	@SuppressWarnings("unused") @XConstructor FlagSetter() {}
	public FlagSetter(BoolField field, Condition cond) {
		super(cond);
		this.field = field;
	}
	
	@XAttr("field") public BoolField field;

	/**
	 * Only ever sets true, and nothing here clears the flag.
	 */
	@Override public void onPreRender(InputContext ic) {
		ic.getBox(field).set(true);
	}
}
