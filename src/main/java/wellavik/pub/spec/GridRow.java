/*
 * Defines one grid row: a choice field whose form parameter is onf_ followed by the field id. On
 * input it parses that parameter and stores the alternative in the context's box for the field. It
 * renders nothing itself because Grid draws its rows.
 */
package wellavik.pub.spec;

import common.xml.tag.XConstructor;
import common.xml.tag.XType;

import wellavik.pub.cond.Condition;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;

@XType("select")
public class GridRow extends PieceWithField<AltField> {
	
	private static final String PREFIX = "onf_";

	@SuppressWarnings("unused")
	@XConstructor GridRow() {}
	public GridRow(AltField af, String caption) {
		this(af, caption, null, null);
	}
	public GridRow(AltField af, String caption, Condition cond, Condition validCond) {
		this.field = af;
		this.caption = caption;
		setCondition(cond);
		setValidation(validCond);
	}
	

	@Override public void handleInput(InputContext ctx) {
		String val = ctx.getString(getFormFieldName());
		// A missing parameter, or one that parses to null, leaves the stored value unchanged.
		if (val != null) {
			Alt a = field.parseValue(val);
			if (a != null) ctx.getBox(field).set(a);
		}
	}
	@Override public String getFormFieldName() {
		return PREFIX+field.id;
	}

	@Override public Object renderInstance(RenderContext ctx) {
		return null;
	}

}
