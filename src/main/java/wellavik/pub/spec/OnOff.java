/*
 * Renders one radio or checkbox row bound to an AltField, where the nested Radio and Check classes
 * differ only in how submitted input updates the field and which template block they fill.
 * renderInstance fills the subclass's block with the caption, checked state, form key and the "on"
 * key, and renders the optional nested content with a subContent flag. handleInput first lets the
 * subclass update the field, then passes input on to the content only if the row now counts as
 * checked. scope resolves Alt references by key through the field's altset.
 */
package wellavik.pub.spec;

import com.google.common.collect.ImmutableMap;

import common.xml.XContext;
import common.xml.XScoper;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;

import org.xml.sax.SAXException;

import wellavik.pub.cond.Condition;
import wellavik.pub.cond.Conditions;
import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;

public abstract class OnOff extends PieceWithField<AltField> implements XScoper {

	@XType("radio")
	public static class Radio extends OnOff {
		@XConstructor
		Radio() {}

		public Radio(AltField f, Alt on, String caption) {
			super();
			this.field = f;
			this.on = on;
			this.caption = caption;
			assert on != null;
		}

		@Override
		public void handleInputInternal(InputContext ctx) {
			// A submitted value that differs from the "on" key, or is missing, leaves the field as
			// it was, because equals with a null argument is false; a radio row never clears the
			// field itself.
			if (on.key.equals(ctx.getString(getFormFieldName())))
				ctx.getBox(field).set(on);
		}

		@Override
		Template block(RenderContext ctx) {
			return ctx.makeBlock("radioRow");
		}

	}

	@XType("check")
	public static class Check extends OnOff {
		@XAttr("off")
		Alt off;

		@XConstructor
		Check() {}

		public Check(AltField f, Alt off, Alt on) {
			super();
			this.field = f;
			this.off = off;
			this.on = on;
		}

		@Override
		public boolean isChecked(Context s) {
			Alt value = field.valueIn(s);
			// A checkbox counts as checked for any set value other than "off", which is looser
			// than the base rule of being exactly "on".
			return value != null && !value.equals(off) ;
		}

		@Override
		public void handleInputInternal(InputContext ctx) {
			List<String> inputStrings = ctx.getStrings(getFormFieldName());
			final boolean wantCheck = inputStrings.contains(on.key);
			// The field is written only when the wanted state differs from the current one or the
			// field is still unset. For example, with an unset field and the box not ticked,
			// wantCheck is false and isChecked is false, but the null value still forces "off" to
			// be stored.
			if (wantCheck != isChecked(ctx) || field.valueIn(ctx) == null)
				ctx.getBox(field).set(wantCheck? on : off);
		}

		@Override
		Template block(RenderContext ctx) {
			return ctx.makeBlock("check-row");
		}

	}

	@XAttr("on")
	Alt on;

	@XChild @XOptional
	public Piece content = null;

	@Override
	public Object renderInstance(RenderContext ctx) {
		Template t = block(ctx);
		// A missing caption is rendered as an empty string.
		t.setTextAttribute("caption", caption == null ? "" : caption, ctx);
		t.setAttribute("hasContent", content != null);
		t.setAttribute("content", ctx.render(content,
				ImmutableMap.of("subContent", "true")));
		t.setAttribute("checked", isChecked(ctx));
		t.setAttribute("formKey", getFormFieldName());
		t.setAttribute("formValue", on.key);

		return t;
	}

	abstract Template block(RenderContext ctx);

	public static final String PREFIX = "onf_";
	@Override
	public String getFormFieldName() {
		// The form name is PREFIX plus the field id, so a field with id 7 gives "onf_7", and rows
		// bound to the same field share one form name.
		return new StringBuilder(PREFIX).append(field.id).toString();
	}

	public boolean isChecked(Context s) {
		return on.equals(field.valueIn(s));
	}

	@Override
	public XContext scope(XContext up) {
		// Inside this element, Alt values are written as their keys and are looked up through this
		// field's altset.
		return new XContext.SingleType<Alt>(up, Alt.class) {
			@Override
			protected String find(Alt obj) {
				return obj.key;
			}

			@Override
			protected Alt get(String s) throws SAXException {
				return field.altset.getByKey(s);
			}};
	}

	public Condition isCheckedCondition() {
		return Conditions.equal(field, on);
	}

	public Condition ifCheckedCondition(Condition present) {
		// The result holds when the row is unchecked or when present holds.
		return Conditions.implies(isCheckedCondition(), present);
	}

	@Override
	public boolean validate(ContextWithArgs s) {
		// When content exists, only the content's validation decides the result and the base
		// validation is skipped.
		if (content != null)
			return content.validate(s);
		else return super.validate(s);
	}

	@Override
	public void accept(PieceVisitor pv) {
		// Only the nested content is visited, and nothing is visited when there is none.
		if (content != null)
			pv.visitChild(content);
	}

	abstract protected void handleInputInternal(InputContext ctx);

	@Override
	final public void handleInput(InputContext ctx) {
		// The field is updated before isChecked is read, so the content receives input exactly
		// when this submission leaves the row checked.
		handleInputInternal(ctx);

		if (isChecked(ctx) && content != null)
			content.handleInput(ctx);
	}

}
